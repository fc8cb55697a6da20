package de.evlator.net

import android.Manifest
import android.annotation.SuppressLint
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

@TargetApi(Build.VERSION_CODES.M)
class NetworkManager23 : NetworkManager() {
    private var mContext: Context? = null

    /* API Version 23 */
    private val mNetworkCallback: ConnectivityManager.NetworkCallback

    init {
        // The callback reads handler when an event fires, not here, so handler only has to be set
        // before registerNetworkCallbacks runs.
        mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Codes here run from 0 to 5, one lower than in the v21 and v24 managers; the
                // handler below must use the same numbering.
                Message.obtain(handler, 0, network).sendToTarget()
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                Message.obtain(handler, 1, Pair(network, networkCapabilities)).sendToTarget()
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                Message.obtain(handler, 2, Pair(network, linkProperties)).sendToTarget()
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                // Logged at once on the callback thread, then again on the main thread through
                // message 3.
                Log.e("NetworkManager", "onLosing(" + network + ")")
                Message.obtain(handler, 3, maxMsToLive, 0, network).sendToTarget()
            }

            override fun onLost(network: Network) {
                Message.obtain(handler, 4, network).sendToTarget()
            }

            override fun onUnavailable() {
                Message.obtain(handler, 5).sendToTarget()
            }
        }
        // A plain Handler.Callback: unlike in the v21 and v24 managers, no base HandlerCallback
        // sees the messages first.
        handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
            override fun handleMessage(msg: Message): Boolean {
                when (msg.what) {
                    0 -> Log.e("NetworkManager", "[v23] onAvailable(" + (msg.obj as Network) + ")")
                    1 -> {
                        val networkCapabilities = msg.obj as Pair<Network, NetworkCapabilities?>
                        Log.e("NetworkManager", "[v23] onCapabilitiesChanged(" + networkCapabilities.first + ", " + networkCapabilities.second + ")")
                    }
                    2 -> {
                        val linkProperty = msg.obj as Pair<Network, LinkProperties?>
                        Log.e("NetworkManager", "[v23] onLinkPropertiesChanged(" + linkProperty.first + ", " + linkProperty.second + ")")
                    }
                    // maxMsToLive arrives in arg1 but is not logged.
                    3 -> Log.e("NetworkManager", "[v23] onLosing(" + (msg.obj as Network) + ")")
                    4 -> Log.e("NetworkManager", "[v23] onLost(" + (msg.obj as Network) + ")")
                    5 -> Log.e("NetworkManager", "[v23] onUnavailable()")
                    else -> return false
                }
                return true
            }
        })
    }

    override fun unregisterNetworkCallbacks() {
    }

    @SuppressLint("MissingPermission")
    override fun registerNetworkCallbacks(context: Context) {
        /* Das Ergebnis der Berechtigungsprüfung wird nicht ausgewertet */
        context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
        Log.e("NetworkManager", "[v21] registering network callbacks")
        // as? turns a missing or foreign service into null, which skips registration.
        val systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (systemService != null) {
            systemService.registerNetworkCallback(NetworkRequest.Builder().build(), mNetworkCallback)
        }
    }

    /**
     * Always 3, whatever the context.
     */
    override fun connectionStatus(context: Context): Int {
        return 3
    }
}
