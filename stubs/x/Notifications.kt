// Stand-ins for androidx's notification builder, big-picture style and manager: they hand on to
// android.app.Notification and NotificationManager.
package x

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import androidx.core.graphics.drawable.IconCompat

class q_2(val context: Context, val channelId: String) {
    var e: CharSequence? = null
    var f: CharSequence? = null
    var j = Notification.PRIORITY_DEFAULT
    var g: PendingIntent? = null

    // defaults, flags and icon are set on it directly
    val s = Notification()

    private var autoCancel = false
    private var style: n_2? = null
    private var largeIcon: Bitmap? = null

    fun c(autoCancel: Boolean) {
        this.autoCancel = autoCancel
    }

    fun e(style: n_2) {
        this.style = style
    }

    fun d(icon: Bitmap?) {
        largeIcon = icon
    }

    fun a(): Notification {
        val builder = Notification.Builder(context, channelId)
            .setContentTitle(e)
            .setContentText(f)
            .setSmallIcon(s.icon)
            .setDefaults(s.defaults)
            .setPriority(j)
            .setContentIntent(g)
            .setAutoCancel(autoCancel)
            .setLargeIcon(largeIcon)
        style?.let { style ->
            val bigPicture = Notification.BigPictureStyle().bigPicture(style.d?.b)
            if (style.c_2) bigPicture.setSummaryText(style.b)
            builder.setStyle(bigPicture)
        }
        return builder.build().apply { flags = flags or s.flags }
    }

    companion object {
        private const val MAX_LENGTH = 5 * 1024

        fun b(text: CharSequence?): CharSequence? = if (text != null && text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text
    }
}

class n_2 {
    var d: IconCompat? = null
    var b: CharSequence? = null
    var c_2 = false
}

class F_2(val context: Context) {
    fun a(id: Int, notification: Notification) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
    }
}
