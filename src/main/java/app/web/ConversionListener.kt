/*
 * Logs each AppsFlyer conversion and attribution callback under one tag, successes at info level
 * and failures at error level, and keeps no other state. BridgesTest searches that tag for the
 * conversion data, so the tag text must stay as it is.
 */
package app.web

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener

class ConversionListener : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(data: Map<String, Any?>) {
        Log.i(TAG, "Conversion data: $data")
    }

    override fun onConversionDataFail(error: String) {
        Log.e(TAG, "Conversion data failed: $error")
    }

    override fun onAppOpenAttribution(data: Map<String, String>) {
        Log.i(TAG, "Attribution data: $data")
    }

    override fun onAttributionFailure(error: String) {
        Log.e(TAG, "Attribution failed: $error")
    }

    companion object {
        private const val TAG = "[ConversionListener]"
        val instance = ConversionListener()
    }
}
