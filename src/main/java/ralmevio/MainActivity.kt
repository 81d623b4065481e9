/*
 * Hosts the app's WebView. It configures the view, exposes three JavaScript bridges, and loads
 * either a notification's action URL with the shared query params appended or AppConfig.baseURL.
 * It reports that a notification was opened, stores ImageCapture and the result launcher in
 * AppConfig for other classes, and attaches the chrome client, the view client and the back
 * handler. onRequestPermissionsResult finishes requests begun elsewhere: code 1 answers a pending
 * WebView PermissionRequest, code 100 opens a gallery or camera chooser, and code 1001 creates the
 * notification channel. WebView history is saved and restored with the activity state.
 */
package ralmevio

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ext.SdkExtensions
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.web.AjaxResponseBridge
import app.web.AppsFlyerBridge
import app.web.FileChooserResultCallback
import app.web.ImageCapture
import app.web.MainWebChromeClient
import app.web.MainWebViewClient
import app.web.MessagingLambda
import app.web.RetryRunner
import app.web.StoreReviewBridge
import app.web.WebViewBackCallback
import config.AppConfig
import controller.AppDelegate
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import ui.HostActivity

class MainActivity : HostActivity() {
    // Fields

    val logTag: String = "[MainActivity]"
    /**
     * Assigned only at the end of onCreate, so the state callbacks use safe calls.
     */
    var webView: WebView? = null

    // Lifecycle callbacks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        AppDelegate.currentActivity?.finish()
        AppDelegate.currentActivity = this

        val webView: WebView = findViewById(R.id.webView)
        val webSettings = webView.settings

        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.bet360_primary_color))
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webSettings.blockNetworkImage = false
        webSettings.loadsImagesAutomatically = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccess = true
        webSettings.setSupportZoom(false)
        // With multiple windows on, requests to open a new window go to MainWebChromeClient
        // instead of loading in this view.
        webSettings.setSupportMultipleWindows(true)
        webSettings.setGeolocationEnabled(true)
        webSettings.setMediaPlaybackRequiresUserGesture(false)
        webSettings.safeBrowsingEnabled = true
        webView.fitsSystemWindows = true
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // The second argument is the name of the global object that page scripts use to call each
        // bridge.
        webView.addJavascriptInterface(AppsFlyerBridge(context = this), "appsflyer")
        webView.addJavascriptInterface(
            StoreReviewBridge(activity = this),
            "SKStoreReviewController",
        )
        webView.addJavascriptInterface(AjaxResponseBridge(), "AjaxRequestCompleted")

        // Set by FirebaseController from the notification's action_url.
        var url: String? = intent.getStringExtra("url")
        if (url != null) {
            // For example, a URL that already has "?a=1" gets "&src=..." appended, while a URL
            // with no query gets "?src=...".
            var separator = "?"
            if (url.contains("?")) {
                separator = "&"
            }
            url += separator + AppConfig.additionalUrlParams
        }

        val messageId = intent.getStringExtra("messageId")
        if (messageId != null && messageId.isNotEmpty()) {
            // Reports the open on a background thread with up to the runner's retries, only for a
            // non-empty ID.
            with(RetryRunner(10, MessagingLambda(1, messageId), "markNotificationOpened")) {
                thread { invoke() }
            }
        }

        // A missing or empty notification URL falls back to the configured base URL.
        if (url == null || url.isEmpty()) {
            webView.loadUrl(AppConfig.baseURL)
        } else {
            webView.loadUrl(url)
        }

        // Stored globally so the code 100 permission result can reach this activity and record
        // photoUri on it.
        AppConfig.imageCapture = ImageCapture(this)

        // Register the activity result launcher with the activity's result registry
        val requestKey = "activity_rq#" + nextLocalRequestCode.getAndIncrement()
        // The counter gives each registration its own key. Registering with this activity as
        // lifecycle owner must happen before the activity reaches STARTED, which is why it is done
        // in onCreate.
        AppConfig.intentLauncher = activityResultRegistry.register(requestKey, this, ActivityResultContracts.StartActivityForResult(), FileChooserResultCallback())

        webView.webChromeClient = MainWebChromeClient(activity = this)
        webView.webViewClient = MainWebViewClient(activity = this)

        this.webView = webView
        this.onBackPressedDispatcher.addCallback(this, WebViewBackCallback(this))
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 1) {
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // An empty grantResults, as from a cancelled request, counts as a denial. The
                // request is cleared afterwards so it is not answered twice.
                AppConfig.permissionRequest?.grant(AppConfig.permissionRequest?.resources)
            } else {
                AppConfig.permissionRequest?.deny()
            }
            AppConfig.permissionRequest = null
        } else if (requestCode == 100) {
            val imageCapture = AppConfig.imageCapture

            AppConfig.intentLauncher?.launch(if (imageCapture != null) {
                val context: Context = imageCapture.activity
                // The camera option is offered only if CAMERA permission is already granted;
                // otherwise the chooser shows the gallery alone.
                val takePictureIntent: Intent? = if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // If no camera app resolves or the file cannot be created, the intent is still
                    // offered, but without EXTRA_OUTPUT.
                    if (intent.resolveActivity(context.packageManager) != null) {
                        var photoFile: File? = null
                        try {
                            val timeStamp = System.currentTimeMillis()
                            val imageFileName = "JPEG_${timeStamp}_"
                            val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                            // createTempFile puts random characters between the prefix and ".jpg";
                            // a null storageDir means the default temp directory.
                            photoFile = File.createTempFile(imageFileName, ".jpg", storageDir)
                        } catch (ex: Exception) {
                            Log.e("ImageUtils", "Error creating image file", ex)
                        }

                        photoFile?.let {
                            // The steps below turn the file into a content URI under the authority
                            // "<package>.fileprovider", using the roots configured for that
                            // provider.
                            val pathStrategy = FileProvider.getPathStrategy(0, context, "${context.packageName}.fileprovider")
                            val canonicalPath = try {
                                it.canonicalPath
                            } catch (ex: IOException) {
                                throw IllegalArgumentException("Failed to resolve canonical path for $it")
                            }

                            // Pick the most specific configured root that contains the file
                            var mostSpecific: Map.Entry<String, File>? = null
                            for (root in pathStrategy.roots.entries) {
                                val rootPath = root.value.path
                                // For example, roots ".../files" and ".../files/Pictures" both
                                // contain ".../files/Pictures/x.jpg"; the longer path wins.
                                if (FileProvider.belongsToRoot(canonicalPath, rootPath) &&
                                    (mostSpecific == null || rootPath.length > mostSpecific.value.path.length)
                                ) {
                                    mostSpecific = root
                                }
                            }
                            if (mostSpecific == null) {
                                throw IllegalArgumentException("Failed to find configured root that contains $canonicalPath")
                            }

                            val rootPath = mostSpecific.value.path
                            // For root "/a/b" and file "/a/b/c.jpg", substring(5) yields "c.jpg";
                            // a root ending in "/" already covers the separator, so one character
                            // fewer is skipped.
                            val relativePath = if (rootPath.endsWith("/")) {
                                canonicalPath.substring(rootPath.length)
                            } else {
                                canonicalPath.substring(rootPath.length + 1)
                            }
                            // The root key is encoded whole, while "/" is kept in the relative
                            // path so that subfolders stay separate path segments.
                            val encodedPath = Uri.encode(mostSpecific.key) + "/" + Uri.encode(relativePath, "/")
                            val photoURI: Uri = Uri.Builder().scheme("content").authority(pathStrategy.authority)
                                .encodedPath(encodedPath).build()
                            // photoUri is kept so the result callback can find where the camera
                            // wrote the photo.
                            imageCapture.photoUri = photoURI
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCapture.photoUri)
                        }
                    }
                    intent
                } else {
                    null
                }

                val gallery =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2) {
                        Intent(MediaStore.ACTION_PICK_IMAGES)
                    } else {
                        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    }

                // The gallery is the chooser's main target, and the camera intent, when present,
                // is added as an extra option.
                Intent(Intent.ACTION_CHOOSER).apply {
                    putExtra(Intent.EXTRA_INTENT, gallery)
                    if (takePictureIntent != null) {
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePictureIntent))
                    }
                }
            } else {
                null
            })

        } else if (requestCode == 1001) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val sdkVersion = Build.VERSION.SDK_INT
                // If notification permission is still missing on Android 13 or later, it is
                // requested again with the same code, so granting it returns here and creates the
                // channel.
                if (sdkVersion >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
                    }
                } else {
                    // The "default" ID matches the channel that FirebaseController posts to.
                    val channel = NotificationChannel("default", "default", NotificationManager.IMPORTANCE_HIGH)
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(channel)
                }
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores the WebView's back/forward history saved in onSaveInstanceState.
        webView?.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.saveState(outState)
    }
}
