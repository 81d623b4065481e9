// Stand-in for Firebase Cloud Messaging, whose push server can't be had here: the messaging
// service that Android starts with a message's intent, the received message, the token's maker
// and its request.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.extras?.let { onMessageReceived(RemoteMessage(it)) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

// a received message
class RemoteMessage(@JvmField val bundle: Bundle) {
    // its data, without the push service's own keys
    val data: Map<String, String?>
        get() = bundle.keySet().filterNot { it.startsWith("google.") || it.startsWith("gcm.") }.associateWith { bundle.getString(it) }
}

class FirebaseMessaging private constructor() {
    @JvmField
    val initExecutor: Executor = Executors.newSingleThreadExecutor()

    // the device's registration token, made once
    val token: String by lazy { UUID.randomUUID().toString() }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(app: FirebaseApp) = instance
    }
}

// the token request on the messaging executor: puts the device's token into the source
class TokenRequest(val messaging: FirebaseMessaging, val source: TaskCompletionSource<String>) : Runnable {
    override fun run() {
        source.task.complete(messaging.token)
    }
}
