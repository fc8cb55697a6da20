/*
 * Watches the system default network on Android 8.0 and later through a ConnectivityManager
 * callback that runs on the base class handler. NetworkTracker creates this manager for API 26 and
 * up, calls registerNetworkCallbacks when its first listener arrives, and uses the same handler
 * for its message 0. Each callback override only logs the event. connectionStatus answers 3 for
 * any context, so NetworkTracker's add and remove paths find no status 1 or 2 to forward.
 */
package de.evlator.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log

internal class NetworkManager26 : NetworkManager() {
    init {
        // Callbacks registered with this handler run on the main thread. NetworkTracker also posts
        // and cancels message 0 on it, which the base HandlerCallback consumes.
        handler = Handler(Looper.getMainLooper(), HandlerCallback())
    }

//----------------------------------------------------------------------------------------------------------------------------------------------
// network callbacks
//----------------------------------------------------------------------------------------------------------------------------------------------
    private val mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.e("NetworkManager", "[v26] onAvailable($network)")
        }
        override fun onLosing(network: Network, maxMsToLive: Int) {
            Log.e("NetworkManager", "[v26] onLosing($network, $maxMsToLive)")
        }
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            Log.e("NetworkManager", "[v26] onCapabilitiesChanged($network, $networkCapabilities)")
        }
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            Log.e("NetworkManager", "[v26] onLinkPropertiesChanged($network, $linkProperties)")
        }
        override fun onLost(network: Network) {
            Log.e("NetworkManager", "[v26] onLost($network)")
        }
        override fun onUnavailable() {
            Log.e("NetworkManager", "[v26] onUnavailable()")
        }
    }
    /**
     * Context used to register, kept so that unregistering can reach the same ConnectivityManager.
     * It is null before the first registration and after unregistering.
     */
    private var mContext: Context? = null
    /**
     * The Handler overload of registerDefaultNetworkCallback exists only from API 26, matching the
     * Build.VERSION_CODES.O branch in NetworkTracker. If the service is not a ConnectivityManager,
     * nothing is registered, but the context is still stored.
     */
    override fun registerNetworkCallbacks(context: Context) {
        Log.e("NetworkManager", "[v26] registering network callbacks")
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.registerDefaultNetworkCallback(mNetworkCallback, handler)
        mContext = context
    }
    /**
     * Without a prior registration mContext is null and the call does nothing. Clearing it
     * afterwards also turns a second call into a no-op.
     */
    override fun unregisterNetworkCallbacks() {
        (mContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(mNetworkCallback)
        mContext = null
    }
    override fun connectionStatus(context: Context): Int {
        return 3
    }
}
