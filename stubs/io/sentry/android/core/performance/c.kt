// Stand-in for Sentry's app-start metrics: the application's start span.
package io.sentry.android.core.performance

class c {
    val d = TimeSpan()

    class TimeSpan {
        // start and stop uptime, 0 while not set
        var i = 0L
        var r = 0L
        var d: String? = null

        fun d(uptime: Long) {
            i = uptime
        }

        // whether it has started and not stopped
        fun a() = i != 0L && r == 0L
    }

    companion object {
        fun c(): c = instance
    }
}

private val instance = c()
