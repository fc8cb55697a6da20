/*
 * Tracks the current network at API level 21. A NetworkRequest callback feeds mNetwork through
 * HandlerNetworkCallback, and a main-looper Handler built on NetworkHandlerCallback handles the
 * messages. Registering seeds mNetwork and unregistering clears it. While registered, both active
 * properties answer from mNetwork; otherwise they query ConnectivityManager, mapping the active
 * NetworkInfo back to a Network because no direct active-network call is used here.
 */
package de.evlator.net.internal

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log

import de.evlator.net.NetworkStatusTracker

/**
 * [NetworkManager] that receives updates through a [NetworkRequest] callback and, while not registered,
 * resolves the active network from [ConnectivityManager.getActiveNetworkInfo].
 */
@TargetApi(21)
@Suppress("DEPRECATION")
internal class NetworkManager21 : NetworkManager() {

    init {
        mHandler = Handler(Looper.getMainLooper(), NetworkHandlerCallback(this))
    }

    private val mNetworkCallback = HandlerNetworkCallback()

    override fun registerNetworkCallbacks(context: Context) {
        if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
            Log.d(NetworkStatusTracker.logTag, "[v21] registering network callback")
        }

        // The request adds no criteria, so callbacks are not limited to the system's default
        // network.
        NetworkStatusTracker.connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), mNetworkCallback)
        // Seeds mNetwork at once so queries have a value before the first callback; activeNetwork
        // consults the system only while registered is false.
        mNetwork = activeNetwork
    }

    override fun unregisterNetworkCallbacks() {
        if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
            Log.d(NetworkStatusTracker.logTag, "[v21] unregistering network callback")
        }

        NetworkStatusTracker.connectivityManager.unregisterNetworkCallback(mNetworkCallback)
        mNetwork = null
    }

    /**
     * While registered, the result is null whenever mNetwork is null; otherwise the deprecated
     * system-wide active info is returned.
     */
    override val activeNetworkInfo: NetworkInfo?
        get() = if (registered) mNetwork?.let { NetworkStatusTracker.connectivityManager.getNetworkInfo(it) }
        else NetworkStatusTracker.connectivityManager.activeNetworkInfo

    override val activeNetwork: Network?
        get() {
            if (registered) return mNetwork

            // ConnectivityManager#getActiveNetwork() is available from API 23 only,
            // so all networks are compared against the active network info
            return NetworkStatusTracker.connectivityManager.activeNetworkInfo?.let { info ->
                NetworkStatusTracker.connectivityManager.allNetworks.firstOrNull { network ->
                    info.guessEquals(NetworkStatusTracker.connectivityManager.getNetworkInfo(network))
                }
            }
        }

    override fun connectionStatus(): Int {
        // 1: connected, 2: not connected
        return if (activeNetwork != null) NetworkStatusTracker.CONNECTED else NetworkStatusTracker.NOT_CONNECTED
    }

    /**
     * guessEquals gives false for a null argument and true for the same instance; otherwise every
     * listed property must be equal, so it is a property match rather than identity.
     */
    private companion object {
        /**
         * Compares the identifying properties of two [NetworkInfo] instances.
         */
        fun NetworkInfo.guessEquals(networkInfo: NetworkInfo?): Boolean =
            networkInfo != null && (networkInfo === this || type == networkInfo.type && subtype == networkInfo.subtype &&
                    typeName == networkInfo.typeName && subtypeName == networkInfo.subtypeName && isRoaming == networkInfo.isRoaming &&
                    extraInfo == networkInfo.extraInfo)
    }
}
