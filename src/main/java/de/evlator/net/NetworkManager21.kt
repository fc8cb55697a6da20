/*
 * Watches network changes on API 21 and up. It registers a ConnectivityManager.NetworkCallback for
 * a NetworkRequest built with no options and relays each callback to a Handler on the main looper,
 * where the event is logged. Each callback method packs its arguments into a Message whose what
 * code, 1 to 6, names the event, so logging runs on the main thread whatever thread the system
 * calls back on. The base HandlerCallback sees every message before the v21 cases do. Only a
 * successful registration stores the context that unregisterNetworkCallbacks needs.
 */
package de.evlator.net

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

@Suppress("deprecation")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NetworkManager21 : NetworkManager() {
    /**
     * Holds the context used to register, so unregister reaches the same ConnectivityManager; it
     * is null whenever no callback is registered through this instance.
     */
    private var mContext: Context? = null

    /*
     * API Version 21
     */
    private val mNetworkCallback: ConnectivityManager.NetworkCallback

    init {
        // The handler is assigned before the callback object that posts to it, and both exist
        // before the constructor returns.
        handler = Handler(Looper.getMainLooper(), object : HandlerCallback() {
            override fun handleMessage(msg: Message): Boolean {
                // If the base callback returns true, it has consumed the message and none of the
                // v21 cases run.
                if (super.handleMessage(msg)) {
                    return true
                }
                when (msg.what) {
                    1 -> Log.e("NetworkManager", "[v21] onAvailable(" + msg.obj + ")")
                    2 -> {
                        // At runtime the cast checks only that obj is a Pair, because the type
                        // arguments are erased. Code 2 must therefore always carry Pair(network,
                        // capabilities), as onCapabilitiesChanged sends it.
                        val networkCapabilities = msg.obj as Pair<Network, NetworkCapabilities?>
                        Log.e("NetworkManager", "[v21] onCapabilitiesChanged(" + networkCapabilities.first + ", " + networkCapabilities.second + ")")
                    }
                    3 -> {
                        val linkProperty = msg.obj as Pair<Network, LinkProperties?>
                        Log.e("NetworkManager", "[v21] onLinkPropertiesChanged(" + linkProperty.first + ", " + linkProperty.second + ")")
                    }
                    4 -> Log.e("NetworkManager", "[v21] onLosing(" + msg.obj + ", " + msg.arg1 + ")")
                    5 -> Log.e("NetworkManager", "[v21] onLost(" + msg.obj + ")")
                    6 -> Log.e("NetworkManager", "[v21] onUnavailable()")
                    else -> return false
                }
                return true
            }
        })
        mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Message.obtain(handler, 1, network).sendToTarget()
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                Message.obtain(handler, 2, Pair(network, networkCapabilities)).sendToTarget()
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                Message.obtain(handler, 3, Pair(network, linkProperties)).sendToTarget()
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                // With Message.obtain(handler, what, arg1, arg2, obj), maxMsToLive goes into arg1
                // and the network into obj, which is how the code 4 branch reads them.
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
     * Unregisters the callback from the ConnectivityManager of the registering context.
     */
    override fun unregisterNetworkCallbacks() {
        (mContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(mNetworkCallback)
        // Clearing it makes a second unregister call do nothing until the next registration.
        mContext = null
    }

    override fun registerNetworkCallbacks(context: Context) {
        Log.e("NetworkManager", "[v21] registering network callbacks")
        val systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (systemService != null) {
            // A NetworkRequest.Builder with nothing added yields its default request, so the
            // callback follows every network matching it rather than only the system default
            // network.
            systemService.registerNetworkCallback(NetworkRequest.Builder().build(), mNetworkCallback)
            // The context is stored only after registration, so a failed service lookup leaves
            // unregister with nothing to remove.
            mContext = context
        }
    }

    override fun connectionStatus(context: Context): Int {
        return 3
    }
}
