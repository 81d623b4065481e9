package app.web

import androidx.activity.OnBackPressedCallback
import ralmevio.MainActivity

// Back on the web screen: back in the WebView's history, else the activity's own back
class WebViewBackCallback(val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val webView = activity.webView
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            isEnabled = false
            activity.onBackPressed()
            isEnabled = true
        }
    }
}
