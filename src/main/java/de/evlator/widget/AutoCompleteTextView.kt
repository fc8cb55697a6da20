/*
 * Extends the Material auto-complete field with translatable text and an option to open its
 * suggestion list as soon as it gains focus. The translation properties and the draw,
 * drawable-state and attach callbacks all forward to a helper. That helper is built at the end of
 * init, after the pitFilterOnFocus attribute has been read into mFilterOnFocus. That mode then
 * drives both enoughToFilter and onFocusChanged. Every dropdown they open goes through
 * showDropDown, which only shows while the view is attached to a window.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import com.google.android.material.R
import de.evlator.translation.Translatable

@Suppress("MemberVisibilityCanBePrivate")
open class AutoCompleteTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.autoCompleteTextViewStyle)
	: com.google.android.material.textfield.MaterialAutoCompleteTextView(context, attrs, defStyleAttr), Translatable {

	/**
	 * Nullable and reached with ?. so that overrides called before init assigns it, for instance
	 * from the superclass constructor, do nothing.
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

	override fun drawableStateChanged() {
		super.drawableStateChanged()
		mTextHelper?.drawableStateChanged()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		mTextHelper?.onDraw(canvas)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		mTextHelper?.onAttachedToWindow()
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		mTextHelper?.onDetachedFromWindow()
	}

	companion object {
		private const val FILTER_ON_FOCUS_NEVER = 0
		private const val FILTER_ON_FOCUS_THRESHOLD = 1
		private const val FILTER_ON_FOCUS_ALWAYS = 2
	}

	/**
	 * Holds one of the three FILTER_ON_FOCUS values; with NEVER, gaining focus adds nothing to the
	 * superclass behaviour.
	 */
	private var mFilterOnFocus = FILTER_ON_FOCUS_NEVER

	init {
		context.theme.obtainStyledAttributes(attrs, de.evlator.widgets.R.styleable.AutoCompleteTextView, defStyleAttr, 0).let { a ->
			for (i in 0 until a.indexCount) {
				val attr = a.getIndex(i)
				if (attr == de.evlator.widgets.R.styleable.AutoCompleteTextView_pitFilterOnFocus) {
					mFilterOnFocus = a.getInt(attr, FILTER_ON_FOCUS_NEVER)
				}
			}
			a.recycle()
		}

		mTextHelper = AutoCompleteTextViewTextHelper(this, attrs, defStyleAttr)
	}

	override fun enoughToFilter(): Boolean {
		// In ALWAYS mode a focused field counts as ready to filter even with empty text; otherwise
		// the superclass threshold check decides.
		return (mFilterOnFocus == FILTER_ON_FOCUS_ALWAYS && isFocused) || super.enoughToFilter()
	}

	override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect)
		if (focused) {
			when (mFilterOnFocus) {
				FILTER_ON_FOCUS_THRESHOLD -> {
					// Needs a filter and enough typed text: with threshold 2, the text "a" opens
					// nothing and "ab" opens the list; dismissing first makes an open list show
					// again.
					if (text?.let { it.length >= threshold && filter != null } == true) {
						if (isPopupShowing) {
							dismissDropDown()
						}
						showDropDown()
					}
				}
				FILTER_ON_FOCUS_ALWAYS -> {
					if (filter != null) {
						if (isPopupShowing) {
							dismissDropDown()
						}
						showDropDown()
					}
				}
			}
		}
	}

	override fun showDropDown() {
		if (isAttachedToWindow) {
			super.showDropDown()
		}
	}
}
