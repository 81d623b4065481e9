// Stand-in for androidx's ContextCompat: hands on to the framework.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    @JvmStatic
    fun getColor(context: Context, colorId: Int): Int = context.getColor(colorId)
}
