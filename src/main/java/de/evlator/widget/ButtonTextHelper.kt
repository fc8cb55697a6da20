package de.evlator.widget

import android.util.AttributeSet
import android.widget.TextView

/**
 * A button shows its translation as its text.
 */
internal class ButtonTextHelper(private val mView: TextView, attrs: AttributeSet?, defStyleAttr: Int) : TextHelper(mView, attrs, defStyleAttr) {
	override fun updateTranslation(translationSequence: CharSequence?, translationString: String?) {
		mView.text = translationSequence
	}
}
