// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's push servers send it, and cannot
// be had here): a caller builds one to deliver a message in the host's place.
package com.google.firebase.messaging

import android.net.Uri

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
    val messageId: String? = null,
) {
    class Notification(val title: String? = null, val body: String? = null, val link: Uri? = null)
}
