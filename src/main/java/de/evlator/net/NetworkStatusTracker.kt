/*
 * Tracks whether the device has network connectivity and tells registered listeners when that
 * changes. A NetworkManager implementation is picked once by SDK level, and initialize fetches the
 * ConnectivityManager and, from API 24, follows process foreground and background through
 * ProcessLifecycleOwner. Adding the first listener registers the network callbacks and computes a
 * fresh status, and removing the last one sends message 0 to the manager's handler. Within this
 * file, updateNetworkReachability is the only place that changes mLastConnectionStatus and
 * mLastNetwork, and it notifies listeners. Until initialize runs or a Context is passed, status
 * queries return UNKNOWN.
 */
package de.evlator.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.IntDef
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import de.evlator.net.internal.NetworkManager
import de.evlator.net.internal.NetworkManager21
import de.evlator.net.internal.NetworkManager23
import de.evlator.net.internal.NetworkManager24
import de.evlator.net.internal.NetworkManager26

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.jvm.JvmStatic

object NetworkStatusTracker {

	@Retention(AnnotationRetention.SOURCE)
	@IntDef(flag = false, value = [
		NetworkStatusTracker.CONNECTED,
		NetworkStatusTracker.NOT_CONNECTED,
		NetworkStatusTracker.UNKNOWN,
	])

	annotation class ConnectionStatus

	interface OnNetworkConnectionStatusChangeListener {

		@ConnectionStatus
		fun onNetworkConnectionStatusChanged(@ConnectionStatus connectionStatus: Int)
	}

	const val CONNECTED = 1

	const val NOT_CONNECTED = 2

	const val UNKNOWN = 3

	@JvmStatic
	fun connectionStatus(): Int {
		return connectionStatus(null, false)
	}

	@JvmStatic
	fun connectionStatus(context: Context): Int {
		return connectionStatus(context, false)
	}

	@JvmStatic
	fun connectionStatus(
		context: Context? = null,
		registeredOnly: Boolean = false
	): Int {
		synchronized(this) {
			if (!mInitialized) {
				// Without a Context the tracker cannot fetch the ConnectivityManager, so an
				// uninitialized tracker reports UNKNOWN.
				if (context == null) return UNKNOWN
				else initialize(context)
			}

			return mNetworkManager.run {
				// Once callbacks are registered, the cached status is returned. With
				// registeredOnly set, UNKNOWN is returned instead of making a direct query.
				if (registered) mLastConnectionStatus
				else if (registeredOnly) UNKNOWN
				else connectionStatus()
			}
		}
	}

	@JvmStatic
	fun registerOnNetworkChangeListener(
		context: Context,
		listener: OnNetworkConnectionStatusChangeListener
	) {
		registerOnNetworkChangeListener(context, listener, true)
	}

	@JvmStatic
	fun registerOnNetworkChangeListener(
		context: Context,
		listener: OnNetworkConnectionStatusChangeListener,
		notifyImmediately: Boolean = true
	) {
		// The locked block returns true when this listener still needs an immediate notification.
		// The notification itself runs after the lock is released.
		if (synchronized(this) {
			initialize(context)

			if (mOnNetworkChangeListeners.add(listener)) {
				if (mOnNetworkChangeListeners.size == 1) {
					with(mNetworkManager) {
						// Cancels any pending message 0, such as the one sent when the last
						// listener was removed, so a new registration is not followed by it.
						mHandler.removeMessages(0)
						if (!registered) {
							// This is a snapshot taken before registering. It lets the code detect
							// whether the update below has already notified every listener,
							// including the new one.
							val connectionStatus = mLastConnectionStatus

							registerNetworkCallbacks(context)
							registered = true

							updateNetworkReachability()

							// If the status changed during registration, updateNetworkReachability
							// has already delivered it, so false suppresses a second call.
							connectionStatus == mLastConnectionStatus
						} else true
					}
				} else true
			} else false
		} && notifyImmediately) {
			val connectionStatus = mLastConnectionStatus
			// Only concrete states are delivered. A listener added while the status is UNKNOWN
			// hears nothing until the status changes.
			if (connectionStatus == CONNECTED || connectionStatus == NOT_CONNECTED) {
				listener.onNetworkConnectionStatusChanged(connectionStatus)
			}
		}
	}

	@JvmStatic
	fun unregisterOnNetworkChangeListener(listener: OnNetworkConnectionStatusChangeListener) {
		unregisterOnNetworkChangeListener(listener, true)
	}

	@JvmStatic
	fun unregisterOnNetworkChangeListener(
		listener: OnNetworkConnectionStatusChangeListener,
		notifyImmediately: Boolean = true
	) {
		synchronized(this) {
			if (mOnNetworkChangeListeners.remove(listener)) {
				if (mOnNetworkChangeListeners.isEmpty()) {
					with(mNetworkManager) {
						// Only one message 0 is queued, however many times the list becomes empty.
						if (!mHandler.hasMessages(0)) mHandler.sendEmptyMessage(0)
					}
				}

				if (notifyImmediately) {
					val connectionStatus = mLastConnectionStatus
					if (connectionStatus == CONNECTED || connectionStatus == NOT_CONNECTED) {
						// The removed listener is told UNKNOWN, but only if it could have seen a
						// concrete state.
						listener.onNetworkConnectionStatusChanged(UNKNOWN)
					}
				}
			}
		}
	}

	var logLevel = Log.WARN

	var logTag = "HCv3.NT"

	/**
	 * This runs once, when the object initializes. For example, API 25 fails the O check and
	 * passes the N check, so it gets NetworkManager24.
	 */
	private val mNetworkManager: NetworkManager = when {
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.O         -> NetworkManager26()
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.N         -> NetworkManager24()
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.M         -> NetworkManager23()
			else                                                   -> NetworkManager21()
	}

	private val mHandler: Handler get() = mNetworkManager.mHandler

	/**
	 * Copy-on-write lets the notification loop iterate over a snapshot while listeners are added
	 * or removed.
	 */
	private val mOnNetworkChangeListeners = CopyOnWriteArrayList<OnNetworkConnectionStatusChangeListener>()

	private var mInitialized = false

	@ConnectionStatus
	private var mLastConnectionStatus = UNKNOWN

	internal lateinit var connectivityManager: ConnectivityManager
		private set

	private var mLastNetwork: Network? = null

	internal var isInBackground = true // we expect to be in background by default even when initialize() is not called!
		/**
		 * A value change re-evaluates reachability under the tracker's lock. Setting the same
		 * value again does nothing.
		 */
		private set(value) {
			synchronized(this) {
				if (field != value) {
					field = value
					updateNetworkReachability()
				}
			}
		}

	@JvmStatic
	fun initialize(context: Context) {
		synchronized(this) {
			if (!mInitialized) {
				// Because the application context is used, the stored manager does not depend on
				// the caller's Context.
				connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
				mInitialized = true

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					fun registerLifecycleObserver() {
						ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {

							override fun onStart(owner: LifecycleOwner) {
								logV { "[Lifecycle] onProcessForeground()" }

								isInBackground = false
							}

							override fun onStop(owner: LifecycleOwner) {
								logV { "[Lifecycle] onProcessBackground()" }

								isInBackground = true
							}
						})
					}

					// Lifecycle observers must be added on the main thread. From any other thread,
					// the registration is posted through mHandler.
					if (Looper.getMainLooper().thread == Thread.currentThread()) registerLifecycleObserver()
					else mHandler.post { registerLifecycleObserver() }
				} else isInBackground = false
			}
		}
	}

	internal fun updateNetworkReachability() {
		// Before callbacks are registered this does nothing, so listeners are never notified from
		// an unregistered state.
		if (!mNetworkManager.registered) return

		logV { "[Tracker] updateNetworkReachability()" }

		@ConnectionStatus
		val connectionStatus = mNetworkManager.connectionStatus()
		@ConnectionStatus
		var oldConnectionStatus = UNKNOWN

		when (connectionStatus) {
			CONNECTED ->
				mNetworkManager.activeNetworkInfo.let { networkInfo ->
					if (networkInfo == null) {
						logE { "[Tracker] no active network info received" }

						// A CONNECTED status with no network info is downgraded to UNKNOWN, and
						// the method returns without notifying anyone.
						mLastConnectionStatus = UNKNOWN

						return
					} else {
						if (networkInfo.state == NetworkInfo.State.DISCONNECTED
								&& networkInfo.detailedState == NetworkInfo.DetailedState.BLOCKED) {
							logW { "[Tracker] active network is in bad state..." }
						}
					}
				}
			else ->
				mLastNetwork = null
		}

		// Moving between networks while staying CONNECTED also notifies listeners. For example, a
		// switch from one network to another keeps the status CONNECTED but changes activeNetwork.
		val hasNetworkChanged = if (connectionStatus == CONNECTED) {
			val currentNetwork = mNetworkManager.activeNetwork
			if (mLastNetwork != currentNetwork) {
				mLastNetwork = currentNetwork

				true
			} else false
		} else false

		val hasStateChanged = if (mLastConnectionStatus != connectionStatus) {
			oldConnectionStatus = mLastConnectionStatus
			mLastConnectionStatus = connectionStatus

			logD {
				"[Tracker] connection status changed from ${
						when (oldConnectionStatus) {
							CONNECTED -> "CONNECTED"
							NOT_CONNECTED -> "NOT_CONNECTED"
							UNKNOWN -> "UNKNOWN"
							else -> "UNEXPECTED($oldConnectionStatus)"
						}
				} to ${
						when (connectionStatus) {
							CONNECTED -> "CONNECTED"
							NOT_CONNECTED -> "NOT_CONNECTED"
							UNKNOWN -> "UNKNOWN"
							else -> "UNEXPECTED($connectionStatus)"
						}
				}"
			}

			true
		} else hasNetworkChanged

		// When reached from the isInBackground setter or from registration, listeners run while
		// the tracker's lock is held.
		if (hasStateChanged) {
			for (changeListener in mOnNetworkChangeListeners.iterator()) {
				changeListener.onNetworkConnectionStatusChanged(connectionStatus)
			}
		}
	}

	/**
	 * The message lambda is evaluated only when logLevel is at or below the priority or the tag is
	 * loggable. With the default WARN, verbose and debug output needs Log.isLoggable to be
	 * enabled.
	 */
	internal inline fun log(priority: Int, msg: () -> String) { if (logLevel <= priority || Log.isLoggable(logTag, priority)) Log.println(priority, logTag, msg()) }

	internal inline fun logV(msg: () -> String) { if (logLevel <= Log.VERBOSE || Log.isLoggable(logTag, Log.VERBOSE)) Log.println(Log.VERBOSE, logTag, msg()) }

	internal inline fun logD(msg: () -> String) { if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) Log.println(Log.DEBUG, logTag, msg()) }

	internal inline fun logI(msg: () -> String) { if (logLevel <= Log.INFO || Log.isLoggable(logTag, Log.INFO)) Log.println(Log.INFO, logTag, msg()) }

	internal inline fun logW(msg: () -> String) { if (logLevel <= Log.WARN || Log.isLoggable(logTag, Log.WARN)) Log.println(Log.WARN, logTag, msg()) }

	internal inline fun logE(msg: () -> String) { if (logLevel <= Log.ERROR || Log.isLoggable(logTag, Log.ERROR)) Log.println(Log.ERROR, logTag, msg()) }
}
