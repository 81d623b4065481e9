/*
 * Checks what application start leaves behind: the URL settings, with the AppsFlyer uid appended,
 * the consent logged to AppsFlyer, and a Sentry app-start span around AppDelegate.onCreate. It
 * also checks that a plain launch ends on MainActivity showing the base URL.
 */
package ralmevio

import com.appsflyer.AppsFlyerLib
import config.AppConfig
import io.sentry.android.core.performance.AppStartMetrics
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartReadsSettingsAddsTheAppsFlyerIdAndRecordsTheStartSpan() {
        val uid = AppsFlyerLib.getInstance().getAppsFlyerUID(RuntimeEnvironment.getApplication())
        // The params come in this fixed order, with src first and appsflyer_uid last. baseURL is
        // the server URL followed by ? and these params.
        val params = "src=android&bmt_os=android&hide_app_info=true&subproduct_order=casino&appsflyer_uid=$uid"
        assertEquals("https://localhost?$params", AppConfig.baseURL)
        assertEquals(params, AppConfig.additionalUrlParams)
        assertEquals(uid, AppConfig.extraData["appsflyer_uid"])
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").any { it.msg == "Consent: AppsFlyerConsent(GDPR=false)" })
        val span = AppStartMetrics.getInstance().applicationOnCreateTimeSpan
        assertTrue(span.startUptimeMs > 0 && span.stopUptimeMs >= span.startUptimeMs)
        assertEquals("controller.AppDelegate.onCreate", span.description)
    }

    @Test
    fun launchWithoutLinkOpensTheMainScreenOnTheBaseUrl() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Without a link there is no url extra, so MainActivity loads baseURL unchanged.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        assertEquals(AppConfig.baseURL, shadowOf(main.webView).lastLoadedUrl)
    }
}
