/*
 * Keeps one process-wide set of network change listeners and starts or stops the manager's
 * callbacks as the set fills and empties. The first listener added cancels any pending message 0
 * and registers callbacks once, guarded by the manager's registered flag. Removing the last
 * listener posts message 0 instead of acting directly. A new listener gets the current status
 * right away and a removed one gets 3, in both cases only when the status is 1 or 2.
 */
package de.evlator.net

import android.content.Context
import android.os.Build

object NetworkTracker {
//----------------------------------------------------------------------------------------------------------------------------------------------
// network manager
//----------------------------------------------------------------------------------------------------------------------------------------------
    internal val networkManager: NetworkManager = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O      -> NetworkManager26()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> NetworkManager24()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> NetworkManager23()
        else -> NetworkManager21()
    }
    /**
     * Insertion-ordered and duplicate-free. Adding a listener twice, or removing an unknown one,
     * returns false and skips all the work below.
     */
    private val mOnNetworkChangeListeners = LinkedHashSet<OnNetworkChangeListener>()

    @JvmStatic
    fun addOnNetworkChangeListener(context: Context, listener: OnNetworkChangeListener) {
        // Listener callbacks run while this lock is held.
        synchronized(NetworkTracker) {
            if (mOnNetworkChangeListeners.add(listener)) {
                if (mOnNetworkChangeListeners.size == 1) {
                    with(networkManager) {
                        // Cancels a message 0 still queued from an earlier removal of the last
                        // listener, so it cannot run once a listener exists again.
                        handler.removeMessages(0)
                        if (!registered) {
                            // The context passed with this first add is the one the manager
                            // registers with.
                            registerNetworkCallbacks(context)
                            registered = true
                        }
                    }
                }
                with(networkManager.connectionStatus(context)) {
                    when (this) {
                        1, 2 -> listener.onNetworkChanged(this)
                    }
                }
            }
        }
    }
    @JvmStatic
    fun removeOnNetworkChangeListener(context: Context, listener: OnNetworkChangeListener) {
        synchronized(NetworkTracker) {
            if (mOnNetworkChangeListeners.remove(listener)) {
                if (mOnNetworkChangeListeners.isEmpty()) {
                    with(networkManager) {
                        // Posted at most once. The pending message is what
                        // addOnNetworkChangeListener cancels.
                        if (!handler.hasMessages(0)) {
                            handler.sendEmptyMessage(0)
                        }
                    }
                }
                with(networkManager.connectionStatus(context)) {
                    when (this) {
                        //status 3 tells the removed listener that it is no longer tracked
                        1, 2 -> listener.onNetworkChanged(3)
                    }
                }
            }
        }
    }
    /**
     * @return the connection status reported by the network manager
     */
    @JvmStatic
    fun connectionStatus(context: Context): Int = networkManager.connectionStatus(context)
}
