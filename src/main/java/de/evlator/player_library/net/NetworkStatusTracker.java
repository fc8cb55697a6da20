/*
 * Tracks whether the device has a connected network and tells registered listeners when it comes
 * up or goes down. The receiver component is enabled through PackageManager when the first
 * listener registers and disabled when the last one leaves. All static state (listener list,
 * tracking flag and cached hasNetwork) is guarded by the class lock, which onReceive also takes.
 * onReceive compares each broadcast with the cached state, so listeners hear only about changes.
 */
package de.evlator.player_library.net;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.core.net.ConnectivityManagerCompat;

import de.evlator.player_library.util.Log;

import java.util.LinkedList;

public class NetworkStatusTracker extends BroadcastReceiver {
    private final static String TAG = "NetworkStatusTracker";

    /**
     * Registered listeners, kept free of duplicates by addListener.
     */
    private static LinkedList<INetworkListener> listenersNetwork = new LinkedList<INetworkListener>();

    private static boolean isTracking;

    /**
     * Last known state, updated by isNetworkUp and onReceive and compared against to detect
     * transitions.
     */
    private static boolean hasNetwork;

    public synchronized static boolean isNetworkUp(Context context) {
        // Without a context no query is possible, so the cached state is returned unchanged.
        if (context == null)
            return hasNetwork;
        hasNetwork = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo network = cm.getActiveNetworkInfo();
            hasNetwork = network != null && network.isConnected();
        }
        return hasNetwork;
    }

    public synchronized static void addListener(Context context, INetworkListener listener) {
        // The receiver is enabled before the first listener is stored.
        if (listenersNetwork.isEmpty())
            startTracking(context);
        if (!listenersNetwork.contains(listener))
            listenersNetwork.add(listener);
    }

    public synchronized static void removeListener(Context context, INetworkListener listener) {
        listenersNetwork.remove(listener);
        // The receiver is disabled once no listener remains.
        if (listenersNetwork.isEmpty())
            stopTracking(context);
    }

    private synchronized static void fireNetworkUp() {
        if (!listenersNetwork.isEmpty()) {
            INetworkListener[] listeners;
            // Iterating over a copy lets a listener add or remove itself during the callback; the
            // class lock is reentrant, so such a call does not block.
            listeners = listenersNetwork.toArray(new INetworkListener[listenersNetwork.size()]);
            for (INetworkListener listener : listeners)
                listener.onNetworkUp();
        }

    }

    private synchronized static void fireNetworkDown() {
        if (!listenersNetwork.isEmpty()) {
            INetworkListener[] listeners;
            listeners = listenersNetwork.toArray(new INetworkListener[listenersNetwork.size()]);
            for (INetworkListener listener : listeners)
                listener.onNetworkDown();
        }
    }

    private synchronized static void startTracking(Context context) {
        if (!isTracking) {
            ComponentName receiver = new ComponentName(context, NetworkStatusTracker.class);
            PackageManager pm = context.getPackageManager();
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            isTracking = true;
        }
    }

    private synchronized static void stopTracking(Context context) {
        if (isTracking) {
            ComponentName receiver = new ComponentName(context, NetworkStatusTracker.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            isTracking = false;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
        // Serializes with addListener, removeListener and isNetworkUp so that hasNetwork is read
        // and updated consistently.
        synchronized (NetworkStatusTracker.class) {
            NetworkInfo networkInfo;
            try {
                ConnectivityManager connectivityManager = ((ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE));
                networkInfo = connectivityManager != null ? ConnectivityManagerCompat.getNetworkInfoFromBroadcast(
                        connectivityManager, intent) : null;
                // If the compat helper yields nothing, the NetworkInfo extra is read directly, but
                // only for the Wi-Fi state-change and connectivity-change actions.
                if (networkInfo == null) {
                    if (TextUtils.equals(intent.getAction(), android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION))
                        networkInfo = intent
                                .getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO);
                    else if (TextUtils.equals(intent.getAction(),
                            android.net.ConnectivityManager.CONNECTIVITY_ACTION))
                        networkInfo = intent
                                .getParcelableExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO);
                }
            } catch (Throwable e) {
                // Any failure while reading the broadcast is logged and the event is ignored,
                // leaving hasNetwork as it was.
                Log.e(this, e);
                return;
            }
            boolean fireOnUp = false, fireOnDown = false;
            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    // Only a transition notifies listeners; a connected report while already up
                    // fires nothing.
                    fireOnUp = !hasNetwork;
                    hasNetwork = true;
                } else {
                    if (hasNetwork) {
                        // One interface dropping need not mean the device is offline. isNetworkUp
                        // re-queries the active network and also updates hasNetwork, and down
                        // fires only if no network remains.
                        fireOnDown = !isNetworkUp(context);
                    }
                }
            } else {
                // With no info in the broadcast, the old state is kept, the system is queried, and
                // whichever transition happened is fired.
                boolean up = hasNetwork;
                if (isNetworkUp(context)) {
                    if (!up)
                        fireOnUp = true;
                } else {
                    if (up)
                        fireOnDown = true;
                }
            }
            // At most one event fires per broadcast, and up takes precedence.
            if (fireOnUp)
                fireNetworkUp();
            else if (fireOnDown)
                fireNetworkDown();
        }
    }
}
