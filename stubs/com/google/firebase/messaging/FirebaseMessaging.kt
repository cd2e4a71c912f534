// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (a token comes from Google's push
// servers through Google Play services, which cannot be had here): the default app's instance
// issues its own random registration token.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val issuedToken = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Task(issuedToken)

    companion object {
        private val defaultInstance by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            FirebaseApp.getInstance()
            return defaultInstance
        }
    }
}
