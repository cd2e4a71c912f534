/*
 * Handles Firebase Cloud Messaging callbacks by saving each new registration token to private
 * shared preferences and turning each incoming message into a notification on the app's channel.
 * Text and link come from the notification payload or the data map, are trimmed and capped, and
 * tapping the notification opens MainActivity with the link as an extra. The channel is ensured
 * before every post, so no separate setup call is needed.
 */
package br.com.ixbetia.karoneiro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class KaroneiroMessagingService : FirebaseMessagingService() {

    /**
     * Stores the latest token under PUSH_TOKEN, overwriting any earlier one, and apply writes it
     * asynchronously.
     */
    override fun onNewToken(token: String) {
        getSharedPreferences(PUSH_PREFS, MODE_PRIVATE)
            .edit()
            .putString(PUSH_TOKEN, token)
            .apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        ensureChannel()

        // The data key wins for the link, while title and body prefer the notification payload.
        // Defaults apply only after trimming, and the length caps come last.
        val link = (message.data["link"] ?: message.notification?.link?.toString().orEmpty()).trim().take(500)
        val title = (message.notification?.title ?: message.data["title"].orEmpty()).trim().ifBlank { "Karoneiro" }.take(120)
        val body = (message.notification?.body ?: message.data["body"].orEmpty()).trim().ifBlank { "Você tem uma nova atualização." }.take(240)

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_PUSH_LINK, link)
            // These flags bring an existing MainActivity to the top and clear activities above it
            // rather than starting another copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Using the link's hash as the request code keeps pending intents for different links
        // apart. With the same link, FLAG_UPDATE_CURRENT replaces the stored extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            link.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setColor(getColor(R.color.karoneiro_green))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // A positive "notification_id" from the payload wins; otherwise derive one from the message id or link.
        val notificationId = message.data["notification_id"]?.toIntOrNull()?.takeIf { it > 0 }
            ?: (message.messageId ?: link.ifBlank { System.currentTimeMillis().toString() }).hashCode()

        // A repeated id replaces the earlier notification instead of adding a new one.
        getSystemService(NotificationManager::class.java)
            .notify(notificationId, notification)
    }

    private fun ensureChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Atualizações do Karoneiro",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Mensagens e atualizações relacionadas às suas caronas"
                lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            }
        )
    }

    companion object {
        const val CHANNEL_ID = "karoneiro_updates"
        const val PUSH_PREFS = "karoneiro_push"
        const val PUSH_TOKEN = "fcm_token"
    }
}
