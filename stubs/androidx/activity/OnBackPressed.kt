// Stand-in for androidx's back dispatcher: the newest enabled callback takes the back press.
package androidx.activity

import android.app.Activity

abstract class OnBackPressedCallback(var isEnabled: Boolean) {
    abstract fun handleOnBackPressed()
}

class OnBackPressedDispatcher {
    private val callbacks = ArrayList<OnBackPressedCallback>()

    fun addCallback(owner: Activity, callback: OnBackPressedCallback) {
        callbacks += callback
    }

    // whether a callback took the back press
    fun onBackPressed(): Boolean {
        val callback = callbacks.lastOrNull { it.isEnabled } ?: return false
        callback.handleOnBackPressed()
        return true
    }
}
