package A0

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.sentry.android.core.t_2

// Listener of the push token task (kind 16): hands the token to the backend client
class h_2(val kind: Int, val owner: Any) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            io.sentry.config.a_2.L(task.result)
        } else {
            t_2.d("BMApiService", "Fetching the push token failed", task.exception)
        }
    }
}
