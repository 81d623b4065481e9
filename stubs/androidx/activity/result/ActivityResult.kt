// Stand-in for androidx.activity.result: a registry that starts a contract's intent for a result
// and hands the parsed result to the callback registered for it.
package androidx.activity.result

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class ActivityResult(val resultCode: Int, val data: Intent?)

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

fun interface ActivityResultLauncher<I> {
    fun launch(input: I)
}

class ActivityResultRegistry {
    private val results = HashMap<Int, (Int, Intent?) -> Unit>()

    fun <I, O> register(
        key: String,
        owner: Activity,
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        // The request code here is the key's hash cut to 16 bits, unlike androidx, which picks a
        // random code of at least 0x10000.
        val requestCode = key.hashCode() and 0xffff
        results[requestCode] = { resultCode, data -> callback.onActivityResult(contract.parseResult(resultCode, data)) }
        return ActivityResultLauncher { input -> owner.startActivityForResult(contract.createIntent(owner, input), requestCode) }
    }

    fun dispatch(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val result = results[requestCode] ?: return false
        result(resultCode, data)
        return true
    }
}
