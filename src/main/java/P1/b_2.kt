package P1

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.sentry.android.core.t_2
import java.net.URL

object b_2 {
    // the image at url, or null when it can't be had
    fun y(url: String): Bitmap? = try {
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        t_2.d("BMMessagingService", "Error loading image $url", e)
        null
    }
}
