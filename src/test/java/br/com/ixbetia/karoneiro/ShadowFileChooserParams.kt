package br.com.ixbetia.karoneiro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Stand-in for the device's WebView provider, which Robolectric, the app's host here, lacks:
// FileChooserParams.parseResult asks that provider for the files a chooser returned. Registered for
// every run in robolectric.properties.
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val files = if (clip == null) listOfNotNull(data.data) else (0 until clip.itemCount).map { clip.getItemAt(it).uri }
            return files.takeIf { it.isNotEmpty() }?.toTypedArray()
        }
    }
}
