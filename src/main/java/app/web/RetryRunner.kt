/*
 * Calls callback up to maxAttempts times on the calling thread until it runs the passed done
 * function, sleeping between tries. It returns Unit whether or not any attempt succeeded; zero
 * attempts logs the failure at once.
 */
package app.web

import android.util.Log
import kotlin.math.min

class RetryRunner(
    val maxAttempts: Int,
    val callback: (() -> Unit) -> Unit,
    val name: String,
) : () -> Any? {

    override fun invoke(): Any? {
        var done = false
        var delay = 5000L
        for (i in 0 until maxAttempts) {
            // A done call made after callback returns is only seen here, after the sleep.
            if (done) return Unit
            try {
                // the callback reports success through the passed function
                callback { done = true }
                if (done) return Unit
            } catch (t: Exception) {
                Log.e("BMApiService", "$name: error in runUntilSuccess: $t, sleep $delay", t)
            }
            Log.e("BMApiService", "$name: done callback not called, retry call in $delay")
            Thread.sleep(delay)
            // The delays run 5, 10, 20, 40, 80 and 160 seconds, then stay at the 180-second cap.
            delay = min((delay * 2), 3 * 60 * 1000L)
        }
        Log.e("BMApiService", "$name: too many attempts in runUntilSuccess", Exception())
        return Unit
    }
}
