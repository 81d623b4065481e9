/*
 * When page script posts any message, requests a Play review flow and, if that request succeeds,
 * launches the in-app review over the given activity.
 */
package app.web

import android.webkit.JavascriptInterface
import com.google.android.play.core.review.ReviewManagerFactory
import ui.HostActivity
import android.util.Log

class StoreReviewBridge(val activity: HostActivity) {
    @JavascriptInterface
    @Suppress("UNUSED_PARAMETER")
    fun postMessage(message: String) {
        try {
            val manager = ReviewManagerFactory.create(activity.applicationContext ?: activity)
            val flow = manager.requestReviewFlow()

            // A failed request task is dropped without logging.
            flow.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    manager.launchReviewFlow(activity, task.result)
                }
            }
        } catch (e: Exception) {
            Log.e("[SKStoreReviewController]", "Error review system start: $e");
        }
    }
}
