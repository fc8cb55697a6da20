/*
 * Follows the system's default network at API level 24 and also watches the background-data
 * restriction setting. Registering attaches the default-network callback, seeds mNetwork and
 * registers a broadcast receiver on the given Context. Unregistering reverses both using the
 * stored Context. connectionStatus starts from whether a network is held. It then downgrades to
 * NOT_CONNECTED when restriction is enabled, the active network is metered and the application is
 * in background.
 */
package de.evlator.net.internal

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.util.Log

import de.evlator.net.NetworkStatusTracker

/**
 * [NetworkManager] that follows the default network and reports metered networks as not connected
 * while the application is in background and background data is restricted.
 */
@TargetApi(24)
@Suppress("MemberVisibilityCanBePrivate")
internal class NetworkManager24 : NetworkManager() {

    /**
     * A restriction change does not alter mNetwork; it only posts empty message 7 to mHandler so
     * its callback can react on the main looper.
     */
    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED == intent.action) {
                mHandler.sendEmptyMessage(7)
            }
        }
    }
    /**
     * Keeps the Context the receiver was registered on, since unregisterReceiver must be called on
     * that same Context; it is null while unregistered.
     */
    private var mContext: Context? = null

    init {
        mHandler = Handler(Looper.getMainLooper(), NetworkHandlerCallback(this))
    }

    private val mNetworkCallback = HandlerNetworkCallback()

    override fun registerNetworkCallbacks(context: Context) {
        if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
            Log.d(NetworkStatusTracker.logTag, "[v24] registering network callback")
        }

        // Unlike a NetworkRequest, the default-network callback reports only the network the
        // system currently uses by default.
        NetworkStatusTracker.connectivityManager.registerDefaultNetworkCallback(mNetworkCallback)
        mNetwork = activeNetwork
        // The receiver is registered after the callback and seed, and mContext is set last, so
        // mContext is non-null only once both registrations have run.
        context.registerReceiver(mBroadcastReceiver, IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED))
        mContext = context
    }

    override fun unregisterNetworkCallbacks() {
        if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
            Log.d(NetworkStatusTracker.logTag, "[v24] unregistering network callback")
        }

        NetworkStatusTracker.connectivityManager.unregisterNetworkCallback(mNetworkCallback)
        mNetwork = null

        // mContext is cleared before unregisterReceiver runs, so a second unregister call skips
        // the receiver instead of unregistering it twice.
        mContext?.let { mContext = null; it.unregisterReceiver(mBroadcastReceiver) }
    }

    override val activeNetworkInfo: NetworkInfo?
        get() {
            // While registered, info is derived from mNetwork and is null when none is held.
            return if (registered) mNetwork?.let { NetworkStatusTracker.connectivityManager.getNetworkInfo(it) }
            else @Suppress("DEPRECATION") NetworkStatusTracker.connectivityManager.activeNetworkInfo
        }

    override val activeNetwork: Network?
        get() {
            return if (registered) mNetwork
            else NetworkStatusTracker.connectivityManager.activeNetwork
        }

    /**
     * Trace: with a network held, restriction ENABLED, a metered active network and the
     * application in background, the result is NOT_CONNECTED. Flipping any one of those three
     * conditions gives CONNECTED, and a status other than ENABLED always gives CONNECTED.
     */
    override fun connectionStatus(): Int {
        // 1: connected, 2: not connected
        return if (activeNetwork != null) {
            // background restrictions?
            if (NetworkStatusTracker.connectivityManager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                // restrict data usage mode is active - no background data
                if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
                    Log.d(NetworkStatusTracker.logTag, "[v24] device is restricting metered network activity while application is running on background")
                }
                // Meteredness is read from the system's active network, not from mNetwork.
                if (NetworkStatusTracker.connectivityManager.isActiveNetworkMetered
                    && NetworkStatusTracker.isInBackground
                ) {
                    // active network is metered and we are in background
                    if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
                        Log.d(NetworkStatusTracker.logTag, "[v24] device is in background, returning NOT_CONNECTED")
                    }

                    return NetworkStatusTracker.NOT_CONNECTED
                }
            }

            NetworkStatusTracker.CONNECTED
        } else NetworkStatusTracker.NOT_CONNECTED
    }
}
