/*
 * Follows the system's default network at API level 26 with its own NetworkCallback, whose events
 * arrive on the main-looper mHandler passed at registration. onAvailable and onLost update
 * mNetwork; these two and onCapabilitiesChanged then call
 * NetworkStatusTracker.updateNetworkReachability. The remaining callbacks only log. A receiver
 * posts message 7 when the background-data restriction changes. connectionStatus combines the held
 * network with restriction, meteredness and background state in the same way as the API 24
 * manager.
 */
package de.evlator.net.internal

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.util.Log

import de.evlator.net.NetworkStatusTracker

/**
 * [NetworkManager] that follows the default network with callbacks delivered on the main looper, and reports
 * metered networks as not connected while the application is in background and background data is restricted.
 */
@TargetApi(26)
@Suppress("MemberVisibilityCanBePrivate")
internal class NetworkManager26 : NetworkManager() {

    /**
     * Every callback method runs on mHandler, so mNetwork is written only from the main looper.
     */
    private val mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
                Log.v(NetworkStatusTracker.logTag, "[v26] onAvailable($network)")
            }

            val info = NetworkStatusTracker.connectivityManager.getNetworkInfo(network)
            // If the system has no info for the network, the callback returns early. mNetwork
            // keeps its previous value and reachability is not recomputed.
            if (info == null) {
                if (NetworkStatusTracker.logLevel <= Log.ERROR || Log.isLoggable(NetworkStatusTracker.logTag, Log.ERROR)) {
                    Log.e(NetworkStatusTracker.logTag, "[v26] getNetworkInfo() failed")
                }

                return
            }

            if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
                Log.v(NetworkStatusTracker.logTag, "[v26] $info")
            }

            // mNetwork is set before updateNetworkReachability runs, so the recomputation sees the
            // new network.
            mNetwork = network
            NetworkStatusTracker.updateNetworkReachability()
        }

        // onLosing only logs; mNetwork stays set until onLost arrives.
        override fun onLosing(network: Network, maxMsToLive: Int) {
            if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
                Log.v(NetworkStatusTracker.logTag, "[v26] onLosing($network, $maxMsToLive)")
            }
        }

        override fun onLost(network: Network) {
            if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
                Log.v(NetworkStatusTracker.logTag, "[v26] onLost($network)")
            }

            // The network is cleared only if it is the one held. A late loss of an earlier
            // network, reported after a switch, does not wipe the newer one, but reachability is
            // still recomputed.
            if (mNetwork == network) mNetwork = null
            NetworkStatusTracker.updateNetworkReachability()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
                Log.v(NetworkStatusTracker.logTag, "[v26] onCapabilitiesChanged($network, $networkCapabilities)")
            }

            // Capabilities such as meteredness can change without a new network, so reachability
            // is recomputed while mNetwork is left as is.
            NetworkStatusTracker.updateNetworkReachability()
        }

        // Link property changes are only logged and trigger no recomputation.
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
                Log.v(NetworkStatusTracker.logTag, "[v26] onLinkPropertiesChanged($network, $linkProperties)")
            }
        }

        override fun onUnavailable() {
            if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
                Log.v(NetworkStatusTracker.logTag, "[v26] onUnavailable()")
            }
        }
    }
    /**
     * A restriction change only posts empty message 7 to mHandler for HandlerCallback to process.
     */
    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED == intent.action) {
                mHandler.sendEmptyMessage(7)
            }
        }
    }
    /**
     * Holds the Context used to register the receiver, so unregisterReceiver runs on the same one.
     */
    private var mContext: Context? = null

    init {
        // HandlerCallback replaces the NetworkHandlerCallback used by the other managers. mHandler
        // must be assigned before registerNetworkCallbacks hands it to ConnectivityManager.
        mHandler = Handler(Looper.getMainLooper(), HandlerCallback())
    }

    override fun registerNetworkCallbacks(context: Context) {
        if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
            Log.d(NetworkStatusTracker.logTag, "[v26] registering network callback")
        }

        // The handler argument makes the system deliver the callbacks on the main looper rather
        // than on a thread of its choosing.
        NetworkStatusTracker.connectivityManager.registerDefaultNetworkCallback(mNetworkCallback, mHandler)
        // Seeds mNetwork immediately so a network is known before onAvailable fires.
        mNetwork = activeNetwork
        context.registerReceiver(mBroadcastReceiver, IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED))
        mContext = context
    }

    override fun unregisterNetworkCallbacks() {
        if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
            Log.d(NetworkStatusTracker.logTag, "[v26] unregistering network callback")
        }

        NetworkStatusTracker.connectivityManager.unregisterNetworkCallback(mNetworkCallback)
        mNetwork = null

        // Clearing mContext first makes a repeated unregister call skip the receiver.
        mContext?.let { mContext = null; it.unregisterReceiver(mBroadcastReceiver) }
    }

    override val activeNetworkInfo: NetworkInfo?
        get() {
            // While registered, the result is null whenever mNetwork is null.
            return if (registered) mNetwork?.let { NetworkStatusTracker.connectivityManager.getNetworkInfo(it) }
            else @Suppress("DEPRECATION") NetworkStatusTracker.connectivityManager.activeNetworkInfo
        }

    override val activeNetwork: Network?
        get() {
            return if (registered) mNetwork
            else NetworkStatusTracker.connectivityManager.activeNetwork
        }

    override fun connectionStatus(): Int {
        // 1: connected, 2: not connected
        return if (activeNetwork != null) {
            // background restrictions?
            if (NetworkStatusTracker.connectivityManager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                // restrict data usage mode is active - no background data
                if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
                    Log.d(NetworkStatusTracker.logTag, "[v26] device is restricting metered network activity while application is running on background")
                }
                // Meteredness is read from the system's active network, not from mNetwork.
                // Example: restriction enabled, a metered network and the application in
                // foreground still return CONNECTED.
                if (NetworkStatusTracker.connectivityManager.isActiveNetworkMetered && NetworkStatusTracker.isInBackground) {
                    // active network is metered and we are in background
                    if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
                        Log.d(NetworkStatusTracker.logTag, "[v26] device is in background, returning NOT_CONNECTED")
                    }

                    return NetworkStatusTracker.NOT_CONNECTED
                }
            }

            NetworkStatusTracker.CONNECTED
        } else NetworkStatusTracker.NOT_CONNECTED
    }
}
