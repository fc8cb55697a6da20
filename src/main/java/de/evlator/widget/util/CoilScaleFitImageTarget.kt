/*
 * Same retry-on-reconnect behaviour as the ImageView target, built on GenericViewTarget for
 * ScaleFitImageView and setting drawables through setImageDrawable. The pit_image tag identifies
 * the live target, and networkRegistered prevents a second listener registration.
 * onNetworkConnectionStatusChanged re-enqueues the saved imageRequest once the network is
 * connected.
 */
package de.evlator.widget.util

import android.graphics.drawable.Drawable

import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.GenericViewTarget

import de.evlator.net.NetworkStatusTracker
import de.evlator.widget.ScaleFitImageView
import de.evlator.widgets.R

internal class CoilScaleFitImageTarget(override val view: ScaleFitImageView, val data: Any?, val fallbackDrawableRes: Int) : GenericViewTarget<ScaleFitImageView>(), CoilTarget {
    override var imageRequest: ImageRequest? = null
    var disposable: Disposable? = null

    /**
     * Reads and writes go through only while this object is still the view's tagged target.
     */
    override var drawable: Drawable?
        get() = if (view.getTag(R.id.pit_image) === this) view.drawable else null
        set(value) {
            if (view.getTag(R.id.pit_image) === this) {
                view.setImageDrawable(value)
            }
        }

    private var networkRegistered: Boolean = false

    /**
     * Targets for the same view compare equal, whatever their data or fallback.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || (other is CoilScaleFitImageTarget && view == other.view)
    }

    override fun hashCode(): Int {
        return view.hashCode()
    }

    override fun onSuccess(result: Drawable) {
        super.onSuccess(result)
        if (networkRegistered) {
            networkRegistered = false
            NetworkStatusTracker.unregisterOnNetworkChangeListener(this, false)
        }
    }

    override fun onError(error: Drawable?) {
        super.onError(error)
        // Registers for network changes only when the error happened while not connected.
        if (!networkRegistered && NetworkStatusTracker.connectionStatus(view.context) != NetworkStatusTracker.CONNECTED) {
            networkRegistered = true
            NetworkStatusTracker.registerOnNetworkChangeListener(view.context, this, false)
        }
    }

    override fun onNetworkConnectionStatusChanged(connectionStatus: Int) {
        // Any status other than CONNECTED is ignored, and the listener stays registered.
        if (connectionStatus != NetworkStatusTracker.CONNECTED) {
            return
        }
        networkRegistered = false
        NetworkStatusTracker.unregisterOnNetworkChangeListener(this, false)
        disposable = Coil.imageLoader(view.context).enqueue(imageRequest!!)
    }

    /**
     * Cancels the running load and drops the network listener. loadCoil calls it before replacing
     * or clearing the target.
     */
    override fun dispose() {
        disposable?.dispose()
        if (networkRegistered) {
            networkRegistered = false
            NetworkStatusTracker.unregisterOnNetworkChangeListener(this, false)
        }
    }
}
