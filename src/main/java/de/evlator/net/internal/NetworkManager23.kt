/*
 * Tracks the current network at API level 23 with the same register, seed and clear cycle as the
 * API 21 manager. A NetworkRequest callback feeds mNetwork through HandlerNetworkCallback, and a
 * main-looper Handler runs NetworkHandlerCallback. Outside registration, activeNetwork asks
 * ConnectivityManager directly, so no property matching is needed.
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
 * queries [ConnectivityManager.getActiveNetwork].
 */
@TargetApi(23)
@Suppress("DEPRECATION")
internal class NetworkManager23 : NetworkManager() {

    init {
        mHandler = Handler(Looper.getMainLooper(), NetworkHandlerCallback(this))
    }

    private val mNetworkCallback = HandlerNetworkCallback()

    override fun registerNetworkCallbacks(context: Context) {
        if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
            Log.d(NetworkStatusTracker.logTag, "[v23] registering network callback")
        }

        NetworkStatusTracker.connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), mNetworkCallback)
        // Seeds mNetwork right after registering so a held network exists before the first
        // callback arrives.
        mNetwork = activeNetwork
    }

    override fun unregisterNetworkCallbacks() {
        if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
            Log.d(NetworkStatusTracker.logTag, "[v23] unregistering network callback")
        }

        NetworkStatusTracker.connectivityManager.unregisterNetworkCallback(mNetworkCallback)
        mNetwork = null
    }

    override val activeNetworkInfo: NetworkInfo?
        get() = if (registered) mNetwork?.let { NetworkStatusTracker.connectivityManager.getNetworkInfo(it) }
        else NetworkStatusTracker.connectivityManager.activeNetworkInfo

    /**
     * While registered, only the callback-maintained mNetwork counts; a network the system reports
     * but no callback has delivered is not seen here.
     */
    override val activeNetwork: Network?
        get() = if (registered) mNetwork
        else NetworkStatusTracker.connectivityManager.activeNetwork

    /**
     * The result depends only on whether activeNetwork is non-null, so a callback that clears
     * mNetwork while registered turns it into NOT_CONNECTED.
     */
    override fun connectionStatus(): Int {
        // 1: connected, 2: not connected
        return if (activeNetwork != null) NetworkStatusTracker.CONNECTED else NetworkStatusTracker.NOT_CONNECTED
    }
}
