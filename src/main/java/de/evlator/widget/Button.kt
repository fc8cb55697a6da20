/*
 * Material button that takes its translatable text through a helper and ignores setText calls
 * whose content matches the last text it set. The helper is notified of drawable-state changes,
 * drawing, attach and detach after the superclass has handled each one. During measuring it is
 * called once before and once after the superclass measures. mTextOriginal keeps the last text
 * passed to super.setText, and the duplicate check compares against it.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.google.android.material.R
import de.evlator.translation.Translatable

@Suppress("MemberVisibilityCanBePrivate")
open class Button @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.materialButtonStyle)
	: com.google.android.material.button.MaterialButton(context, attrs, defStyleAttr), Translatable {

	/**
	 * Reached through ?. because callbacks can arrive before init assigns it.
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
	private var mTextOriginal: CharSequence = text

	init {
		mTextHelper = ButtonTextHelper(this, attrs, defStyleAttr)
	}

	override fun setText(text: CharSequence?, type: BufferType) {
		@Suppress("NAME_SHADOWING")
		val text = text ?: ""

		if (text.contentEquals(mTextOriginal)) {
			return
		}

		mTextOriginal = text
		super.setText(text, type)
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

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		mTextHelper?.onAttachedToWindow()
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		mTextHelper?.onDetachedFromWindow()
	}
}
