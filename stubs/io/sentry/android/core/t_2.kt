// Stand-in for Sentry's Android logger: errors go to android.util.Log.
package io.sentry.android.core

import android.util.Log

object t_2 {
    fun c(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun d(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }

    // Sentry's hook at the start of the app-start measure: nothing to report to here
    fun l() {}
}
