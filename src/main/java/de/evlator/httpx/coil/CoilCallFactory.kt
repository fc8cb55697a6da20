/*
 * Extends Coil's ImageLoader setup. One function gives the builder a disk cache sized from the
 * device's storage plus a CoilCallFactory. The other reaches into a built loader by reflection and
 * replaces its network observer with NetworkStatusTracker callbacks.
 */
package de.evlator.httpx.coil

import android.content.Context
import android.os.StatFs
import coil.ImageLoader
import coil.disk.DiskCache
import coil.network.NetworkObserver
import coil.util.SystemCallbacks
import de.evlator.net.NetworkStatusTracker
import java.io.File

fun ImageLoader.Builder.configureCallFactoryAndDiskCache(
    context: Context,
    minCacheSize: Long = 5L * 1024 * 1024,
    maxCacheSize: Long = 50L * 1024 * 1024,
): ImageLoader.Builder {
    return diskCache {
        val diskCacheDir = File(context.applicationContext.cacheDir, "image_cache")
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs()
        }
        // Starts at the minimum, so a failing StatFs still yields a usable size.
        var cacheSize = minCacheSize
        try {
            val diskCacheStats = StatFs(diskCacheDir.absolutePath)
            // Takes 2% of the volume's total size before clamping. With the defaults, a 32 GiB
            // volume (about 687 MB) is cut to 50 MiB, and a 200 MiB volume (4 MiB) is raised to 5
            // MiB.
            cacheSize = diskCacheStats.blockCountLong * diskCacheStats.blockSizeLong / 50
        } catch (e: IllegalArgumentException) {
            // ignore
        }
        DiskCache.Builder()
            .directory(diskCacheDir)
            .maxSizeBytes(cacheSize.coerceIn(minCacheSize, maxCacheSize))
            .build()
    }
        .callFactory(CoilCallFactory())
}

fun ImageLoader.replaceNetworkObserver(context: Context): ImageLoader {
    // Any reflection or cast failure is swallowed, and the early returns leave the whole function,
    // so the loader is returned in every case.
    kotlin.runCatching {
        // Only looks at fields declared on the loader's runtime class, taking the first one typed
        // as SystemCallbacks.
        val systemCallbacksField = javaClass
            .declaredFields
            .firstOrNull {
                it.type == SystemCallbacks::class.java
            } ?: return this
        val networkObserverField = systemCallbacksField
            .type
            .declaredFields
            .firstOrNull {
                it.type == NetworkObserver::class.java
            } ?: return this
        systemCallbacksField.isAccessible = true
        networkObserverField.isAccessible = true

        val systemCallbacks = systemCallbacksField.get(this) as SystemCallbacks
        val networkObserver = networkObserverField.get(systemCallbacks) as NetworkObserver
        // Stops Coil's own monitoring, so only the tracker's callbacks below drive the online
        // state.
        networkObserver.shutdown()

        NetworkStatusTracker.registerOnNetworkChangeListener(
            context,
            object : NetworkStatusTracker.OnNetworkConnectionStatusChangeListener {
                override fun onNetworkConnectionStatusChanged(connectionStatus: Int) {
                    // The listener removes itself the first time it fires after the loader's
                    // callbacks have been shut down.
                    val shutdown = systemCallbacks.isShutdown
                    if (shutdown) {
                        NetworkStatusTracker
                            .unregisterOnNetworkChangeListener(
                                this
                            )
                        return
                    }

                    val isOnline = systemCallbacks.isOnline
                    // Forwards only when the current state disagrees with status != NOT_CONNECTED, so repeated
                    // statuses cause no change.
                    if (isOnline == (connectionStatus == NetworkStatusTracker.NOT_CONNECTED)) {
                        systemCallbacks.onConnectivityChange(connectionStatus != NetworkStatusTracker.NOT_CONNECTED)
                    }
                }
            }
        )
    }
    return this
}
