/*
 * Shows the launch layout, replaces any current activity with itself, and starts MainActivity when
 * its intent carries no data URI.
 */
package ralmevio

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import controller.AppDelegate
import ui.HostActivity

@SuppressLint("CustomSplashScreen")
class LaunchActivity : HostActivity() {

    // Lifecycle callbacks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launch)

        AppDelegate.currentActivity?.finish()
        AppDelegate.currentActivity = this

        // When a data URI is present, no activity is started here.
        if (intent?.data == null) {
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.data = intent.data
            startActivity(mainIntent)
        }
    }
}
