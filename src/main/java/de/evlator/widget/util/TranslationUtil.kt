/*
 * Sets a translation key, a resource id, or both on a TextView, as text or hint. Translatable
 * views take it directly, except that hints go this way only for EditText. Other views get a
 * TranslationObject stored under a view tag, one for text and one for hint. The inline overloads
 * only fix the hint flag.
 */
package de.evlator.widget.util

import android.widget.TextView
import de.evlator.translation.Translatable
import de.evlator.widget.EditText
import de.evlator.widgets.R

inline fun TextView.updateTranslation(translationKey: String?) {
	updateTranslation(translationKey, false)
}

inline fun TextView.updateTranslation(translationRes: Int) {
	updateTranslation(translationRes, false)
}

inline fun TextView.updateTranslation(translationKey: String?, translationRes: Int) {
	updateTranslation(translationKey, translationRes, false)
}

inline fun TextView.updateHintTranslation(translationKey: String?) {
	updateTranslation(translationKey, true)
}

inline fun TextView.updateHintTranslation(translationRes: Int) {
	updateTranslation(translationRes, true)
}

inline fun TextView.updateHintTranslation(translationKey: String?, translationRes: Int) {
	updateTranslation(translationKey, translationRes, true)
}

fun TextView.updateTranslation(translationKey: String?, hint: Boolean) {
	if ((this is Translatable) && (!hint || (this is EditText))) this.translationKey = translationKey
	else {
		val tagId = if (hint) R.id.pit_translation_hint else R.id.pit_translation
		val translationObject = getTag(tagId) as? TranslationObject
		if ((translationKey == null) || (translationKey.isEmpty())) {
			// An empty key removes the object only when it has no resource id either. Otherwise
			// the resource translation stays, and the old key stays set.
			if ((translationObject != null) && (translationObject.translationRes == 0)) {
				setTag(tagId, null)
				translationObject.recycle()
			}
		} else {
			if (translationObject != null) {
				translationObject.translationKey = translationKey
			} else {
				// A new object starts with resource 0 and attaches itself to the view on creation.
				setTag(tagId, TranslationObject(this, translationKey, 0, hint))
			}
		}
	}
}

fun TextView.updateTranslation(translationRes: Int, hint: Boolean) {
	if ((this is Translatable) && (!hint || (this is EditText))) this.translationRes = translationRes
	else {
		val tagId = if (hint) R.id.pit_translation_hint else R.id.pit_translation
		val translationObject = getTag(tagId) as? TranslationObject
		if (translationRes == 0) {
            translationObject?.let {
				// Resource 0 removes the object only if it has no key. A key-backed translation is
				// kept, along with its old resource id.
				if (it.translationKey.isNullOrEmpty()) {
					setTag(tagId, null)
					translationObject.recycle()
				}
			}
		} else {
			if (translationObject != null) {
				translationObject.translationRes = translationRes
			} else {
				setTag(tagId, TranslationObject(this, null, translationRes, hint))
			}
		}
	}
}

fun TextView.updateTranslation(translationKey: String?, translationRes: Int, hint: Boolean) {
	if ((this is Translatable) && (!hint || (this is EditText))) setTranslation(translationKey, translationRes)
	else {
		val tagId = if (hint) R.id.pit_translation_hint else R.id.pit_translation
		val translationObject = getTag(tagId) as? TranslationObject
		// Both values are replaced at once here, so clearing needs both to be empty. The object is
		// then untagged and recycled, and a later call creates a fresh one.
		if (((translationKey == null) || (translationKey.isEmpty())) && (translationRes == 0)) {
            if (translationObject != null) {
				setTag(tagId, null)
				translationObject.recycle()
			}
		} else {
			if (translationObject != null) {
				translationObject.setTranslation(translationKey, translationRes)
			} else {
				setTag(tagId, TranslationObject(this, translationKey, translationRes, hint))
			}
		}
	}
}
