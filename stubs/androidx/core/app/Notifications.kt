// Stand-ins for androidx's notification builder, big-picture style and manager: they hand on to
// android.app.Notification and NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import androidx.core.graphics.drawable.IconCompat

class NotificationCompat {
    class Builder(val context: Context, val channelId: String) {
        var mContentTitle: CharSequence? = null
        var mContentText: CharSequence? = null
        var mPriority = Notification.PRIORITY_DEFAULT
        var mContentIntent: PendingIntent? = null

        // defaults, flags and icon are set on it directly
        val mNotification = Notification()

        private var autoCancel = false
        private var style: BigPictureStyle? = null
        private var largeIcon: Bitmap? = null

        /**
         * Returns nothing here, unlike androidx, where setAutoCancel, setStyle and setLargeIcon
         * each return the Builder for chaining.
         */
        fun setAutoCancel(autoCancel: Boolean) {
            this.autoCancel = autoCancel
        }

        fun setStyle(style: BigPictureStyle) {
            this.style = style
        }

        fun setLargeIcon(icon: Bitmap?) {
            largeIcon = icon
        }

        fun build(): Notification {
            val builder = Notification.Builder(context, channelId)
                .setContentTitle(mContentTitle)
                .setContentText(mContentText)
                .setSmallIcon(mNotification.icon)
                .setDefaults(mNotification.defaults)
                .setPriority(mPriority)
                .setContentIntent(mContentIntent)
                .setAutoCancel(autoCancel)
                .setLargeIcon(largeIcon)
            style?.let { style ->
                val bigPicture = Notification.BigPictureStyle().bigPicture(style.mPictureIcon?.mObj1)
                if (style.mSummaryTextSet) bigPicture.setSummaryText(style.mSummaryText)
                builder.setStyle(bigPicture)
            }
            return builder.build().apply { flags = flags or mNotification.flags }
        }

        companion object {
            private const val MAX_CHARSEQUENCE_LENGTH = 5 * 1024

            fun limitCharSequenceLength(text: CharSequence?): CharSequence? =
                if (text != null && text.length > MAX_CHARSEQUENCE_LENGTH) text.subSequence(0, MAX_CHARSEQUENCE_LENGTH) else text
        }
    }

    class BigPictureStyle {
        var mPictureIcon: IconCompat? = null
        var mSummaryText: CharSequence? = null
        var mSummaryTextSet = false
    }
}

/**
 * Public constructor here, whereas androidx hides it and hands out instances through
 * NotificationManagerCompat.from(context).
 */
class NotificationManagerCompat(val context: Context) {
    fun notify(id: Int, notification: Notification) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
    }
}
