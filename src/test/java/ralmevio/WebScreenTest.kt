/*
 * Robolectric tests of MainActivity's web screen. They cover the URL it loads, the bridges and the
 * injected script, how links are routed, pop-up windows, site permission requests, file uploads
 * with the camera, the notification channel, back handling, and keeping history when the activity
 * is recreated. Each test gets a fresh activity from the property initializers, and test doubles
 * replace WebView's PermissionRequest and WebResourceRequest so the clients can be called
 * directly. Pending permission requests and file callbacks are held between a request and its
 * result, so the order of these calls matters.
 */
package ralmevio

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.web.AjaxResponseBridge
import app.web.AppsFlyerBridge
import app.web.StoreReviewBridge
import config.AppConfig
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup runs create, start and resume, so webView exists once the fields are set. JUnit builds
     * a new test object, and with it a new activity, for each test.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val main = controller.get()
    private val webView = main.webView!!

    /**
     * Records the answer instead of reaching a real WebView; answer stays null while the request
     * is pending.
     */
    private class Request(private val origin: String, private val resources: Array<String>) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = resources
        override fun grant(resources: Array<String>?) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    /**
     * Behaves like a tapped link: a main-frame GET with a user gesture.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun mainScreenLoadsTheIntentUrlWithParamsAndRegistersTheBridges() {
        val url = "https://localhost/page?id=1"
        val opened = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("url", url)).setup().get()
        val shadow = shadowOf(opened.webView)
        // The intent URL already has a query, so the extra params follow an &.
        assertEquals(url + "&" + AppConfig.additionalUrlParams, shadow.lastLoadedUrl)
        // The bridges are registered under the names the page calls: appsflyer,
        // SKStoreReviewController and AjaxRequestCompleted.
        assertTrue(shadow.getJavascriptInterface("appsflyer") is AppsFlyerBridge)
        assertTrue(shadow.getJavascriptInterface("SKStoreReviewController") is StoreReviewBridge)
        assertTrue(shadow.getJavascriptInterface("AjaxRequestCompleted") is AjaxResponseBridge)
    }

    @Test
    fun pageStartEvaluatesTheBridgeScript() {
        // Every page start evaluates a script whose text includes the messageHandlers lookup and a
        // call to AjaxRequestCompleted.postMessage.
        shadowOf(webView).webViewClient.onPageStarted(webView, AppConfig.baseURL, null)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue("window.webkit.messageHandlers[item]" in script && "AjaxRequestCompleted.postMessage" in script)
    }

    @Test
    fun webLinksStayAndOtherSchemesGoToAChooser() {
        val client = shadowOf(webView).webViewClient
        // Returning false keeps http(s) loads inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, link("https://localhost/next")))
        // Other schemes are handed to the system through a chooser that wraps an intent whose data
        // is the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, link("tel:123")))
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("tel:123", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
        // With checkActivities(true), startActivity throws when nothing resolves the intent. The
        // link is still reported as handled, and the failure is logged under [ERROR].
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, link("tel:123")))
        assertTrue(ShadowLog.getLogsForTag("[ERROR]").isNotEmpty())
    }

    @Test
    fun popUpWindowGetsANewWebView() {
        // onCreateWindow gets a message carrying a WebViewTransport. Returning true and filling
        // the transport's webView gives the pop-up a view of its own.
        val transport = webView.WebViewTransport()
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        assertNotNull(transport.webView)
    }

    @Test
    fun sitePermissionsAreDeniedToOtherOriginsAndAudioAsksForTheMicrophone() {
        val chrome = shadowOf(webView).webChromeClient
        // An origin other than the server's host is denied outright, even for video.
        val other = Request("https://other.example", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(other)
        assertEquals("denied", other.answer)
        // Video from the app's own origin is granted at once, with no Android permission prompt.
        val video = Request("https://localhost", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(video)
        assertEquals("granted", video.answer)
        for ((answer, result) in listOf("granted" to PERMISSION_GRANTED, "denied" to PERMISSION_DENIED)) {
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get() // one request at a time
            val audio = Request("https://localhost", arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            // Audio needs RECORD_AUDIO, so the web request stays pending until the permission
            // result with request code 1 arrives.
            shadowOf(screen.webView).webChromeClient.onPermissionRequest(audio)
            assertNull(audio.answer)
            val asked = shadowOf(screen).lastRequestedPermission
            assertEquals(1, asked.requestCode)
            assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions.single())
            // The result goes on to the pending web request: a grant grants it and a denial denies
            // it.
            screen.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(result))
            assertEquals(answer, audio.answer)
        }
    }

    @Test
    fun fileUploadHandsThePickedOrTakenImageToThePage() {
        val chrome = shadowOf(webView).webChromeClient
        // An image-only chooser with capture enabled, so the screen offers a pick intent plus a
        // camera capture.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = true
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val answers = ArrayList<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        // Granting CAMERA and registering an ACTION_IMAGE_CAPTURE activity gives the capture
        // intent something to resolve to.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        // One full round: open the chooser, grant the camera request (code 100), then return
        // resultCode and data to the launched chooser.
        fun choose(resultCode: Int, data: Intent?): Intent {
            chrome.onShowFileChooser(webView, callback, params)
            assertEquals(100, shadowOf(main).lastRequestedPermission.requestCode)
            main.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PERMISSION_GRANTED))
            val chooser = shadowOf(main).nextStartedActivityForResult.intent
            shadowOf(main).receiveResult(chooser, resultCode, data)
            return chooser
        }

        // An OK with no data means a photo was taken, so the answer is the capture's output Uri.
        val chooser = choose(Activity.RESULT_OK, null)
        assertEquals(Intent.ACTION_PICK, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The output Uri comes from the app's FileProvider and can be opened for writing, so the
        // camera has a file to fill.
        assertEquals("ralmevio.app.fileprovider", photo.authority)
        assertNotNull(app.contentResolver.openFileDescriptor(photo, "w"))
        assertEquals(listOf(photo), answers.single())

        val picked = Uri.parse("content://media/external/images/1")
        // Picked data wins over the photo, a cancel answers null, and answers keeps each round in
        // order.
        choose(Activity.RESULT_OK, Intent().setData(picked))
        choose(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(photo), listOf(picked), null), answers)

        chrome.onShowFileChooser(webView, callback, params)
        // Opening a second chooser while one is still waiting answers the older callback with
        // null, so answers grows to 4.
        chrome.onShowFileChooser(webView, callback, params)
        assertEquals(null, answers.last())
        assertEquals(4, answers.size)
    }

    @Test
    fun grantedNotificationPermissionCreatesTheDefaultChannel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Request code 1001 is the notification permission, and a grant creates the channel with
        // id default.
        main.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PERMISSION_GRANTED))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("default"))
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        // With history, back steps back in the WebView and the activity stays. Without history,
        // the callback steps aside and the activity's own back finishes it.
        shadowOf(webView).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(main.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun rotationKeepsTheWebViewHistory() {
        // The entry pushed into the shadow's history is still the current item in the recreated
        // activity's WebView, so history survives recreation.
        shadowOf(webView).pushEntryToHistory("https://localhost/page")
        controller.recreate()
        assertEquals("https://localhost/page", controller.get().webView!!.copyBackForwardList().currentItem?.url)
    }
}
