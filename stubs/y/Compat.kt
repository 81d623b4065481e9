// Stand-ins for androidx helpers: files and colours, handing on to the framework.
package y

import android.content.Context

object h_2 {
    // whether path is root or inside it
    fun a(path: String, root: String) = path == root || path.startsWith(root.removeSuffix("/") + "/")
}

object b_2 {
    fun a(context: Context, colorId: Int) = context.getColor(colorId)
}
