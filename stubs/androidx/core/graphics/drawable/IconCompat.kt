// Stand-in for androidx's IconCompat: an icon of a type, here a bitmap.
package androidx.core.graphics.drawable

import android.graphics.Bitmap

class IconCompat(val mType: Int) {
    var mObj1: Bitmap? = null

    companion object {
        const val TYPE_BITMAP = 1
    }
}
