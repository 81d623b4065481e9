package app.web

import android.app.Activity
import android.net.Uri

// The camera capture of the file chooser: the activity, and the Uri the photo is written to
class ImageCapture(val activity: Activity) {
    var photoUri: Uri? = null
}
