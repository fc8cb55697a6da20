/*
 * Keeps a Translation attached only while its TextView is in a window, and writes each update into
 * the view's text or, for a hint, its hint. The init block attaches at once if the view is already
 * attached; recycle unhooks the listener and detaches.
 */
package de.evlator.widget.util

import android.view.View
import android.widget.TextView
import de.evlator.translation.Translation

internal class TranslationObject(private val mView: TextView, translationKey: String?, translationRes: Int, private val mHint: Boolean) : Translation(translationKey, translationRes), View.OnAttachStateChangeListener {
	init {
		mView.addOnAttachStateChangeListener(this)
		if (mView.isAttachedToWindow) {
			attach(mView.resources)
		}
	}

	override fun onViewAttachedToWindow(view: View) {
		attach(mView.resources)
	}

	override fun onViewDetachedFromWindow(view: View) {
		detach()
	}

	override fun updateTranslation(translationText: CharSequence?, translationString: String?) {
		if (mHint) mView.updateHint(translationText)
		else mView.updateText(translationText)
	}

	fun recycle() {
		mView.removeOnAttachStateChangeListener(this)
		if (mView.isAttachedToWindow) {
			detach()
		}
	}
}
