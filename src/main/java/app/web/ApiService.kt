package app.web

import android.util.Log
import config.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

// The backend client
object ApiService {
    private const val TAG = "BMApiService"

    // the latest init response (JSON)
    @Volatile
    var initResponse: String? = null

    // the device's push token
    @Volatile
    var pushToken: String? = null

    // the user's api auth token
    @Volatile
    var apiAuthToken: String? = null

    fun storeInitResponse(response: String) {
        initResponse = response
    }

    // keep the push token and register the device with it
    fun registerDevice(token: String) {
        pushToken = token
        val url = URL("${AppConfig.serverURL}/api/messaging-api/messaging/devices/")
        with(RetryRunner(10, MessagingLambda(2, url), "registerDevice")) {
            thread { invoke() }
        }
    }

    // POST body as JSON; onSuccess gets the response text of a 2xx answer
    fun post(url: URL, body: Map<String, Any?>, onSuccess: (String) -> Unit) {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            apiAuthToken?.let { connection.setRequestProperty("Authorization", "Token $it") }
            connection.outputStream.use { it.write(JSONObject(body).toString().toByteArray()) }
            val status = connection.responseCode
            if (status !in 200..299) {
                Log.e(TAG, "POST $url answered $status")
                return
            }
            onSuccess(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
