package de.evlator.widget

import android.util.AttributeSet
import android.widget.TextView
import de.evlator.widget.util.updateHint

/**
 * An input field shows its translation as its hint, like EditText, so typed text stays untouched.
 */
internal class AutoCompleteTextViewTextHelper(private val mView: TextView, attrs: AttributeSet?, defStyleAttr: Int) : TextHelper(mView, attrs, defStyleAttr) {
	override fun updateTranslation(translationSequence: CharSequence?, translationString: String?) {
		mView.updateHint(translationSequence)
	}
}
