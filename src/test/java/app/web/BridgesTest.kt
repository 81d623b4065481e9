/*
 * Robolectric tests of the ways the app is entered from outside: browser links into
 * LaunchActivity, AppsFlyer deep-link results, and the JavaScript bridges for AppsFlyer events,
 * ajax answers and StoreReviewBridge. Each test drives the real classes and checks what they leave
 * behind, such as started intents, loaded URLs, permission requests, log lines, and values in
 * ApiService, AFApplication and AppConfig. Those holders are singletons, so their values carry
 * from one test to the next unless a test resets them, as the ajax test does for initResponse.
 */
package app.web

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkResult
import config.AppConfig
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ralmevio.LaunchActivity
import ralmevio.MainActivity

@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Starts LaunchActivity with the VIEW intent that a tapped browser link would send, and runs
     * the activity's whole setup.
     */
    private fun launch(link: String) = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    /**
     * Uses a substring match, so it is true when any line under the tag merely contains the text.
     */
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    @Test
    fun deepLinkOpensTheMainScreenOnTheLinkThenAsksForNotifications() {
        val launch = launch("https://localhost/games?id=7")
        // A permission request shows up as a started intent with no component, so it is skipped
        // and the first real activity intent is used.
        val opened = generateSequence { shadowOf(launch).nextStartedActivity }.first { it.component != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        // The link already has a query, so the extra params are joined with & rather than ?.
        assertEquals("https://localhost/games?id=7&" + AppConfig.additionalUrlParams, shadowOf(main.webView).lastLoadedUrl)
        // 1001 is the request code used for the notification permission, the same code that
        // WebScreenTest answers to create the default channel.
        assertEquals(1001, shadowOf(launch).lastRequestedPermission.requestCode)
        assertTrue(logged("[ConversionListener]", "af_status=Organic"))
    }

    @Test
    fun deepLinkValueOnTheServerHostIsOpenedOtherHostsAreNot() {
        // With the permission already granted, no request is made, and the default channel is
        // created anyway, as the check below shows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val launch = launch("https://other.example/x")
        val other = shadowOf(launch).nextStartedActivity
        assertEquals(MainActivity::class.java.name, other.component?.className)
        // A host other than the server's still opens MainActivity, but without a url extra.
        assertNull(other.getStringExtra("url"))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("default"))
        // Deep-link results are filtered by host as well: the server's host is forwarded as the
        // url extra, and any other host starts MainActivity without it.
        DeepLinkHandler.onDeepLinking(DeepLinkResult(DeepLink("https://localhost/promo"), null))
        assertEquals("https://localhost/promo", shadowOf(launch).nextStartedActivity.getStringExtra("url"))
        DeepLinkHandler.onDeepLinking(DeepLinkResult(DeepLink("https://other.example/promo"), null))
        assertNull(shadowOf(launch).nextStartedActivity.getStringExtra("url"))
        // A result that carries only an error is logged at error level with that error's text.
        DeepLinkHandler.onDeepLinking(DeepLinkResult(null, "TIMEOUT"))
        assertTrue(ShadowLog.getLogsForTag("[DeepLinkListener]").any { it.type == Log.ERROR && "TIMEOUT" in it.msg })
    }

    @Test
    fun appsFlyerMessageIsLoggedAsAnEventAndOneNotJsonAsAnError() {
        // A JSON message is logged as an Event line named by its event value, with its values in
        // braces, for example amount=5.
        AppsFlyerBridge(app).postMessage("""{"event":"deposit","amount":5}""")
        assertTrue(logged("AppsFlyer", "Event deposit {") && logged("AppsFlyer", "amount=5"))
        AppsFlyerBridge(app).postMessage("deposit")
        // Plain text is not JSON, so no second Event line appears and the error goes under the
        // bridge's own tag.
        assertEquals(1, ShadowLog.getLogsForTag("AppsFlyer").count { it.msg.startsWith("Event") })
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("[AppsflyerInterface]").last().type)
    }

    @Test
    fun ajaxResponsesSetTheTokenTheUserAndTheInitResponse() {
        val bridge = AjaxResponseBridge()
        ApiService.initResponse = null
        // A sign-in answer that arrives before any init response leaves initResponse null, because
        // there is nothing stored yet to update.
        bridge.postMessage("200", "https://localhost/signin", """{"id":"u0","api_auth_token":"t0"}""")
        assertNull(ApiService.initResponse)
        // An /api/init/ answer is stored whole, and its user's token and id become the API token
        // and the AppsFlyer customer user id.
        bridge.postMessage("200", "https://localhost/api/init/a", """{"user":{"id":"u1","api_auth_token":"t1"},"config":1}""")
        assertEquals("t1", ApiService.apiAuthToken)
        assertEquals("u1", AFApplication.customerUserId)
        // A later sign-in replaces the user inside the stored init response and keeps its other
        // keys, such as config.
        bridge.postMessage("200", "https://localhost/signin", """{"id":"u2","api_auth_token":"t2"}""")
        val stored = JSONObject(ApiService.initResponse!!)
        assertEquals(1, stored.getInt("config"))
        assertEquals("u2", stored.getJSONObject("user").getString("id"))
        assertEquals("t2", ApiService.apiAuthToken)
        assertEquals("u2", AFApplication.customerUserId)
        // A non-JSON init answer is logged together with its body instead of stopping the bridge.
        bridge.postMessage("200", "https://localhost/api/init/a", "<html>")
        assertTrue(logged("[AjaxRequestCompleted]", "<html>"))
    }

    @Test
    fun reviewRequestLaunchesTheFlowForTheActivity() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StoreReviewBridge(main).postMessage("{}")
        assertTrue(logged("ReviewManager", MainActivity::class.java.name))
    }
}
