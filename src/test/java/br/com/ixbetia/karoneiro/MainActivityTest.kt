/*
 * Drives MainActivity under Robolectric, reaching its single WebView through shadows to fire
 * client callbacks by hand, and reading the started intents, toasts and preferences that result.
 * The @Before hook puts every test online, and tests that need the offline panel flip the network
 * before launching. nextStarted pops the application's queue of started activities, so tests call
 * it once after launch to throw away what startup queued. noAppCanOpen makes Robolectric check
 * that each started intent resolves, so later starts fail and the error toasts can be checked.
 */
package br.com.ixbetia.karoneiro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun online() = setOnline(true)

    private val MainActivity.web get() = window.decorView.views<WebView>().single()
    private val MainActivity.loaded get() = shadowOf(web).lastLoadedUrl
    private fun MainActivity.finishPage(url: String) = shadowOf(web).webViewClient.onPageFinished(web, url)
    /**
     * Builds a main-frame GET request with a gesture. A false result means the WebView loads the
     * URL itself; true means the activity handled or refused it.
     */
    private fun MainActivity.navigate(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(
        web,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        },
    )
    /**
     * Each call pops the oldest started intent, so null means nothing more was started.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
    private fun noAppCanOpen() = shadowOf(app).checkActivities(true)
    private fun toast(id: Int) = assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast())

    @Test
    fun startOpensAppOriginWithCookiesAndUserAgent() {
        val activity = launchApp().get()

        // Launch loads the origin with its trailing slash and sets two cookies: the native-app
        // flag and the device id that the push preferences hold.
        assertEquals("https://app.example/", activity.loaded)
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        val deviceId = app.getSharedPreferences("karoneiro_push", 0).getString("device_id", null)!!
        assertEquals(
            "karoneiro_native_app=android; karoneiro_device_id=$deviceId",
            CookieManager.getInstance().getCookie("https://app.example/"),
        )
        assertTrue(activity.web.settings.userAgentString.endsWith(" KaroneiroAndroid/1.0.7"))
    }

    @Test
    fun offlinePanelShowsUntilTheNetworkIsBack() {
        setOnline(false)
        val activity = launchApp().get()
        // Only shown TextViews count, in layout order; a Button is a TextView, so the try-again
        // label is the third entry.
        val shown = activity.window.decorView.views<TextView>().filter { it.isShown }.map { it.text.toString() }
        assertEquals(listOf(R.string.offline_title, R.string.offline_message, R.string.try_again).map(app::getString), shown)
        assertEquals(View.INVISIBLE, activity.web.visibility)

        val tryAgain = activity.window.decorView.views<Button>().single()
        // The first click happens while offline and loads nothing. Once the network is back, a
        // click loads the origin, shows the WebView and hides the panel.
        tryAgain.performClick()
        assertNull(activity.loaded)
        setOnline(true)
        tryAgain.performClick()
        assertEquals("https://app.example/", activity.loaded)
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertFalse(tryAgain.isShown)
    }

    @Test
    fun linksOpenInsideOutsideOrNowhere() {
        val activity = launchApp().get()
        // Discards whatever startup queued.
        nextStarted()

        // The host compares without case, so "APP.example" stays in the WebView and starts
        // nothing.
        assertFalse(activity.navigate("https://APP.example/caronas"))
        assertNull(nextStarted())
        // Plain http on the app host and mailto go to ACTION_VIEW with the exact URI. intent: and
        // javascript: URLs are swallowed without starting anything.
        for (url in listOf("http://app.example/x", "mailto:a@b.example")) {
            assertTrue(activity.navigate(url))
            val intent = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW to Uri.parse(url), intent.action to intent.data)
        }
        for (url in listOf("intent://x#Intent;end", "javascript:alert(1)")) {
            assertTrue(activity.navigate(url))
            assertNull(nextStarted())
        }
        // With nothing able to resolve, a foreign link is still consumed but shows
        // external_link_error.
        noAppCanOpen()
        assertTrue(activity.navigate("https://elsewhere.example/"))
        toast(R.string.external_link_error)
    }

    @Test
    fun loadedPageGetsIntegrationAndPushRegistration() {
        val activity = launchApp().get()
        // Finishing an app page first evaluates the integration script. Push registration only
        // runs once the main looper is idled, so the second lastEvaluatedJavascript is the
        // registration script.
        activity.finishPage("https://app.example/caronas")

        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains("window.__karoneiroAndroidV1 = true"))
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(activity.web).lastEvaluatedJavascript
        val push = app.getSharedPreferences("karoneiro_push", 0)
        // The URL is expected JSON-escaped with "\/", hence the doubled backslashes in the Kotlin
        // literal.
        assertTrue(script.contains("fetch(\"https:\\/\\/app.example\\/actions\\/registrar-push.php\""))
        assertTrue(script.contains("token:\"${push.getString("fcm_token", null)!!}\""))
        assertTrue(script.contains("device_id:\"${push.getString("device_id", null)!!}\""))
    }

    @Test
    fun onlySafePagesAreRemembered() {
        // Only the first page qualifies to be remembered. The others carry a Codigo query key, a
        // URL over 2,048 characters, a foreign host or plain http. A fresh launch therefore
        // reopens "?page=2".
        launchApp().get().apply {
            finishPage("https://app.example/caronas?page=2")
            finishPage("https://app.example/c?Codigo=1")
            finishPage("https://app.example/c?q=" + "a".repeat(2_048))
            finishPage("https://elsewhere.example/")
            finishPage("http://app.example/insecure")
        }
        assertEquals("https://app.example/caronas?page=2", launchApp().get().loaded)
    }

    /**
     * Finds the object registered as "KaroneiroNativeShare" and calls its four-String share method
     * by reflection; setting isAccessible lets the call through even when the class is not public.
     */
    private fun MainActivity.share(title: String?, text: String?, url: String?, page: String?): Boolean {
        val bridge = shadowOf(web).getJavascriptInterface("KaroneiroNativeShare")
        val method = bridge.javaClass.getMethod("share", *Array(4) { String::class.java })
        method.isAccessible = true
        return method.invoke(bridge, title, text, url, page) as Boolean
    }

    @Test
    fun shareOpensTheShareSheet() {
        val activity = launchApp().get()
        nextStarted()

        // The chooser wraps a send intent whose text is the shared text, a newline, then the URL.
        assertTrue(activity.share("Carona", "Vaga para Campinas", "https://app.example/c/9", "https://app.example/"))
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(app.getString(R.string.share_chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Vaga para Campinas\nhttps://app.example/c/9", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Carona", send.getStringExtra(Intent.EXTRA_TITLE))
    }

    @Test
    fun shareIsRefusedForOtherHostsAndEmptyContent() {
        val activity = launchApp().get()
        nextStarted()

        // Share is refused for a foreign URL host, a foreign page host, or blank text with an
        // empty URL. With nothing able to resolve, a valid share still returns true but shows
        // share_error.
        assertFalse(activity.share("t", "x", "https://elsewhere.example/", "https://app.example/"))
        assertFalse(activity.share("t", "x", "https://app.example/", "https://elsewhere.example/"))
        assertFalse(activity.share("t", " ", "", "https://app.example/"))
        assertNull(nextStarted())
        noAppCanOpen()
        assertTrue(activity.share("t", "x", "https://app.example/", "https://app.example/"))
        toast(R.string.share_error)
    }

    @Test
    fun fileChooserHandsTheChosenFilesOrNoneToThePage() {
        val activity = launchApp().get()
        val chosen = mutableListOf<List<Uri>?>()
        // Records each delivered array as a list, or null.
        val callback = ValueCallback<Array<Uri>> { chosen += it?.toList() }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val chrome = shadowOf(activity.web).webChromeClient

        // The first chooser returns RESULT_OK with one data URI, which arrives as a one-element
        // list. The second reuses the request intent and is cancelled; parseResult gives null
        // there. The expected two entries show that each chooser delivers exactly one value.
        assertTrue(chrome.onShowFileChooser(activity.web, callback, params))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val file = Uri.parse("content://media/1")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        assertTrue(chrome.onShowFileChooser(activity.web, callback, params))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(file), null), chosen)
    }

    @Test
    fun downloadsFromAllowedHostsOpenOutside() {
        val activity = launchApp().get()
        val downloads = shadowOf(activity.web).downloadListener
        nextStarted()

        // An https URL on the app host opens through a view intent with that URI. Plain http or a
        // foreign host starts nothing and shows download_blocked. An unresolvable intent shows
        // download_error.
        downloads.onDownloadStart("https://app.example/recibo.pdf", "", "", "application/pdf", 1)
        assertEquals(Uri.parse("https://app.example/recibo.pdf"), nextStarted()!!.data)
        for (url in listOf("http://app.example/recibo.pdf", "https://elsewhere.example/x.apk")) {
            downloads.onDownloadStart(url, "", "", "application/pdf", 1)
            assertNull(nextStarted())
            toast(R.string.download_blocked)
        }
        noAppCanOpen()
        downloads.onDownloadStart("https://app.example/recibo.pdf", "", "", "application/pdf", 1)
        toast(R.string.download_error)
    }

    /**
     * Calls the top registered OnBackInvokedCallback directly, as a back gesture would.
     */
    private fun MainActivity.pressBack() =
        window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback!!.onBackInvoked()

    @Test
    fun backRetriesGoesBackOrAsksTwiceToExit() {
        // Opts the app into OnBackInvokedCallback handling, as the manifest's
        // enableOnBackInvokedCallback attribute would, so that pressBack finds a top callback.
        app.applicationInfo.privateFlagsExt =
            app.applicationInfo.privateFlagsExt or ApplicationInfo.PRIVATE_FLAG_EXT_ENABLE_ON_BACK_INVOKED_CALLBACK
        // The activity launches offline and the network then comes back, so the first back press
        // retries and loads the origin. With two history entries, the next press goes back once. A
        // press after that shows back_again_to_exit without finishing, and the following press
        // finishes.
        setOnline(false)
        val activity = launchApp().get()
        setOnline(true)
        activity.pressBack()
        assertEquals("https://app.example/", activity.loaded)

        listOf("https://app.example/", "https://app.example/caronas").forEach(shadowOf(activity.web)::pushEntryToHistory)
        activity.pressBack()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        activity.pressBack()
        toast(R.string.back_again_to_exit)
        assertFalse(activity.isFinishing)
        activity.pressBack()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun asksForNotificationPermission() {
        // The permission request at launch names POST_NOTIFICATIONS only.
        val request = shadowOf(launchApp().get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }

    @Test
    fun recreateRestoresTheWebViewState() {
        val controller = launchApp()
        // Recreation restores the saved WebView state, so the last history entry "/perfil" is
        // loaded instead of the origin.
        listOf("https://app.example/", "https://app.example/perfil").forEach(shadowOf(controller.get().web)::pushEntryToHistory)
        val restored = controller.recreate().get()
        assertEquals("https://app.example/perfil", restored.loaded)
    }

    @Test
    fun pushLinkOpensUnderAppOrigin() {
        // A relative push link keeps its query under the origin. The plain "link" extra is also
        // read, and "perfil" without a slash resolves to "/perfil".
        val controller = launchApp { putExtra(MainActivity.EXTRA_PUSH_LINK, "/caronas/42?x=1") }
        assertEquals("https://app.example/caronas/42?x=1", controller.get().loaded)

        controller.newIntent(Intent().putExtra("link", "perfil"))
        assertEquals("https://app.example/perfil", controller.get().loaded)
    }

    @Test
    fun absoluteForeignAndMalformedPushLinksAreRefused() {
        val controller = launchApp()
        // An absolute foreign URL, a protocol-relative host, an embedded newline and a token query
        // are each refused and leave the origin loaded. The link is passed as the assertion
        // message so that a failure names it.
        for (link in listOf("https://elsewhere.example/x", "//elsewhere.example", "caronas\n42", "c?token=1")) {
            controller.newIntent(Intent().putExtra("link", link))
            assertEquals(link, "https://app.example/", controller.get().loaded)
        }
        // A refused link at launch also falls back to the origin.
        assertEquals("https://app.example/", launchApp { putExtra("link", "//elsewhere.example") }.get().loaded)
    }
}
