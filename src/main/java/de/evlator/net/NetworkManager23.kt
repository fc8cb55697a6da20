/*
 * Watches network changes on API 23 and up in the same way as the v21 manager. A
 * ConnectivityManager.NetworkCallback, registered against a NetworkRequest with no added options,
 * turns each system event into a Message with what codes 1 to 6. It sends that Message to a
 * Handler on the main looper, which logs it once the base HandlerCallback has declined it. Here
 * the callback object is created before the handler is assigned. The context passed to
 * registerNetworkCallbacks is kept until unregisterNetworkCallbacks releases the callback.
 */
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
    /**
     * Set only after a successful registration and cleared on unregister, so a non-null value
     * means a callback is registered through this instance.
     */
    private var mContext: Context? = null

    /* API Version 23 */
    private val mNetworkCallback: ConnectivityManager.NetworkCallback

    init {
        // Building this before handler is assigned still works, because each method reads handler
        // only when the system invokes it, and registration can happen only after the constructor
        // has finished.
        mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Codes here run from 1 to 6, as in the v21 and v24 managers, since NetworkTracker
                // uses 0; the handler below must use the same numbering.
                Message.obtain(handler, 1, network).sendToTarget()
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // Pairing keeps both arguments in the single obj slot; the handler's code 2 branch
                // casts it back.
                Message.obtain(handler, 2, Pair(network, networkCapabilities)).sendToTarget()
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                Message.obtain(handler, 3, Pair(network, linkProperties)).sendToTarget()
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                // Logged at once on the callback thread, then again on the main thread through
                // message 4.
                Log.e("NetworkManager", "onLosing(" + network + ")")
                // arg1 carries maxMsToLive and arg2 is 0; the v23 handler logs only obj for this
                // code.
                Message.obtain(handler, 4, maxMsToLive, 0, network).sendToTarget()
            }

            override fun onLost(network: Network) {
                Message.obtain(handler, 5, network).sendToTarget()
            }

            override fun onUnavailable() {
                Message.obtain(handler, 6).sendToTarget()
            }
        }
        // As in the v21 and v24 managers, the base HandlerCallback sees each message first.
        handler = Handler(Looper.getMainLooper(), object : HandlerCallback() {
            override fun handleMessage(msg: Message): Boolean {
                // Messages that the base callback claims stop here and are not logged a second
                // time.
                if (super.handleMessage(msg)) {
                    return true
                }
                when (msg.what) {
                    1 -> Log.e("NetworkManager", "[v23] onAvailable(" + msg.obj + ")")
                    2 -> {
                        // Only the Pair type is checked at runtime, since the generic arguments
                        // are erased. The sender must keep the network first and the capabilities
                        // second.
                        val networkCapabilities = msg.obj as Pair<Network, NetworkCapabilities?>
                        Log.e("NetworkManager", "[v23] onCapabilitiesChanged(" + networkCapabilities.first + ", " + networkCapabilities.second + ")")
                    }
                    3 -> {
                        val linkProperty = msg.obj as Pair<Network, LinkProperties?>
                        Log.e("NetworkManager", "[v23] onLinkPropertiesChanged(" + linkProperty.first + ", " + linkProperty.second + ")")
                    }
                    4 -> Log.e("NetworkManager", "[v23] onLosing(" + msg.obj + ")")
                    5 -> Log.e("NetworkManager", "[v23] onLost(" + msg.obj + ")")
                    6 -> Log.e("NetworkManager", "[v23] onUnavailable()")
                    else -> return false
                }
                return true
            }
        })
    }

    override fun unregisterNetworkCallbacks() {
        (mContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(mNetworkCallback)
        // Clearing it makes a repeated unregister call do nothing until the next registration.
        mContext = null
    }

    @SuppressLint("MissingPermission")
    override fun registerNetworkCallbacks(context: Context) {
        /* Das Ergebnis der Berechtigungsprüfung wird nicht ausgewertet */
        context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
        Log.e("NetworkManager", "[v21] registering network callbacks")
        val systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (systemService != null) {
            // The builder with nothing added gives its default request, so callbacks cover all
            // networks matching it, not only the current default network.
            systemService.registerNetworkCallback(NetworkRequest.Builder().build(), mNetworkCallback)
            // Stored only when the ConnectivityManager lookup succeeded, so unregister has nothing
            // to do after a failed lookup.
            mContext = context
        }
    }

    override fun connectionStatus(context: Context): Int {
        return 3
    }
}
