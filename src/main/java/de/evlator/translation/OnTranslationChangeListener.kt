/*
 * Callback that receives the key of a translation that changed.
 */
package de.evlator.translation

interface OnTranslationChangeListener {
    fun onTranslationChanged(key: String)
}
