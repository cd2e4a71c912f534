/*
 * Hosts a single web app in a WebView, letting https pages on an allowlist of hosts load inside
 * it, sending a few other schemes to external apps and blocking the rest. onCreate builds the view
 * tree, sets cookies, settings and clients, then restores saved WebView state or loads a push
 * link, the last remembered internal URL, or APP_ORIGIN, in that order. After each allowed page
 * finishes, two scripts run: one replaces navigator.share with a call into NativeShareBridge, and
 * one posts the Firebase messaging token to the site. The mainFrameFailed flag and three stacked
 * views switch between web content and an offline panel.
 */
package br.com.ixbetia.karoneiro

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import java.net.IDN
import java.util.Locale
import java.util.UUID

import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var errorPanel: View
    /**
     * Pending WebView file-chooser callback, held from onShowFileChooser until onActivityResult;
     * any callback that is replaced or abandoned is answered with null so WebView is not left
     * waiting.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Time in milliseconds of the back press that showed the exit toast; zero until the first such
     * press.
     */
    private var lastBackPress = 0L
    /**
     * Set by main-frame or SSL errors and cleared at every page start, so onPageFinished does not
     * hide the offline panel or remember the URL of a page that failed.
     */
    private var mainFrameFailed = false
    private val nativeShareBridge = NativeShareBridge()

    /**
     * Built on first use from the comma list plus the host of APP_ORIGIN, each passed through
     * normalizeHost so blank or invalid entries drop out and matching is on lowercase ASCII form,
     * e.g. " Example.COM " becomes "example.com".
     */
    private val allowedHosts by lazy {
        EXTRA_ALLOWED_HOSTS.split(',').mapNotNull(::normalizeHost).toMutableSet().apply {
            normalizeHost(Uri.parse(APP_ORIGIN).host ?: "")?.let(::add)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = getColor(R.color.karoneiro_green_dark)
        window.navigationBarColor = getColor(R.color.karoneiro_surface)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ content is drawn edge to edge; the root's insets listener in
            // createContentView pads it back inside the system bars.
            window.setDecorFitsSystemWindows(false)
        }
        // Static switch: turns off remote DevTools inspection for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false)
        setContentView(createContentView())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The same flags passed as value and mask turn on light-bar appearance, so the system
            // bars get dark icons.
            window.decorView.windowInsetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
        }
        // Must follow setContentView, because webView is only assigned in createContentView and
        // reading the lateinit field earlier throws.
        configureWebView()
        requestNotificationPermission()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ back presses arrive through this callback; onBackPressed below defers to
            // the default on those versions.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { handleBackNavigation() }
        }
        // restoreState returns null when nothing could be restored, so a fresh start and a failed
        // restore both fall back to loadStartPage; after a successful restore, push extras are not
        // read here.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            loadStartPage()
        }
    }

    private fun createContentView(): View {
        val root = FrameLayout(this).apply { setBackgroundColor(getColor(R.color.karoneiro_surface)) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Pads the root by the system-bar insets so all three children sit in the visible
            // area, and passes the insets on unchanged.
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }

        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        // Determinate bar pinned to the top, height from a dimension resource, fed 0 to 100 by
        // onProgressChanged.
        progress = ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleHorizontal,
        ).apply {
            isIndeterminate = false
            max = 100
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.loading_height),
                Gravity.TOP,
            )
        }
        errorPanel = createErrorPanel()
        // Add order sets stacking: errorPanel, added last, draws over the WebView and the bar when
        // visible.
        root.addView(webView)
        root.addView(progress)
        root.addView(errorPanel)
        return root
    }

    private fun createErrorPanel(): View {
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(dp(32), dp(32), dp(32), dp(32))
            setBackgroundColor(getColor(R.color.karoneiro_surface))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        panel.addView(
            TextView(this).apply {
                text = getString(R.string.offline_title)
                textSize = 22f
                setTextColor(getColor(R.color.karoneiro_text))
                gravity = Gravity.CENTER
            },
        )
        panel.addView(
            TextView(this).apply {
                text = getString(R.string.offline_message)
                textSize = 16f
                setTextColor(getColor(R.color.karoneiro_text_muted))
                gravity = Gravity.CENTER
                setPadding(0, dp(12), 0, dp(20))
            },
        )
        panel.addView(
            Button(this).apply {
                text = getString(R.string.try_again)
                isAllCaps = false
                setOnClickListener { retry() }
            },
        )
        return panel
    }

    private fun configureWebView() {
        val cookies = CookieManager.getInstance()
        // Cookies are accepted for the loaded site, while third-party cookies stay off for this
        // WebView.
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(webView, false)
        // Both cookies tell the site it runs in the app and give it a stable device id; Max-Age
        // 31536000 seconds is 365 days, and Secure keeps them to https requests.
        cookies.setCookie(
            APP_ORIGIN,
            "karoneiro_native_app=android; Path=/; Max-Age=31536000; Secure; SameSite=Lax",
        )
        cookies.setCookie(
            APP_ORIGIN,
            "karoneiro_device_id=${deviceId()}; Path=/; Max-Age=31536000; Secure; SameSite=Lax",
        )
        // Writes the cookie store to disk now rather than waiting for the next automatic write.
        cookies.flush()

        webView.settings.apply {
            // Script and DOM storage are needed by the web app; file and content access stay off,
            // and mixed content is refused, so an https page loads no http subresources.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            mediaPlaybackRequiresUserGesture = true
            safeBrowsingEnabled = true
            // Appends an app token to the default user agent so the server can tell app traffic
            // apart.
            userAgentString = "$userAgentString KaroneiroAndroid/1.0.7"
        }
        // Methods of the bridge marked @JavascriptInterface become callable from page script as
        // window.KaroneiroNativeShare, the name the injected script looks for.
        webView.addJavascriptInterface(nativeShareBridge, NATIVE_SHARE_BRIDGE)

        webView.webViewClient = object : WebViewClient() {
            // Both overloads go through handleNavigation: false lets WebView load the URL, true
            // means the app opened it elsewhere or dropped it.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = handleNavigation(request.url)

            @Deprecated("Compatibilidade com Android WebView legado")
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                handleNavigation(Uri.parse(url))

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                mainFrameFailed = false
                showLoading(true)
            }

            override fun onPageFinished(view: WebView, url: String) {
                showLoading(false)
                // Only an allowed https page that loaded without a main-frame error shows content,
                // is remembered and gets the share script and token sync.
                if (!mainFrameFailed && isAllowedHttps(Uri.parse(url))) {
                    showWebContent()
                    rememberSafeInternalUrl(url)
                    installNativeIntegration(view)
                    syncPushRegistration(view)
                }
                // Flushed after every page so cookies the site set survive the process being
                // killed.
                CookieManager.getInstance().flush()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Errors on subresources are ignored; only a failed main document switches to the
                // offline panel.
                if (request.isForMainFrame) {
                    mainFrameFailed = true
                    showConnectionError()
                }
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError,
            ) {
                // Every certificate error aborts the load; there is no path that proceeds.
                handler.cancel()
                mainFrameFailed = true
                showConnectionError()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // Reaching 100 hides the bar; showLoading(true) at the next page start shows it
                // again.
                progress.visibility = if (newProgress in 0..99) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // A chooser still pending is answered with null before the new callback is stored.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                return try {
                    // createIntent builds a picker intent from the page's accept types; its result
                    // comes back to onActivityResult under FILE_CHOOSER_REQUEST.
                    startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST)
                    true
                } catch (_: ActivityNotFoundException) {
                    fileChooserCallback = null
                    false
                }
            }
        }

        // Downloads never run inside the WebView; only the URL is passed on.
        webView.setDownloadListener { url, _, _, _, _ -> handleDownload(url) }
    }

    /**
     * Allowed https returns false so WebView loads it; schemes outside the external list
     * (javascript:, intent:, file: and others) are dropped silently; the rest open in another app.
     * Example: https on an unlisted host is not allowed https but is an allowed scheme, so it
     * opens in the browser and returns true.
     */
    private fun handleNavigation(uri: Uri): Boolean {
        if (isAllowedHttps(uri)) return false
        if (!isAllowedExternalScheme(uri)) return true
        try {
            // CATEGORY_BROWSABLE limits the match to activities that accept links from a browser.
            val intent = Intent(Intent.ACTION_VIEW, uri).apply { addCategory(Intent.CATEGORY_BROWSABLE) }
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.external_link_error, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    private fun isAllowedHttps(uri: Uri): Boolean {
        // The scheme is compared ignoring case, and the host is normalized the same way as
        // allowedHosts entries; a missing host normalizes to null and fails.
        if (!uri.scheme.equals("https", true)) return false
        val host = normalizeHost(uri.host ?: "") ?: return false
        return host in allowedHosts
    }

    private fun isAllowedExternalScheme(uri: Uri): Boolean =
        when (uri.scheme?.lowercase(Locale.ROOT)) {
            "https", "http", "mailto", "tel" -> true
            else -> false
        }

    /**
     * IDN.toASCII turns Unicode labels into punycode and throws IllegalArgumentException on
     * invalid input, mapped to null; Locale.ROOT keeps lowercasing free of locale rules, such as
     * the Turkish dotless i.
     */
    private fun normalizeHost(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return try {
            IDN.toASCII(raw.trim()).lowercase(Locale.ROOT)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Without a network only the offline panel shows and nothing loads; retry calls back here.
     * Otherwise the push link wins, then a remembered URL that still passes isSafeRestorableUrl,
     * then APP_ORIGIN.
     */
    private fun loadStartPage() {
        if (!hasValidatedNetwork()) {
            showConnectionError()
            return
        }
        showWebContent()
        val pushLink = pushDestination(intent)
        val restoredUrl = getPreferences(MODE_PRIVATE)
            .getString(PREF_LAST_INTERNAL_URL, null)
            ?.takeIf(::isSafeRestorableUrl)
        webView.loadUrl(pushLink ?: restoredUrl ?: APP_ORIGIN)
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // setIntent keeps getIntent current for a later loadStartPage; only a valid push link
        // reloads, otherwise the current page stays.
        setIntent(newIntent)
        pushDestination(newIntent)?.let(webView::loadUrl)
    }

    /**
     * Takes the first non-blank extra of the two keys, trimmed. Both extras are removed so a later
     * loadStartPage on the same intent does not load the link again.
     */
    private fun pushDestination(source: Intent): String? {
        val raw = sequenceOf(
            source.getStringExtra(EXTRA_PUSH_LINK),
            source.getStringExtra("link"),
        ).mapNotNull { it?.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
        source.removeExtra(EXTRA_PUSH_LINK)
        source.removeExtra("link")
        // Only a path is accepted: whitespace, control characters, a leading "//" or any "://"
        // rejects the value. Example: "/a/b?x=1" becomes APP_ORIGIN without its trailing slash
        // plus "/a/b?x=1", which must then pass isSafeRestorableUrl.
        if (raw.isBlank() || Regex("[\\s\\p{Cntrl}]").containsMatchIn(raw) ||
            raw.startsWith("//") || raw.contains("://")
        ) return null
        val destination = "${APP_ORIGIN.trimEnd('/')}/${raw.trimStart('/')}"
        return destination.takeIf(::isSafeRestorableUrl)
    }

    private fun requestNotificationPermission() {
        // Skipped when Firebase is not initialised; from API 33 POST_NOTIFICATIONS is a runtime
        // permission.
        if (FirebaseApp.getApps(this).isEmpty()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 410)
        }
    }

    /**
     * The id lives in the push preferences file shared with KaroneiroMessagingService; a missing
     * or blank value is replaced by a random UUID, saved with apply, and returned by every later
     * call.
     */
    private fun deviceId(): String {
        val prefs = getSharedPreferences(KaroneiroMessagingService.PUSH_PREFS, MODE_PRIVATE)
        prefs.getString(PREF_DEVICE_ID, null)?.takeIf(String::isNotBlank)?.let { return it }
        return UUID.randomUUID().toString().also {
            prefs.edit().putString(PREF_DEVICE_ID, it).apply()
        }
    }

    /**
     * Runs after every finished allowed page. The token arrives asynchronously, is stored for the
     * messaging service, and is JSON-quoted along with the device id and endpoint so they sit in
     * the script as valid string literals.
     */
    private fun syncPushRegistration(view: WebView) {
        if (FirebaseApp.getApps(this).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token.isNullOrBlank()) return@addOnSuccessListener
            getSharedPreferences(KaroneiroMessagingService.PUSH_PREFS, MODE_PRIVATE)
                .edit()
                .putString(KaroneiroMessagingService.PUSH_TOKEN, token)
                .apply()
            val escapedToken = JSONObject.quote(token)
            val escapedDeviceId = JSONObject.quote(deviceId())
            val endpoint = JSONObject.quote(
                "${APP_ORIGIN.trimEnd('/')}/actions/registrar-push.php",
            )
            // view.post queues the call on the UI thread, where evaluateJavascript must run. The
            // script posts only when the page has a csrf-token meta tag and the body marks itself
            // as the Android client, and it swallows fetch errors.
            view.post {
                view.evaluateJavascript(
                    """
                    (function(){
                      var meta=document.querySelector('meta[name=\"csrf-token\"]');
                      if(!meta||document.body.dataset.karoneiroClient!=='android-app')return;
                      var body=new URLSearchParams({csrf_token:meta.content,token:$escapedToken,device_id:$escapedDeviceId});
                      fetch($endpoint,{method:'POST',credentials:'same-origin',headers:{'Content-Type':'application/x-www-form-urlencoded','Accept':'application/json'},body:body.toString()}).catch(function(){});
                    }());
                """.trimIndent(),
                    null,
                )
            }
        }
    }

    private fun rememberSafeInternalUrl(url: String) {
        if (!isSafeRestorableUrl(url)) return
        getPreferences(MODE_PRIVATE).edit().putString(PREF_LAST_INTERNAL_URL, url).apply()
    }

    /**
     * A URL passes when it is at most 2048 characters, is allowed https and has no query parameter
     * named token, codigo, confirmar or chave in any case, e.g. "?Token=abc" fails; such URLs are
     * neither remembered nor loaded from a push link.
     */
    private fun isSafeRestorableUrl(url: String): Boolean {
        if (url.length > MAX_RESTORABLE_URL_LENGTH) return false
        val uri = Uri.parse(url)
        if (!isAllowedHttps(uri)) return false
        return uri.queryParameterNames.none { it.lowercase(Locale.ROOT) in setOf("token", "codigo", "confirmar", "chave") }
    }

    private fun installNativeIntegration(view: WebView) {
        view.evaluateJavascript(NATIVE_INTEGRATION_SCRIPT, null)
    }

    /**
     * share is called from page script off the UI thread. The returned true only means the inputs
     * passed the first checks, not that a chooser opened. The UI-thread block then compares the
     * WebView's real current host with the page URL the script reported, since that value comes
     * from the page.
     */
    private inner class NativeShareBridge {
        @JavascriptInterface
        fun share(title: String?, text: String?, rawUrl: String?, pageUrl: String?): Boolean {
            // Each input is trimmed and cut to its limit before parsing, so oversized strings
            // cannot reach the intent.
            val shareTitle = (title ?: "").trim().take(MAX_SHARE_TITLE_LENGTH)
            val shareText = (text ?: "").trim().take(MAX_SHARE_TEXT_LENGTH)
            val shareUri = Uri.parse((rawUrl ?: "").trim().take(MAX_SHARE_URL_LENGTH))
            val reportedPageUri = Uri.parse((pageUrl ?: "").trim().take(MAX_SHARE_URL_LENGTH))
            if (!isAllowedHttps(reportedPageUri) || !isAllowedHttps(shareUri)) return false
            if (shareText.isBlank() && rawUrl.isNullOrBlank()) return false

            runOnUiThread {
                val currentPage = webView.url?.let(Uri::parse) ?: return@runOnUiThread
                if (!isAllowedHttps(currentPage)) return@runOnUiThread
                if (normalizeHost(currentPage.host ?: "") != normalizeHost(reportedPageUri.host ?: "")) {
                    return@runOnUiThread
                }
                // Text and URL go on separate lines; blanks are dropped and an identical pair
                // collapses to one line.
                val payload = listOf(shareText, shareUri.toString())
                    .filter(String::isNotBlank)
                    .distinct()
                    .joinToString("\n")
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, payload)
                    if (shareTitle.isNotBlank()) putExtra(Intent.EXTRA_TITLE, shareTitle)
                }
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(
                        this@MainActivity,
                        R.string.share_error,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            return true
        }
    }

    private fun handleDownload(rawUrl: String?) {
        val uri = rawUrl?.let(Uri::parse)
        // An allowed https download URL is handed to an external viewer; anything else is refused
        // with a toast.
        if (uri != null && isAllowedHttps(uri)) {
            openExternal(uri, R.string.download_error)
        } else {
            Toast.makeText(this, R.string.download_blocked, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openExternal(uri: Uri, errorMessage: Int) {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, uri).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                },
            )
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun retry() {
        if (!hasValidatedNetwork()) {
            showConnectionError()
            return
        }
        showWebContent()
        // With no URL yet the start page is loaded; otherwise the current page reloads.
        if (webView.url.isNullOrBlank()) loadStartPage() else webView.reload()
    }

    /**
     * False when there is no active network or no capabilities for it; otherwise the result is the
     * INTERNET capability flag.
     */
    private fun hasValidatedNetwork(): Boolean {
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Only ever shows the bar; onProgressChanged reaching 100 and showConnectionError hide it.
     */
    private fun showLoading(visible: Boolean) {
        if (visible) progress.visibility = View.VISIBLE
    }

    private fun showConnectionError() {
        progress.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the WebView laid out with its page intact under the
        // panel.
        webView.visibility = View.INVISIBLE
        errorPanel.visibility = View.VISIBLE
    }

    private fun showWebContent() {
        errorPanel.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the back/forward list into the bundle that onCreate hands to restoreState.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Below API 33 this legacy hook does the app's back handling; from 33 the dispatcher callback
     * from onCreate does it, and this defers to the default.
     */
    @Deprecated("Usado apenas em dispositivos anteriores ao API 33")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.onBackPressed()
        } else {
            handleBackNavigation()
        }
    }

    /**
     * The offline panel takes priority and retries; then WebView history; then a second press
     * within 2000 ms exits. Example: a press at 0 ms shows the toast, one at 1500 ms finishes, one
     * at 2500 ms shows the toast again.
     */
    private fun handleBackNavigation() {
        if (errorPanel.visibility == View.VISIBLE) {
            retry()
        } else if (webView.canGoBack()) {
            webView.goBack()
        } else if (System.currentTimeMillis() - lastBackPress < EXIT_CONFIRMATION_MS) {
            finish()
        } else {
            lastBackPress = System.currentTimeMillis()
            Toast.makeText(this, R.string.back_again_to_exit, Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Contrato do seletor de arquivos para minSdk 26")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // parseResult yields the picked Uris, or null when cancelled; the callback is cleared
            // so the next chooser starts fresh.
            fileChooserCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data),
            )
            fileChooserCallback = null
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The pending chooser is answered, the bridge removed and the clients replaced before
        // destroy, so no further callbacks reach this activity.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        webView.stopLoading()
        webView.removeJavascriptInterface(NATIVE_SHARE_BRIDGE)
        webView.webChromeClient = null
        webView.webViewClient = WebViewClient()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, 32 dp gives 88 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    companion object {
        // Public so intents built elsewhere can carry a push path for pushDestination.
        const val EXTRA_PUSH_LINK = "karoneiro_push_link"
        private const val FILE_CHOOSER_REQUEST = 4102
        private const val EXIT_CONFIRMATION_MS = 2_000L
        private const val PREF_DEVICE_ID = "device_id"
        private const val PREF_LAST_INTERNAL_URL = "last_internal_url"
        private const val NATIVE_SHARE_BRIDGE = "KaroneiroNativeShare"
        private const val MAX_RESTORABLE_URL_LENGTH = 2_048
        private const val MAX_SHARE_TITLE_LENGTH = 120
        private const val MAX_SHARE_TEXT_LENGTH = 2_000
        private const val MAX_SHARE_URL_LENGTH = 2_048
        private const val APP_ORIGIN = "https://app.example/"

        // Comma-separated hosts trusted in addition to the host of APP_ORIGIN.
        private const val EXTRA_ALLOWED_HOSTS = ""
        // Runs once per document thanks to the window flag. It blocks the install prompt and marks
        // the root element, then defines navigator.share to call the bridge with the page's own
        // URL and reject with NotAllowedError when refused. canShare is true only without files.
        // Each .js-share-offer button is bound once, unhidden, and writes its status into the
        // element named by data-share-status; AbortError is ignored.
        private val NATIVE_INTEGRATION_SCRIPT = """(() => {
  if (window.__karoneiroAndroidV1) return;
  window.__karoneiroAndroidV1 = true;
  window.addEventListener('beforeinstallprompt', event => event.preventDefault());
  document.documentElement.setAttribute('data-karoneiro-native-app', 'android');
  const bridge = window.KaroneiroNativeShare;
  if (!bridge || typeof bridge.share !== 'function') return;
  const share = data => new Promise((resolve, reject) => {
    try {
      const value = data || {};
      const url = typeof value.url === 'string' && value.url ? value.url : location.href;
      const accepted = bridge.share(
        typeof value.title === 'string' ? value.title : document.title,
        typeof value.text === 'string' ? value.text : '',
        url,
        location.href
      );
      accepted ? resolve() : reject(new DOMException('Conteúdo não autorizado', 'NotAllowedError'));
    } catch (error) {
      reject(error);
    }
  });
  try {
    Object.defineProperty(navigator, 'share', { configurable: true, value: share });
    Object.defineProperty(navigator, 'canShare', {
      configurable: true,
      value: data => !data || !data.files || data.files.length === 0
    });
  } catch (_) {
    navigator.share = share;
  }
  document.querySelectorAll('.js-share-offer').forEach(button => {
    if (button.dataset.karoneiroNativeShareBound === '1') return;
    button.dataset.karoneiroNativeShareBound = '1';
    button.hidden = false;
    button.addEventListener('click', async () => {
      try {
        await navigator.share({
          title: button.dataset.shareTitle || 'Karoneiro',
          text: button.dataset.shareText || '',
          url: button.dataset.shareUrl || location.href
        });
        const statusId = button.dataset.shareStatus || '';
        const status = statusId ? document.getElementById(statusId) : null;
        if (status) status.textContent = 'Compartilhamento aberto.';
      } catch (error) {
        if (error && error.name === 'AbortError') return;
        const statusId = button.dataset.shareStatus || '';
        const status = statusId ? document.getElementById(statusId) : null;
        if (status) status.textContent = 'Não foi possível compartilhar.';
      }
    });
  });
})();"""
    }
}
