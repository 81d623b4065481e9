// Stand-in for androidx's IconCompat: an icon of a type, here a bitmap.
package androidx.core.graphics.drawable

import android.graphics.Bitmap

class IconCompat(val type: Int) {
    var b: Bitmap? = null
}
