// Stand-in for androidx's SdkExtensions helper.
package J

import android.os.Build
import android.os.ext.SdkExtensions

object e_2 {
    // the device's extension version for Android R
    fun n() = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R)
}
