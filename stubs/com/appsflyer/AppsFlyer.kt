// Stand-in for the AppsFlyer SDK, whose servers no run here may reach: it does the SDK's part that
// needs no server: the deep link of the first activity's intent, an organic install, the AppsFlyer
// id, and events written to the log.
package com.appsflyer

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import java.util.UUID

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(data: Map<String, Any?>)

    fun onConversionDataFail(error: String)

    fun onAppOpenAttribution(data: Map<String, String>)

    fun onAttributionFailure(error: String)
}

class AppsFlyerConsent private constructor(val isUserSubjectToGDPR: Boolean) {
    override fun toString() = "AppsFlyerConsent(GDPR=$isUserSubjectToGDPR)"

    companion object {
        /**
         * Both consent flags are ignored here, where the SDK's consent object keeps each of them.
         */
        @JvmStatic
        fun forGDPRUser(hasConsentForDataUsage: Boolean, hasConsentForAdsPersonalization: Boolean) = AppsFlyerConsent(true)

        @JvmStatic
        fun forNonGDPRUser() = AppsFlyerConsent(false)
    }
}

class AppsFlyerLib private constructor() {
    private var conversionListener: AppsFlyerConversionListener? = null
    private var deepLinkListener: DeepLinkListener? = null
    private var customerUserId: String? = null

    /**
     * The dev key and the context are ignored here, where the SDK needs the dev key to reach its
     * servers.
     */
    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        conversionListener = listener
        return this
    }

    fun setConsentData(consent: AppsFlyerConsent) {
        Log.i(TAG, "Consent: $consent")
    }

    fun subscribeForDeepLink(listener: DeepLinkListener) {
        deepLinkListener = listener
    }

    /**
     * Does nothing here, where the SDK turns its debug logging on or off.
     */
    fun setDebugLog(enabled: Boolean) {}

    // when the app's first activity shows: its deep link, then the install's conversion data
    fun start(context: Context) {
        val app = context.applicationContext as Application
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                app.unregisterActivityLifecycleCallbacks(this)
                val link = activity.intent?.data
                deepLinkListener?.onDeepLinking(DeepLinkResult(link?.let { DeepLink(it.getQueryParameter("deep_link_value")) }, null))
                val prefs = preferences(app)
                val firstLaunch = !prefs.getBoolean("launched", false)
                prefs.edit().putBoolean("launched", true).apply()
                conversionListener?.onConversionDataSuccess(mapOf("af_status" to "Organic", "is_first_launch" to firstLaunch))
            }

            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    // an id made once for this install
    fun getAppsFlyerUID(context: Context): String? {
        val prefs = preferences(context)
        return prefs.getString("uid", null)
            ?: "${System.currentTimeMillis()}-${UUID.randomUUID()}".also { prefs.edit().putString("uid", it).apply() }
    }

    fun setCustomerUserId(id: String?) {
        customerUserId = id
    }

    fun logEvent(context: Context, name: String, values: Map<String, Any>?) {
        Log.i(TAG, "Event $name $values, customer user id $customerUserId")
    }

    private fun preferences(context: Context) = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "AppsFlyer"
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance() = instance
    }
}
