/*
 * These helpers touch a view only when the value differs, and return true when something changed.
 * Null and empty input both mean clear or hide. Text is compared by characters only, so a styled
 * text with the same characters as the current one is not applied.
 */
package de.evlator.widget.util

import android.view.View
import android.widget.TextView

inline fun TextView.updateText(textNew: CharSequence?): Boolean {
	return if ((textNew == null) || (textNew.isEmpty())) {
        if ((text?.isNotEmpty() == true)) {
			text = null
			true
		} else false
	} else {
		if (!textNew.contentEquals(text)) {
			text = textNew
			true
		} else false
	}
}

/**
 * Empty input hides the view but leaves the old text in place. Otherwise text and visibility are
 * updated independently, and either change returns true.
 */
inline fun TextView.updateTextAndVisibility(textNew: CharSequence?): Boolean {
	return if ((textNew == null) || (textNew.isEmpty())) {
		if (visibility != View.GONE) {
			visibility = View.GONE
			true
		} else false
	} else {
		var result = false
		if (!textNew.contentEquals(text)) {
			text = textNew
			result = true
		}
		if (visibility != View.VISIBLE) {
			visibility = View.VISIBLE
			result = true
		}
		result
	}
}

inline fun TextView.updateHint(textNew: CharSequence?): Boolean {
	return if ((textNew == null) || (textNew.isEmpty())) {
        if ((hint?.isNotEmpty() == true)) {
			hint = null
			true
		} else false
	} else {
		if (!textNew.contentEquals(hint)) {
			hint = textNew
			true
		} else false
	}
}

inline fun View.updateVisibility(textNew: CharSequence?): Boolean {
	return if ((textNew == null) || (textNew.isEmpty())) {
		if (visibility != View.GONE) {
			visibility = View.GONE
			true
		} else false
	} else {
		if (visibility != View.VISIBLE) {
			visibility = View.VISIBLE
			true
		} else false
	}
}
