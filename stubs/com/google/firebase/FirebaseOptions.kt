// Stand-in for Firebase's FirebaseOptions (Firebase needs Google Play services and Google's servers,
// which cannot be had here): it keeps the four options that the app sets.
package com.google.firebase

class FirebaseOptions private constructor(
    val apiKey: String,
    val applicationId: String,
    val projectId: String?,
    val gcmSenderId: String?,
) {
    class Builder {
        private var apiKey = ""
        private var applicationId = ""
        private var projectId: String? = null
        private var gcmSenderId: String? = null

        fun setApiKey(value: String) = apply { apiKey = value }
        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setProjectId(value: String) = apply { projectId = value }
        fun setGcmSenderId(value: String) = apply { gcmSenderId = value }
        fun build() = FirebaseOptions(apiKey, applicationId, projectId, gcmSenderId)
    }
}
