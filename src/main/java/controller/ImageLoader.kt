package controller

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.net.URL

object ImageLoader {
    // the image at url, or null when it can't be had
    fun load(url: String): Bitmap? = try {
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        Log.e("BMMessagingService", "Error loading image $url", e)
        null
    }
}
