package A0

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

// Listener of the push token task (kind 16): hands the token to the backend client
class h_2(val kind: Int, val owner: Any) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            io.sentry.config.a_2.L(task.result)
        } else {
            Log.e("BMApiService", "Fetching the push token failed", task.exception)
        }
    }
}
