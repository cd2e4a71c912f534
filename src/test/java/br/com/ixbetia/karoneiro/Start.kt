package br.com.ixbetia.karoneiro

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

// The app's start in its host here, Robolectric; an example, not a test: mvn -q test -Dtest=Start
// It launches the manifest's launcher activity as the system does, with the device online, and
// prints what the screen shows.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        setOnline(true)
        val screen = launchApp().get().window.decorView
        val web = screen.views<WebView>().single()
        if (web.visibility == View.VISIBLE) {
            println("WebView: ${shadowOf(web).lastLoadedUrl}")
        } else {
            screen.views<TextView>().filter { it.isShown }.forEach { println(it.text) }
        }
    }
}

/** Gives the default network the internet capability, or takes it away. */
fun setOnline(online: Boolean) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Launches the activity that the manifest names as launcher, with [extras] on the launch intent. */
@Suppress("UNCHECKED_CAST")
fun launchApp(extras: Intent.() -> Unit = {}): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
    val activity = Class.forName(launch.component!!.className) as Class<out Activity>
    return Robolectric.buildActivity(activity, launch).setup() as ActivityController<MainActivity>
}

inline fun <reified T : View> View.views(): List<T> = allViews().filterIsInstance<T>()

fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())
