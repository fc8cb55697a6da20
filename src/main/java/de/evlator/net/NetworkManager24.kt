/*
 * Watches the system's default network on API 24 and up. registerNetworkCallbacks attaches a
 * ConnectivityManager.NetworkCallback through registerDefaultNetworkCallback, so events describe
 * whichever network is the current default rather than every network. Each callback posts a
 * Message with what codes 1 to 6 to a Handler on the main looper. The handler logs the message
 * unless the base HandlerCallback consumes it first. The registering context is kept so that
 * unregisterNetworkCallbacks can remove the callback from the same ConnectivityManager.
 */
package de.evlator.net

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

@TargetApi(Build.VERSION_CODES.N)
class NetworkManager24 : NetworkManager() {
    /**
     * Non-null only between a successful registration and the next unregister.
     */
    private var mContext: Context? = null

    /*
     * API Version 24
     */
    private val mNetworkCallback: ConnectivityManager.NetworkCallback

    init {
        handler = Handler(Looper.getMainLooper(), object : HandlerCallback() {
            override fun handleMessage(msg: Message): Boolean {
                // The base HandlerCallback gets first refusal; a true result there skips the v24
                // logging.
                if (super.handleMessage(msg)) {
                    return true
                }
                when (msg.what) {
                    1 -> Log.e("NetworkManager", "[v24] onAvailable(" + msg.obj + ")")
                    2 -> {
                        // The cast verifies only the Pair class, not its erased type arguments, so
                        // code 2 must keep carrying Pair(network, capabilities).
                        val networkCapabilities = msg.obj as Pair<Network, NetworkCapabilities?>
                        Log.e("NetworkManager", "[v24] onCapabilitiesChanged(" + networkCapabilities.first + ", " + networkCapabilities.second + ")")
                    }
                    3 -> {
                        val linkProperty = msg.obj as Pair<Network, LinkProperties?>
                        Log.e("NetworkManager", "[v24] onLinkPropertiesChanged(" + linkProperty.first + ", " + linkProperty.second + ")")
                    }
                    // arg1 holds maxMsToLive, placed there by onLosing below.
                    4 -> Log.e("NetworkManager", "[v24] onLosing(" + msg.obj + ", " + msg.arg1 + ")")
                    5 -> Log.e("NetworkManager", "[v24] onLost(" + msg.obj + ")")
                    6 -> Log.e("NetworkManager", "[v24] onUnavailable()")
                    else -> return false
                }
                return true
            }
        })
        mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Message.obtain sets handler as the target, and sendToTarget queues the message
                // on the main looper, so no logging runs on the callback thread.
                Message.obtain(handler, 1, network).sendToTarget()
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                Message.obtain(handler, 2, Pair(network, networkCapabilities)).sendToTarget()
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                Message.obtain(handler, 3, Pair(network, linkProperties)).sendToTarget()
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                Message.obtain(handler, 4, maxMsToLive, 0, network).sendToTarget()
            }

            override fun onLost(network: Network) {
                Message.obtain(handler, 5, network).sendToTarget()
            }

            override fun onUnavailable() {
                Message.obtain(handler, 6).sendToTarget()
            }
        }
    }

    /**
     * Unregisters the default-network callback from the ConnectivityManager of the registering context.
     */
    override fun unregisterNetworkCallbacks() {
        (mContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(mNetworkCallback)
        // Cleared so another unregister call before a new registration does nothing.
        mContext = null
    }

    override fun registerNetworkCallbacks(context: Context) {
        Log.e("NetworkManager", "[v24] registering network callbacks")
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm != null) {
            // registerDefaultNetworkCallback takes no NetworkRequest and reports only the network
            // that is currently the system default, calling onAvailable for each network that
            // becomes the default.
            cm.registerDefaultNetworkCallback(mNetworkCallback)
            // The context is kept only on success, so unregister does nothing if the service
            // lookup failed.
            mContext = context
        }
    }

    override fun connectionStatus(context: Context): Int {
        return 3
    }
}
