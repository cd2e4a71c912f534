// Stand-in for Firebase's FirebaseApp (Firebase needs Google Play services and Google's servers,
// which cannot be had here): it keeps the default app of this process.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = apps.toList()

        @JvmStatic
        fun getInstance(): FirebaseApp =
            apps.firstOrNull() ?: throw IllegalStateException("Default FirebaseApp is not initialized")

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp {
            check(apps.isEmpty()) { "FirebaseApp [DEFAULT] already exists!" }
            return FirebaseApp(options).also { apps += it }
        }
    }
}
