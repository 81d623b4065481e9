// Stand-in for androidx's ComponentActivity: the activity-result registry and the back dispatcher
// on top of android.app.Activity.
package ui

import android.app.Activity
import android.content.Intent
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.result.ActivityResultRegistry
import java.util.concurrent.atomic.AtomicInteger

open class HostActivity : Activity() {
    // the counter of request keys
    val nextLocalRequestCode = AtomicInteger()

    val activityResultRegistry = ActivityResultRegistry()

    val onBackPressedDispatcher = OnBackPressedDispatcher()

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!activityResultRegistry.dispatch(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!onBackPressedDispatcher.onBackPressed()) {
            super.onBackPressed()
        }
    }
}
