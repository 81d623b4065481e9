/*
 * Sets up process-wide state when the application starts. It copies string resources into
 * AppConfig, builds the base URL and the extra-data map from them, and starts AppsFlyer with
 * consent and deep-link handling. When the AppsFlyer UID is new, it appends the UID to the URL and
 * to the params. It then asks Firebase Messaging for a token and records the span of onCreate for
 * Sentry's app start metrics. The order matters: src and subproductOrder must be set before the
 * URL strings and extraData are built from them.
 */
package controller

import android.app.Application
import android.os.SystemClock
import app.web.AppsFlyerAffiliateID
import app.web.ConversionListener
import app.web.DeepLinkHandler
import com.appsflyer.AppsFlyerConsent
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.TokenRequest
import config.AppConfig
import io.sentry.android.core.performance.AppStartMetrics
import ralmevio.R
import ui.HostActivity

class AppDelegate : Application() {
    val logTag = "AppDelegate"

    companion object {
        /**
         * Holds the last created LaunchActivity or MainActivity; each of them finishes the
         * previous holder before storing itself, so opening one closes the other. JvmField exposes
         * it to Java as a plain static field.
         */
        @JvmField
        var currentActivity: HostActivity? = null
    }

    override fun onCreate() {
        // Record the application start for the app start metrics
        val startUptime = SystemClock.uptimeMillis()
        val appStartSpan = AppStartMetrics.getInstance().applicationOnCreateTimeSpan
        // A start of 0 means no earlier code started this span, so only then is it started here;
        // an existing start time is never overwritten.
        if (appStartSpan.startUptimeMs == 0L) {
            appStartSpan.setStartedAt(startUptime)
            AppStartMetrics.onApplicationStartRecorded()
        }
        super.onCreate()

        // toBoolean yields true only for the text "true" in any case; any other resource value
        // turns the flag off.
        AppConfig.useServerURL = getString(R.string.serverIsEnabled).toBoolean()
        AppConfig.src = getString(R.string.src)
        AppConfig.subproductOrder = getString(R.string.subproductOrder)
        AppConfig.isGdpr = getString(R.string.isGDPR).toBoolean()
        AppConfig.serverURL = "https://" + getString(R.string.serverURL)
        AppConfig.proxyURL = "https://" + getString(R.string.proxyURL)
        // MainActivity reuses this string when it appends params to a URL taken from a
        // notification.
        AppConfig.additionalUrlParams = "src=${AppConfig.src}&bmt_os=android&hide_app_info=true&subproduct_order=${AppConfig.subproductOrder}"

        // Both branches already contain a "?", which is why later additions to baseURL start with
        // "&".
        AppConfig.baseURL = if (AppConfig.useServerURL) {
            AppConfig.serverURL + "?" + AppConfig.additionalUrlParams
        } else {
            AppConfig.proxyURL + "?v=1.1.7&b=betmastermx.casino&os=android"
        }

        AppConfig.appsFlyerDevKey = getString(R.string.appsFlyerDevKey)

        // linkedMapOf keeps insertion order; "appsflyer_uid" is added last below when a new UID is
        // found.
        AppConfig.extraData = linkedMapOf(
            "src" to AppConfig.src,
            "bmt_os" to "android",
            "subproduct_order" to AppConfig.subproductOrder,
            "app_version" to "1.1.7",
            "bundle_id" to "betmastermx.casino"
        )

        AppsFlyerLib.getInstance().init(AppConfig.appsFlyerDevKey, ConversionListener.instance, this)

        // For GDPR users consent is given for both data usage and ads personalization; otherwise
        // the non-GDPR consent form is used.
        if (AppConfig.isGdpr) {
            val consentData: AppsFlyerConsent = AppsFlyerConsent.forGDPRUser(true,true);
            AppsFlyerLib.getInstance().setConsentData(consentData);
        } else {
            val consentData: AppsFlyerConsent = AppsFlyerConsent.forNonGDPRUser();
            AppsFlyerLib.getInstance().setConsentData(consentData);
        }

        // The deep-link handler is subscribed before start() so that it is already registered when
        // the SDK begins.
        AppsFlyerLib.getInstance().subscribeForDeepLink(DeepLinkHandler)
        AppsFlyerLib.getInstance().setDebugLog(true)
        AppsFlyerLib.getInstance().start(this)

        val appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(this)
        // A null or empty UID leaves the URL and params unchanged.
        if (!appsFlyerUID.isNullOrEmpty()) {
            // Comparing with the stored ID stops the same appsflyer_uid parameter from being
            // appended twice when the value has not changed.
            if (AppsFlyerAffiliateID != appsFlyerUID) {
                AppsFlyerAffiliateID = appsFlyerUID

                AppConfig.extraData["appsflyer_uid"] = appsFlyerUID
                AppConfig.baseURL += "&appsflyer_uid=$AppsFlyerAffiliateID"
                AppConfig.additionalUrlParams += "&appsflyer_uid=$AppsFlyerAffiliateID"
            }
        }

        // Request the messaging registration token on the messaging executor
        val messaging = synchronized(FirebaseMessaging::class.java) {
            FirebaseMessaging.getInstance(FirebaseApp.getInstance())
        }
        // TokenRequest gets the completion source and runs on the messaging init executor, so
        // onCreate does not wait; PushTokenListener is called once the task completes or fails.
        val tokenSource = TaskCompletionSource<String>()
        messaging.initExecutor.execute(TokenRequest(messaging, tokenSource))
        tokenSource.task.addOnCompleteListener(PushTokenListener())

        // Record the end of Application.onCreate for the app start metrics
        val endUptime = SystemClock.uptimeMillis()
        val appStartMetrics = AppStartMetrics.getInstance()
        // The span is stopped only while it is running, so a span that never started or has
        // already stopped is left as it is.
        if (appStartMetrics.applicationOnCreateTimeSpan.isRunning()) {
            val appStartSpanEnd = appStartMetrics.applicationOnCreateTimeSpan
            appStartSpanEnd.description = AppDelegate::class.java.name + ".onCreate"
            appStartSpanEnd.stopUptimeMs = endUptime
        }
    }
}
