// Stand-in for Firebase Cloud Messaging, whose push server can't be had here: the messaging
// service that Android starts with a message's intent, the received message, and the token's maker.
package com.google.firebase.messaging

import P1.g
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: u_2) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.extras?.let { onMessageReceived(u_2(it)) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

// a received message: d its Bundle
class u_2(@JvmField val d: Bundle) {
    // its data, without the push service's own keys
    fun b(): Map<String, String?> =
        d.keySet().filterNot { it.startsWith("google.") || it.startsWith("gcm.") }.associateWith { d.getString(it) }
}

class FirebaseMessaging private constructor() {
    @JvmField
    val f: Executor = Executors.newSingleThreadExecutor()

    // the device's registration token, made once
    val token: String by lazy { UUID.randomUUID().toString() }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(app: g) = instance
    }
}
