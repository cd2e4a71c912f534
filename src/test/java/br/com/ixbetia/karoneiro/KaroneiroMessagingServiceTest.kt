/*
 * Tests the push messaging service under Robolectric by calling its callbacks directly and reading
 * back what the notification manager shows. Each message goes through receive, which returns the
 * id and notification of the one notification the message produced. Extension properties read the
 * title, the text and the tap intent's push link extra. One test launches MainActivity from that
 * tap intent to see which URL its WebView loads.
 */
package br.com.ixbetia.karoneiro

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KaroneiroMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setupService builds and creates the service, so its callbacks can be called straight from
     * the tests.
     */
    private val service = Robolectric.setupService(KaroneiroMessagingService::class.java)
    private val notifications = app.getSystemService(NotificationManager::class.java)

    private fun receive(message: RemoteMessage): Pair<Int, Notification> {
        // Clearing first lets single() pick out this message's notification; a notification left
        // from an earlier step under another id would make single() throw.
        notifications.cancelAll()
        service.onMessageReceived(message)
        return notifications.activeNotifications.single().let { it.id to it.notification }
    }

    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    private val Notification.text get() = extras.getString(Notification.EXTRA_TEXT)
    /**
     * The content PendingIntent is read through its shadow to reach the Intent it wraps.
     */
    private val Notification.tap get() = shadowOf(contentIntent).savedIntent
    private val Notification.link get() = tap.getStringExtra(MainActivity.EXTRA_PUSH_LINK)

    @Test
    fun newTokenIsKeptInPushPreferences() {
        service.onNewToken("token-1")
        // Mode 0 is MODE_PRIVATE; the token is expected under key "fcm_token" in the
        // "karoneiro_push" preferences.
        assertEquals("token-1", app.getSharedPreferences("karoneiro_push", 0).getString("fcm_token", null))
    }

    @Test
    fun messageShowsNotificationWhoseTapOpensTheLink() {
        // Online so that the activity opened from the tap loads the page rather than its offline
        // panel.
        setOnline(true)
        val (_, notification) = receive(
            RemoteMessage(
                data = mapOf("link" to "/caronas/42"),
                notification = RemoteMessage.Notification("Nova carona", "Há uma vaga para você"),
                messageId = "m1",
            ),
        )

        assertEquals("karoneiro_updates", notification.channelId)
        assertEquals("Nova carona" to "Há uma vaga para você", notification.title to notification.text)
        assertEquals(MainActivity::class.java.name, notification.tap.component!!.className)
        val opened = Robolectric.buildActivity(MainActivity::class.java, notification.tap).setup().get()
        assertEquals("https://app.example/caronas/42", shadowOf(opened.window.decorView.views<WebView>().single()).lastLoadedUrl)
    }

    @Test
    fun titleBodyAndLinkComeFromNotificationOrDataWithDefaultsAndCaps() {
        // Data keys win over the notification block: " Aviso " comes out trimmed as "Aviso", and
        // the data link "/d" beats the notification link "/n".
        val fromData = receive(RemoteMessage(mapOf("title" to " Aviso ", "body" to "Corpo", "link" to "/d"), RemoteMessage.Notification(link = Uri.parse("/n")))).second
        assertEquals(Triple("Aviso", "Corpo", "/d"), Triple(fromData.title, fromData.text, fromData.link))

        // A blank data title and a missing body fall back to the defaults, and with no data link
        // the notification's "/n" is used.
        val blank = receive(RemoteMessage(mapOf("title" to "  "), RemoteMessage.Notification(link = Uri.parse("/n")), "m2")).second
        assertEquals(Triple("Karoneiro", "Você tem uma nova atualização.", "/n"), Triple(blank.title, blank.text, blank.link))

        val long = receive(RemoteMessage(mapOf("link" to "/" + "l".repeat(600)), RemoteMessage.Notification("t".repeat(200), "b".repeat(300)))).second
        // Caps are checked by length: a 200-character title is cut to 120, a 300-character body to
        // 240 and a 601-character link to 500.
        assertEquals(Triple(120, 240, 500), Triple(long.title!!.length, long.text!!.length, long.link!!.length))
    }

    @Test
    fun notificationIdComesFromPayloadMessageIdOrLink() {
        // A positive numeric notification_id is used as is. "0" and the non-numeric "x" fall back
        // to the message id's hashCode, and with neither an id nor a message id the link's
        // hashCode is used.
        assertEquals(7, receive(RemoteMessage(mapOf("notification_id" to "7"), messageId = "m")).first)
        for (id in listOf("0", "x")) {
            assertEquals("m".hashCode(), receive(RemoteMessage(mapOf("notification_id" to id), messageId = "m")).first)
        }
        assertEquals("/caronas".hashCode(), receive(RemoteMessage(mapOf("link" to "/caronas"))).first)
    }
}
