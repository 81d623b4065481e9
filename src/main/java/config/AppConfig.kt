package config

import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import androidx.activity.result.ActivityResultLauncher
import app.web.ImageCapture

// The app's settings, read at start by AppDelegate, and the state the web screen shares with its callbacks
object AppConfig {
    var useServerURL = false
    var src = ""
    var subproductOrder = ""
    var isGdpr = false
    var serverURL = ""
    var proxyURL = ""
    var additionalUrlParams = ""
    var baseURL = ""
    var appsFlyerDevKey = ""
    var extraData: MutableMap<String, String> = linkedMapOf()

    var permissionRequest: PermissionRequest? = null
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var imageCapture: ImageCapture? = null
    var intentLauncher: ActivityResultLauncher<Intent?>? = null
}
