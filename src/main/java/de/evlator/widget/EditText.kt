/*
 * Edit text whose hint is a translation and can be hidden while the field has focus, set by the
 * pitHintFocusHide attribute and stored as a bit in mFlags. The helper built in init overrides
 * updateTranslation so that translated text goes into the hint rather than the text.
 * onFocusChanged moves the hint into mLastHint on focus and puts it back on blur. While the field
 * is focused, the translation callback writes into that stash, so a new translation does not show
 * until focus leaves.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import de.evlator.translation.Translatable
import de.evlator.widgets.R

@Suppress("MemberVisibilityCanBePrivate")
open class EditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle)
	: androidx.appcompat.widget.AppCompatEditText(context, attrs, defStyleAttr), Translatable {

	companion object {
		private const val FLAG_HINT_FOCUS_HIDE = 0x01
	}

	/**
	 * Reached with ?. since overrides may run before init assigns it.
	 */
	private val mTextHelper: TextHelper?
	override var translationKey: String?
		get() = mTextHelper?.translationKey
		set(translationKey) { mTextHelper?.translationKey = translationKey }
	override var translationRes: Int
		get() = mTextHelper?.translationRes ?: 0
		set(translationRes) { mTextHelper?.translationRes = translationRes }
	override fun setTranslation(translationKey: String?, translationRes: Int) {
		mTextHelper?.setTranslation(translationKey, translationRes)
	}
	private var mLastHint: CharSequence? = null
	private var mFlags = 0

	init {
		context.theme.obtainStyledAttributes(attrs, R.styleable.EditText, defStyleAttr, 0).let { a ->
			for (i in 0 until a.indexCount) {
				val attr = a.getIndex(i)
				if (attr == R.styleable.EditText_pitHintFocusHide) {
					// Clears the bit, then sets it again only when the attribute is true.
					mFlags = mFlags and FLAG_HINT_FOCUS_HIDE.inv() or (if (a.getBoolean(attr, false)) FLAG_HINT_FOCUS_HIDE else 0)
				}
			}

			a.recycle()
		}

		mTextHelper = object : TextHelper(this, attrs, defStyleAttr) {
			override fun updateTranslation(translationSequence: CharSequence?, translationString: String?) {
				if (mFlags and FLAG_HINT_FOCUS_HIDE != 0 && isFocused) {
					mLastHint = translationSequence
				} else if (!hint.contentEquals(translationSequence)) {
					hint = translationSequence
				}
			}
		}
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		mTextHelper?.onAttachedToWindow()
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		mTextHelper?.onDetachedFromWindow()
	}

	override fun drawableStateChanged() {
		super.drawableStateChanged()
		mTextHelper?.drawableStateChanged()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		mTextHelper?.onDraw(canvas)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		mTextHelper?.onPreMeasure(widthMeasureSpec, heightMeasureSpec)
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		mTextHelper?.onPostMeasure()
	}

	override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
		// The hint swap happens before the superclass handles the focus change; on blur the stash
		// is emptied after restoring, so mLastHint holds a value only while focused.
		if (mFlags and FLAG_HINT_FOCUS_HIDE != 0) {
			if (focused) {
				mLastHint = hint
				hint = null
			} else {
				hint = mLastHint
				mLastHint = null
			}
		}

		super.onFocusChanged(focused, direction, previouslyFocusedRect)
	}
}
