/*
 * Handles page requests for new windows, media permissions and file picking. Pending callbacks are
 * kept in AppConfig so that MainActivity's permission results can finish them. Requests from any
 * origin other than the server host are denied. From the server host, audio capture waits for the
 * RECORD_AUDIO runtime permission and other resources are granted at once. A file chooser request
 * stores its callback and then asks for the camera permission.
 */
package app.web

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ralmevio.MainActivity
import config.AppConfig
import java.net.URL

class MainWebChromeClient(val activity: MainActivity) : WebChromeClient() {
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // The popup gets a bare WebView with no clients set and no layout attachment here.
        val newView = WebView(view.context)
        val newWebViewTransport = resultMsg.obj as WebView.WebViewTransport

        newWebViewTransport.webView = newView
        resultMsg.sendToTarget()

        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // The host is compared case-insensitively with the configured server host; a null origin
        // or an unparsable server URL counts as no match.
        if (!isServerOrigin(request.origin)) {
            request.deny()
            return
        }

        // Stored before checking, so the result handler for request code 1 can grant it after the
        // user answers.
        AppConfig.permissionRequest = request;

        if (request.resources != null && request.resources.contains("android.webkit.resource.AUDIO_CAPTURE")) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    1
                )
            } else {
                AppConfig.permissionRequest?.let { it.grant(it.resources) }
                // Cleared after granting, so a later permission result doesn't grant it a second
                // time.
                AppConfig.permissionRequest = null
            }
        } else {
            request.grant(request.resources)
        }
    }

    override fun onShowFileChooser(
        view: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        if (AppConfig.filePathCallback != null) {
            // A pending chooser is answered with null (cancelled) before being replaced, because
            // WebView expects every callback to be answered.
            AppConfig.filePathCallback?.onReceiveValue(null)
        }
        AppConfig.filePathCallback = filePathCallback
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CAMERA),
            100
        )
        // Returning true tells WebView that filePathCallback will be answered later.
        return true
    }

    private fun isServerOrigin(origin: Uri?): Boolean {
        val host = origin?.host ?: return false
        return try {
            host.equals(URL(AppConfig.serverURL).host, ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

}
