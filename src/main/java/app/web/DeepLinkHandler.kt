/*
 * Receives AppsFlyer deep-link results. For a found link it starts MainActivity from the current
 * activity, adding a "url" extra only when the link's host matches the configured server host. The
 * link is the deep-link value or, when that is empty, the data URI of the current activity's
 * intent. After any result status, it either requests the notification permission on Android 13
 * and later when it isn't granted, or creates a "default" high-importance notification channel.
 * With no current activity, neither step runs.
 */
package app.web

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ralmevio.MainActivity
import controller.AppDelegate
import java.net.URL
import config.AppConfig
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult

object DeepLinkHandler : DeepLinkListener {
    override fun onDeepLinking(deepLinkResult: DeepLinkResult) {
        when (deepLinkResult.status) {
            DeepLinkResult.Status.FOUND -> {
                Log.i(TAG, "Deep link found")
                try {
                    val deepLinkObj: DeepLink = deepLinkResult.deepLink
                    // When AppDelegate.currentActivity is null, navigation is skipped without
                    // logging.
                    AppDelegate.currentActivity?.let {activity ->
                        val intent = Intent(activity, MainActivity::class.java)
                        val currentURI = activity.intent?.data

                        // only links to the configured server are passed on as "url"
                        if (deepLinkObj.deepLinkValue.isNullOrEmpty()) {
                            // A null data URI becomes the text "null", which URL cannot parse, so
                            // control goes to the catch below and no activity is started.
                            val host = URL("$currentURI").host
                            val activeHost = URL(AppConfig.serverURL).host
                            if (host == activeHost) {
                                // Without a match the activity still starts, just with no "url"
                                // extra.
                                intent.putExtra("url", "$currentURI")
                            }
                        } else {
                            val uri = "${deepLinkObj.deepLinkValue}"
                            val host = URL(uri).host
                            val activeHost = URL(AppConfig.serverURL).host
                            if (host == activeHost) {
                                intent.putExtra("url", uri)
                            }
                        }

                        // set new root intent with current
                        intent.data = activity.intent.data
                        activity.startActivity(intent)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "There's been an error: $e")
                }
            }
            DeepLinkResult.Status.NOT_FOUND -> {
                Log.d(TAG, "Deep link not found")
            }
            else -> {
                Log.e(TAG, "There was an error getting Deep Link data: ${deepLinkResult.error}")
            }
        }

        // ask for the notification permission or create the default notification channel
        AppDelegate.currentActivity?.let { activity ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Request code 1001 identifies this request in the activity's
                    // permission-result callback.
                    ActivityCompat.requestPermissions(activity, arrayOf("android.permission.POST_NOTIFICATIONS"), 1001)
                }
            } else {
                // Creating a channel whose id already exists doesn't add a second one, so repeated
                // deep-link callbacks leave a single "default" channel.
                val notificationChannel = NotificationChannel("default", "default", NotificationManager.IMPORTANCE_HIGH)
                val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(notificationChannel)
            }
        }
    }

    private const val TAG = "[DeepLinkListener]"
}
