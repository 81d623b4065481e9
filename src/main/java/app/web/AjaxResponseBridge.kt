/*
 * Receives the status, URL and body of each completed page XMLHttpRequest, as reported by the
 * injected page script, and copies login state from those bodies into native singletons. An init
 * response sets the auth token and the AppsFlyer customer user id from its "user" object, and is
 * then stored whole. A later sign-in response replaces "user" inside the stored init response, so
 * a sign-in only takes effect after an init response has been stored. Any parse failure is logged
 * and swallowed.
 */
package app.web

import android.util.Log
import android.webkit.JavascriptInterface
import com.appsflyer.AppsFlyerLib
import org.json.JSONObject

class AjaxResponseBridge {
    @JavascriptInterface
    @Suppress("UNUSED_PARAMETER")
    fun postMessage(status: String, responseURL: String, response: String) {
        try {
            // This is a substring match, so a URL with a query string also qualifies, and one URL
            // containing both paths runs both branches.
            if (responseURL.contains("/api/init/a")) {
                val apiAuthRes = JSONObject(response)
                val userObj = apiAuthRes.optJSONObject("user")
                if (userObj != null) {
                    // optString returns "" for a missing key, so the emptiness check skips it, and
                    // the inequality avoids rewriting and logging a token that hasn't changed.
                    val token = userObj.optString("api_auth_token")
                    // set active apiAuthToken token
                    if (!token.isNullOrEmpty() && ApiService.apiAuthToken != token) {
                        ApiService.apiAuthToken = token
                        Log.i("BMApiService", "Set user apiAuthToken token")
                    }
                    val userId = userObj.optString("id")
                    // set active AppsFlyer customer user id
                    if (!userId.isNullOrEmpty() && AFApplication.customerUserId != userId) {
                        AFApplication.customerUserId = userId
                        // This runs only when the id changes, so repeated init responses for the
                        // same user don't send it to AppsFlyer again.
                        AppsFlyerLib.getInstance().setCustomerUserId(userId)
                        Log.i("AFApplication", "Set customer user id: $userId")
                    }
                }
                // The response is stored even without a "user" object, so a later sign-in can
                // still merge into it.
                ApiService.storeInitResponse(response)
            }
            if (responseURL.contains("/signin")) {
                // check if already initialized
                if (!ApiService.initResponse.isNullOrEmpty()) {
                    val apiAuthRes = JSONObject(response)
                    // check if user id in response
                    if (!apiAuthRes.optString("id").isNullOrEmpty()) {
                        // replace user property with new login response
                        val initAuthRes = JSONObject("${ApiService.initResponse}")
                        initAuthRes.put("user", apiAuthRes)
                        // set active apiAuthToken token
                        val token = apiAuthRes.optString("api_auth_token")
                        if (!token.isNullOrEmpty() && ApiService.apiAuthToken != token) {
                            ApiService.apiAuthToken = token
                            Log.i("BMApiService", "Set user apiAuthToken token")
                        }
                        val userId = apiAuthRes.optString("id")
                        // set active AppsFlyer customer user id
                        if (!userId.isNullOrEmpty() && AFApplication.customerUserId != userId) {
                            AFApplication.customerUserId = userId
                            AppsFlyerLib.getInstance().setCustomerUserId(userId)
                            Log.i("AFApplication", "Set customer user id: $userId")
                        }
                        // Writes the merged text back, so the next sign-in merges into the updated
                        // response.
                        ApiService.storeInitResponse(initAuthRes.toString())
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("[AjaxRequestCompleted]", "Error parsing AJAX: $e $response $responseURL")
        }
    }
}
