/*
 * Initializes the default Firebase app at process start from options set in code, before any
 * component that uses Firebase runs.
 */
package br.com.ixbetia.karoneiro

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class KaroneiroApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // If any of the options is blank, startup skips Firebase setup entirely.
        if ("YOUR_FIREBASE_API_KEY".isBlank() ||
            "YOUR_FIREBASE_APP_ID".isBlank() ||
            "YOUR_FIREBASE_PROJECT_ID".isBlank() ||
            "YOUR_FIREBASE_SENDER_ID".isBlank()
        ) {
            return
        }
        // Initializing only when no app exists avoids creating a second default app, which
        // Firebase rejects.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder()
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setApplicationId("YOUR_FIREBASE_APP_ID")
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .setGcmSenderId("YOUR_FIREBASE_SENDER_ID")
                    .build()
            )
        }
    }
}
