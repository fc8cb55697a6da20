package de.evlator.translation

/**
 * A view or object whose text comes from a translation key, falling back to a string resource.
 */
interface Translatable {
    var translationKey: String?
    var translationRes: Int

    fun setTranslation(translationKey: String?, translationRes: Int)
}
