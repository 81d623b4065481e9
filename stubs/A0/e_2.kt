// Stand-in for Firebase Messaging's token request (kind 6): puts the device's token into the source.
package A0

import com.google.firebase.messaging.FirebaseMessaging
import i1.j_2

class e_2(val messaging: FirebaseMessaging, val kind: Int, val source: j_2) : Runnable {
    override fun run() {
        source.a.complete(messaging.token)
    }
}
