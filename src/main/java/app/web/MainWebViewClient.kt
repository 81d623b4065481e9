/*
 * On every page start, injects script that gives pages webkit-style message handlers and reports
 * every completed XMLHttpRequest to the native AjaxRequestCompleted object. Links with schemes
 * other than http are handed to other apps.
 */
package app.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ralmevio.MainActivity
import android.util.Log

class MainWebViewClient(val activity: MainActivity) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Each listed name maps window.webkit.messageHandlers[name].postMessage to
        // window[name].postMessage; for example, "appsflyer" calls window.appsflyer.postMessage.
        // The _isAjaxPatched flag stops open from being wrapped twice when this runs again in the
        // same window.
        val javaScript = """
            (function() {
                var messageHandlersList = [
                    "SKStoreReviewController",
                    "appsflyer"
                ];
                
                window.webkit = window.webkit || {};
                window.webkit.messageHandlers = window.webkit.messageHandlers || {};
                messageHandlersList.forEach(function(item) {
                    window.webkit.messageHandlers[item] = {
                        postMessage: function(message) {
                            window[item].postMessage(message);
                        }
                    };
                });
                
                if(!window._isAjaxPatched) {
                    var open = XMLHttpRequest.prototype.open;
                    XMLHttpRequest.prototype.open = function() {
                        this.addEventListener("load", function() {
                            AjaxRequestCompleted.postMessage(this.status, this.responseURL, this.response);
                        });
                        open.apply(this, arguments);
                    }
                    window._isAjaxPatched = true;
                }
            })();
        """.trimIndent()
        // The result callback is null because nothing is read back from the script.
        view.evaluateJavascript(javaScript, null)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // "https" also starts with "http", so both stay in the WebView; returning false lets it
        // load them.
        if (request.url.toString().startsWith("http")) {
            return false
        } else {
            // Schemes such as tel: go to a system chooser. Returning true keeps the WebView from
            // loading them even when no app can open them.
            val intent = Intent.createChooser(Intent(Intent.ACTION_VIEW, request.url), null)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.e("[ERROR]", e.toString())
            }
            return true
        }
    }
}
