// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google Play services delivers
// tokens and messages to it on a device, and cannot be had here): a Service whose callbacks the
// app overrides and a caller invokes in the host's place.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
