/*
 * Turns the file chooser's activity result into the Uri array that the page's file input waits
 * for, then clears the shared callback so that the next chooser starts fresh.
 */
package app.web

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import config.AppConfig

// The file chooser's result: the picked images, or the camera's photo, go to the page's callback
class FileChooserResultCallback : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val data = result.data
        val clipData = data?.clipData
        // The order of cases matters. A cancel gives null. Several picks come from clipData and a
        // single pick from data. An OK with neither means the camera wrote its photo to photoUri.
        val uris: Array<Uri>? = when {
            result.resultCode != Activity.RESULT_OK -> null
            clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
            data?.data != null -> arrayOf(data.data!!)
            else -> AppConfig.imageCapture?.photoUri?.let { arrayOf(it) }
        }
        AppConfig.filePathCallback?.onReceiveValue(uris)
        AppConfig.filePathCallback = null
    }
}
