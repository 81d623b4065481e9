// Stand-in for androidx's FileProvider: content Uris for the files under the roots that the
// manifest's paths xml names (external-files-path only, the one kind this app uses).
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.xmlpull.v1.XmlPullParser
import y.h_2

open class FileProvider : ContentProvider() {
    // the paths of an authority: a the authority, b the roots by name
    class Paths(val a: String, val b: Map<String, File>)

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val roots = c(0, context!!, uri.authority!!).b
        val root = roots[uri.pathSegments.first()] ?: throw FileNotFoundException("No root for $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (!h_2.a(file.path, root.path)) throw SecurityException("$file is outside $root")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun c(kind: Int, context: Context, authority: String): Paths {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
            val roots = HashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "external-files-path") {
                    val path = parser.getAttributeValue(null, "path") ?: ""
                    roots[parser.getAttributeValue(null, "name")] = File(context.getExternalFilesDir(null), path).canonicalFile
                }
            }
            return Paths(authority, roots)
        }
    }
}
