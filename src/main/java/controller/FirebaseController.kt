/*
 * Handles Firebase Cloud Messaging callbacks. A new token is passed to ApiService for
 * registration. Each received message becomes a system notification built from the payload keys
 * title, body, message_id, action_url and image. Tapping the notification opens MainActivity with
 * url and messageId extras. After posting, a background retrying task reports the message as
 * shown. Any exception is logged and the message is dropped.
 */
package controller

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import app.web.ApiService
import app.web.MessagingLambda
import app.web.RetryRunner
import ralmevio.MainActivity
import ralmevio.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import android.util.Log
import kotlin.concurrent.thread

class FirebaseController : FirebaseMessagingService() {
    // Fields

    val logTag = "BMMessagingService"

    // Public Instance Methods - Overrides

    override fun onNewToken(token: String) {
        ApiService.registerDevice(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        try {
            val payload = message.data
            // The notification ID is the hash of the bundle's message ID. Messages with the same
            // ID replace each other, and when both keys are missing, null hashes to 0, so those
            // messages share ID 0.
            val notificationIdentifier = (message.bundle.getString("google.message_id") ?: message.bundle.getString("message_id"))
                .hashCode()

            // Missing payload keys come back as null, and the null checks below handle that.
            val title = payload.getOrDefault("title", null)
            val body = payload.getOrDefault("body", null)
            val messageId = payload.getOrDefault("message_id", null)
            val actionUrl = payload.getOrDefault("action_url", null)
            val image = payload.getOrDefault("image", null)

            // Posts to the "default" channel, which MainActivity creates once notification
            // permission is granted; limitCharSequenceLength shortens overly long title and body
            // text.
            val builder = NotificationCompat.Builder(this, "default").apply {
                mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title)
                mContentText = NotificationCompat.Builder.limitCharSequenceLength(body)
                mNotification.defaults = Notification.DEFAULT_ALL
                mNotification.flags = mNotification.flags or Notification.FLAG_SHOW_LIGHTS
                mNotification.icon = R.drawable.ic_stat_ic_notification
                mPriority = Notification.PRIORITY_MAX
                setAutoCancel(true)
            }

            if (!image.isNullOrEmpty()) {
                // load may return null; the big-picture style is still set, but it has no picture
                // and no large icon.
                val bitmapImage = ImageLoader.load(image)

                val style = NotificationCompat.BigPictureStyle()
                style.mPictureIcon = if (bitmapImage != null) IconCompat(IconCompat.TYPE_BITMAP).apply { mObj1 = bitmapImage } else null
                style.mSummaryText = NotificationCompat.Builder.limitCharSequenceLength("Image")
                style.mSummaryTextSet = true
                builder.setStyle(style)

                builder.setLargeIcon(bitmapImage)
            }

            val intent = Intent(this, MainActivity::class.java).apply {
                // NEW_TASK with CLEAR_TASK opens MainActivity in a fresh task and drops the
                // activities already there.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                if (!actionUrl.isNullOrEmpty()) {
                    putExtra("url", actionUrl)
                }

                if (!messageId.isNullOrEmpty()) {
                    putExtra("messageId", messageId)
                }
            }

            // Every notification uses request code 0 and the same target, so FLAG_UPDATE_CURRENT
            // replaces the extras of that one PendingIntent with the latest message's url and
            // messageId.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            builder.mContentIntent = pendingIntent
            val notificationManager = NotificationManagerCompat(this)

            // Check if app has permission for displaying notifications
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // "Shown" is reported only after notify runs, so it is never sent when permission
                // is missing.
                notificationManager.notify(notificationIdentifier, builder.build())
                val shownMessageId = messageId.orEmpty()
                if (shownMessageId.isNotEmpty()) {
                    // Code 0 is paired with the label markNotificationShown, while MainActivity
                    // passes 1 with markNotificationOpened; the runner goes on its own thread so
                    // the retries do not block this callback.
                    with(RetryRunner(10, MessagingLambda(0, shownMessageId), "markNotificationShown")) {
                        thread { invoke() }
                    }
                }
            }
        } catch (error: Exception) {
            Log.e(logTag, "Error processing message ${message.data}", error)
        }
    }
}
