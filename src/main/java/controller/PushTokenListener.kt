package controller

import android.util.Log
import app.web.ApiService
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

// Listener of the push token task: hands the token to the backend client
class PushTokenListener : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            ApiService.registerDevice(task.result)
        } else {
            Log.e("BMApiService", "Fetching the push token failed", task.exception)
        }
    }
}
