package io.sentry.internal.debugmeta

import android.app.Activity
import android.net.Uri

// The camera capture of the file chooser: the activity, and the Uri the photo is written to
class c(val e: Activity) {
    var i: Uri? = null
}
