package de.evlator.net.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Message
import android.util.Log

import de.evlator.net.NetworkStatusTracker

/**
 * Base of the managers that [NetworkStatusTracker] picks by API level. Messages on [mHandler] (main looper): 0 = the
 * last listener left (unregister), 1 = network available, 2 = capabilities changed, 5 = network lost (posted by
 * [HandlerNetworkCallback]), 7 = the background data restriction changed.
 */
internal abstract class NetworkManager {

    lateinit var mHandler: Handler

    /**
     * The network the callbacks last reported as available; null while not registered.
     */
    @Volatile
    var mNetwork: Network? = null

    var registered = false

    abstract fun registerNetworkCallbacks(context: Context)

    abstract fun unregisterNetworkCallbacks()

    abstract val activeNetworkInfo: NetworkInfo?

    abstract val activeNetwork: Network?

    /**
     * @return 1 (connected) or 2 (not connected)
     */
    abstract fun connectionStatus(): Int

    /**
     * Handles messages 0 and 7 under the tracker's lock.
     */
    open inner class HandlerCallback : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                0 -> synchronized(NetworkStatusTracker) {
                    if (registered) {
                        unregisterNetworkCallbacks()
                        registered = false
                    }
                }
                7 -> synchronized(NetworkStatusTracker) { NetworkStatusTracker.updateNetworkReachability() }
                else -> return false
            }
            return true
        }
    }

    /**
     * Posts the network events to [mHandler], for API levels that cannot deliver them on a given handler.
     */
    inner class HandlerNetworkCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Message.obtain(mHandler, 1, network).sendToTarget()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            Message.obtain(mHandler, 2, network).sendToTarget()
        }

        override fun onLost(network: Network) {
            Message.obtain(mHandler, 5, network).sendToTarget()
        }
    }
}

/**
 * [NetworkManager.HandlerCallback] of [manager] plus the network events of its [NetworkManager.HandlerNetworkCallback],
 * handled on the main looper as NetworkManager26 handles its direct callbacks.
 */
internal class NetworkHandlerCallback(private val manager: NetworkManager) : Handler.Callback {

    private val mHandlerCallback = manager.HandlerCallback()

    override fun handleMessage(msg: Message): Boolean {
        if (mHandlerCallback.handleMessage(msg)) return true
        val network = msg.obj as? Network ?: return false
        if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
            Log.v(NetworkStatusTracker.logTag, "[handler] message ${msg.what} ($network)")
        }
        synchronized(NetworkStatusTracker) {
            when (msg.what) {
                // A network without NetworkInfo is skipped, as in NetworkManager26.
                1 -> if (NetworkStatusTracker.connectivityManager.getNetworkInfo(network) != null) manager.mNetwork = network else return true
                2 -> {}
                5 -> if (manager.mNetwork == network) manager.mNetwork = null
                else -> return false
            }
            NetworkStatusTracker.updateNetworkReachability()
        }
        return true
    }
}
