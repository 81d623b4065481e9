// Stand-in for Sentry's app-start metrics: the span of the application's onCreate.
package io.sentry.android.core.performance

class AppStartMetrics {
    val applicationOnCreateTimeSpan = TimeSpan()

    class TimeSpan {
        // start and stop uptime, 0 while not set
        var startUptimeMs = 0L
        var stopUptimeMs = 0L
        var description: String? = null

        fun setStartedAt(uptimeMs: Long) {
            startUptimeMs = uptimeMs
        }

        // whether it has started and not stopped
        fun isRunning() = startUptimeMs != 0L && stopUptimeMs == 0L
    }

    companion object {
        fun getInstance(): AppStartMetrics = instance

        // Sentry's hook once the start is recorded: nothing to report to here
        fun onApplicationStartRecorded() {}
    }
}

private val instance = AppStartMetrics()
