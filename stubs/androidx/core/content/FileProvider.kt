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

open class FileProvider : ContentProvider() {
    // the paths of an authority: its roots by name
    class PathStrategy(val authority: String, val roots: Map<String, File>)

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val roots = getPathStrategy(0, context!!, uri.authority!!).roots
        val root = roots[uri.pathSegments.first()] ?: throw FileNotFoundException("No root for $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (!belongsToRoot(file.path, root.path)) throw SecurityException("$file is outside $root")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Always null here, where the library gives a MIME type from the file's extension.
     */
    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null

    /**
     * Insert and update are ignored here and give null and 0, where the library throws
     * UnsupportedOperationException.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /**
     * Deletes nothing here, where the library deletes the file and returns 1 if that worked.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        // resourceId 0: the paths xml that the manifest's provider names
        @JvmStatic
        fun getPathStrategy(resourceId: Int, context: Context, authority: String): PathStrategy {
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
            return PathStrategy(authority, roots)
        }

        // whether path is root or inside it
        fun belongsToRoot(path: String, root: String) = path == root || path.startsWith(root.removeSuffix("/") + "/")
    }
}
