package start

import android.content.Intent
import android.net.Uri
import backend.Backend
import config.AppConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ralmevio.MainActivity

// The host's part of a start (README): the app from its launcher intent, or from a VIEW intent for -Dlink
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        AppConfig.serverURL = Backend().url
        val link = System.getProperty("link")
        var intent: Intent? = if (link.isNullOrEmpty()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        }
        var activity: android.app.Activity? = null
        while (intent != null) {
            val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(name) as Class<android.app.Activity>, intent).setup().get()
            // the next activity it starts; a permission request (no component) is left unanswered
            intent = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component != null }
        }
        println("activity: ${activity!!.javaClass.name}")
        println("url: ${(activity as? MainActivity)?.webView?.let { shadowOf(it).lastLoadedUrl }}")
    }
}
