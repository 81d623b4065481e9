/*
 * Makes one server call selected by kind and wraps callback in a CallbackInvoker handed to
 * ApiService.post. Kinds 0 and 1 post delivery events for a push message id passed as data. Any
 * other kind posts the push token and device details to a URL passed as data. data must have the
 * type its kind expects, or the cast throws ClassCastException.
 */
package app.web

import android.os.Build
import java.io.Serializable
import java.net.URL
import config.AppConfig

class MessagingLambda(val kind: Int, val data: Serializable) : (() -> Unit) -> Unit {
    override fun invoke(callback: () -> Unit) {
        when (kind) {
            0 -> {
                // mark the push message as delivered
                val messageID = data as String
                val serverURL = AppConfig.serverURL
                // For example, id "42" gives
                // "<serverURL>/api/messaging-api/messaging/push/42/events/".
                val url = URL("$serverURL/api/messaging-api/messaging/push/${messageID}/events/")
                ApiService.post(url, mapOf(Pair("delivered", true)), CallbackInvoker(callback, 2))
            }
            1 -> {
                // mark the push message as delivered and opened
                val messageID = data as String
                val serverURL = AppConfig.serverURL
                val url = URL("$serverURL/api/messaging-api/messaging/push/${messageID}/events/")
                ApiService.post(
                    url,
                    mapOf(Pair("delivered", true), Pair("opened", true)),
                    CallbackInvoker(callback, 0)
                )
            }
            else -> {
                // send the device token with device details
                val url = data as URL
                // Only the device name and SDK level come from the device; for example, "device=x
                // sdk=34 version_code=14 version_name=1.1.7".
                val appVersion = "device=" + Build.DEVICE + " sdk=" + Build.VERSION.SDK_INT +
                    " version_code=14 version_name=1.1.7"
                ApiService.post(
                    url,
                    mapOf(
                        Pair("token", ApiService.pushToken),
                        Pair("device_type", "ANDROID"),
                        Pair("app_version", appVersion),
                        Pair("extra_data", AppConfig.extraData)
                    ),
                    CallbackInvoker(callback, 1)
                )
            }
        }
    }
}
