package de.evlator.net

import android.content.Context
import android.os.Handler
import android.os.Message

/**
 * Base of the managers that [NetworkTracker] picks by API level. [NetworkTracker] queues message 0 on [handler] when
 * its last listener leaves.
 */
abstract class NetworkManager {

    lateinit var handler: Handler

    var registered = false

    abstract fun registerNetworkCallbacks(context: Context)

    abstract fun unregisterNetworkCallbacks()

    abstract fun connectionStatus(context: Context): Int

    /**
     * Consumes message 0: unregisters the callbacks.
     */
    open inner class HandlerCallback : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            if (msg.what != 0) return false
            synchronized(NetworkTracker) {
                unregisterNetworkCallbacks()
                registered = false
            }
            return true
        }
    }
}
