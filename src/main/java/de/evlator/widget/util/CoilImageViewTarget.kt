/*
 * A Coil ImageViewTarget that remembers its request and, after a failed load while offline, waits
 * for connectivity to enqueue the same request again. The view's pit_image tag marks which target
 * is current, and drawable access is ignored for any other target. The networkRegistered flag
 * keeps the listener registered at most once. It is cleared on success, on reconnect or on
 * dispose.
 */
package de.evlator.widget.util

import android.graphics.drawable.Drawable
import android.widget.ImageView

import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.ImageViewTarget

import de.evlator.net.NetworkStatusTracker
import de.evlator.widgets.R

internal class CoilImageViewTarget(view: ImageView, val data: Any?, val fallbackDrawableRes: Int) : ImageViewTarget(view), CoilTarget {
    override var imageRequest: ImageRequest? = null
    var disposable: Disposable? = null

    /**
     * The identity check on the tag stops a replaced target from reading or overwriting the image
     * set by its successor.
     */
    override var drawable: Drawable?
        get() = if (view.getTag(R.id.pit_image) === this) super.drawable else null
        set(value) {
            if (view.getTag(R.id.pit_image) === this) {
                super.drawable = value
            }
        }

    private var networkRegistered: Boolean = false

    override fun onSuccess(result: Drawable) {
        super.onSuccess(result)
        if (networkRegistered) {
            networkRegistered = false
            NetworkStatusTracker.unregisterOnNetworkChangeListener(this, false)
        }
    }

    override fun onError(error: Drawable?) {
        super.onError(error)
        // Registers only when not connected, so an error while online is left as it is.
        if (!networkRegistered && NetworkStatusTracker.connectionStatus(view.context) != NetworkStatusTracker.CONNECTED) {
            networkRegistered = true
            NetworkStatusTracker.registerOnNetworkChangeListener(view.context, this, false)
        }
    }

    override fun onNetworkConnectionStatusChanged(connectionStatus: Int) {
        if (connectionStatus != NetworkStatusTracker.CONNECTED) {
            return
        }
        networkRegistered = false
        NetworkStatusTracker.unregisterOnNetworkChangeListener(this, false)
        // Relies on imageRequest having been set before the first enqueue, as loadCoil does.
        disposable = Coil.imageLoader(view.context).enqueue(imageRequest!!)
    }

    override fun dispose() {
        disposable?.dispose()
        if (networkRegistered) {
            networkRegistered = false
            NetworkStatusTracker.unregisterOnNetworkChangeListener(this, false)
        }
    }
}
