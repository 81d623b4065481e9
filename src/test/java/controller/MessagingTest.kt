/*
 * Robolectric tests of push messaging against a local Backend. They cover registering the token,
 * showing a push as a notification, reporting the delivered and opened events for a message id,
 * and the retry loop around backend calls. One Backend instance lives in the companion for the
 * whole class, and every test points AppConfig.serverURL at it first. Backend calls run on other
 * threads, so tests poll the devices and events the backend recorded through await rather than
 * reading them right after the call.
 */
package controller

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import app.web.ApiService
import app.web.MessagingLambda
import app.web.RetryRunner
import backend.Backend
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import config.AppConfig
import java.io.File
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ralmevio.MainActivity

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read reflects every notification posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun pointAtBackend() {
        AppConfig.serverURL = backend.url
    }

    /**
     * Polls up to 100 times, 50 ms apart, which is about five seconds. It returns the first
     * non-null value; the return inside repeat leaves await itself.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(100) { value()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    private fun receive(vararg data: Pair<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT")
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        // Delivers the intent to FirebaseController as an incoming message whose data extras are
        // the given pairs. startCommand runs onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(FirebaseController::class.java, intent).create().startCommand(0, 1)
    }

    // the token that the app's start handed on, once the messaging executor has run its request
    private fun startToken(): String? {
        val messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance())
        // Waiting on an empty task queued behind the earlier work shows that the earlier work has
        // run.
        FutureTask {}.also { messaging.initExecutor.execute(it) }.get()
        return ApiService.pushToken
    }

    @Test
    fun appStartHandsTheMessagingTokenToTheBackendClient() {
        // The backend client must hold exactly the token that FirebaseMessaging reports.
        assertEquals(FirebaseMessaging.getInstance(FirebaseApp.getInstance()).token, startToken())
    }

    @Test
    fun newTokenRegistersTheDevice() {
        startToken() // first: the latest token is the one registered
        Robolectric.buildService(FirebaseController::class.java).create().get().onNewToken("token-1")
        // Registration runs on a RetryRunner thread, so the test polls until a device with this
        // token appears.
        val device = await { backend.devices.firstOrNull { it.getString("token") == "token-1" } }
        assertEquals("ANDROID", device.getString("device_type"))
        // Only the ending of app_version is checked; whatever comes before version_name is left
        // open.
        assertTrue(device.getString("app_version").endsWith("version_name=1.1.7"))
        // The device's extra_data must carry the same AppsFlyer uid that app start put into
        // AppConfig.extraData.
        assertEquals(AppConfig.extraData["appsflyer_uid"], device.getJSONObject("extra_data").getString("appsflyer_uid"))
    }

    @Test
    fun pushMessageShowsANotificationThatOpensTheMainScreenAndIsMarkedDelivered() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val image = File(app.cacheDir, "image.png")
        // A real 8x8 PNG in the cache dir, passed as a file URI, lets ImageLoader decode an image
        // without any network.
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        receive("title" to "Hi", "body" to "News", "message_id" to "m1", "action_url" to "https://localhost/news", "image" to image.toURI().toString())
        val notification = notifications.single()
        assertEquals("default", notification.channelId)
        assertEquals("Hi", notification.extras.getString("android.title"))
        // android.picture is set only by a big-picture style, so its presence shows that the image
        // was loaded and attached.
        assertTrue(notification.extras.containsKey("android.picture"))
        // The content intent carries the action URL and the message id, which MainActivity later
        // reports as opened.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
        assertEquals("https://localhost/news", opens.getStringExtra("url"))
        assertEquals("m1", opens.getStringExtra("messageId"))
        assertTrue(await { backend.events["m1"] }.getBoolean("delivered"))
    }

    @Test
    fun pushMessageWithoutPermissionOrIdSendsNothing() {
        // Without POST_NOTIFICATIONS nothing is posted, and, as checked below, m2 is never
        // reported.
        receive("title" to "Hi", "message_id" to "m2")
        assertTrue(notifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // google.message_id is not message_id, so the notification is shown but no event is sent,
        // not even one keyed by the text null.
        receive("google.message_id" to "g1", "title" to "No id")
        assertEquals(1, notifications.size)
        // There is no event to wait for here, so a fixed half second gives any stray event time to
        // arrive.
        Thread.sleep(500)
        assertNull(backend.events["m2"])
        assertNull(backend.events["null"])
    }

    @Test
    fun openedNotificationMarksTheMessageDeliveredAndOpened() {
        // Opening MainActivity with a messageId extra, as the content intent does, reports the
        // message both delivered and opened.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("messageId", "m3")).setup()
        val events = await { backend.events["m3"] }
        assertTrue(events.getBoolean("delivered") && events.getBoolean("opened"))
    }

    @Test
    fun retryCallsAgainAfterItsDelayUntilDone() {
        // The first call goes to a failing address, so the runner logs a retry and waits its
        // delay.
        AppConfig.serverURL = backend.url + "/down"
        val retryLog = "markNotificationShown: done callback not called, retry call in 5000"
        // This side thread restores the working URL once the first retry is logged, so the second
        // attempt succeeds.
        thread {
            await { ShadowLog.getLogsForTag("BMApiService").firstOrNull { it.msg == retryLog } }
            AppConfig.serverURL = backend.url
        }
        // Runs on the test thread; the next check reads the event right away, without await.
        RetryRunner(10, MessagingLambda(0, "m4"), "markNotificationShown")()
        assertTrue(backend.events["m4"]!!.getBoolean("delivered"))
        // Exactly one retry line shows that the runner stopped once the call went through.
        assertEquals(1, ShadowLog.getLogsForTag("BMApiService").count { it.msg == retryLog })
    }

    companion object {
        /**
         * Shared by every test, so devices and events from earlier tests stay recorded. That is
         * why each test uses its own message id.
         */
        val backend = Backend()
    }
}
