/*
 * Takes a JSON string from page script and logs it to AppsFlyer as an in-app event named by its
 * "event" key. Every top-level key, "event" included, goes in as an event value.
 */
package app.web

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import com.appsflyer.AppsFlyerLib
import org.json.JSONObject

class AppsFlyerBridge(val context: Context) {
    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            val currentMessage = JSONObject(message.trimIndent())
            // A message without "event" gives an empty event name, which is still sent.
            val eventName = currentMessage.optString("event")
            val map : MutableMap<String, Any> = HashMap()

            for (key in currentMessage.keys()) {
                map[key] = currentMessage.get(key)
            }

            Log.i("[AppsflyerInterface]", "$eventName: $currentMessage")
            AppsFlyerLib.getInstance().logEvent(context, eventName, map)
        } catch (e: Exception) {
            Log.e("[AppsflyerInterface]", "$e")
        }
    }
}
