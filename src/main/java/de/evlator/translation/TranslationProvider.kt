package de.evlator.translation

/**
 * The source of translated texts, handed to TranslationService.setProvider by the library's user.
 */
interface TranslationProvider {

    interface TranslationServiceCallback {
        fun fireOnTranslationChanged(key: String)
        fun hasTranslationListeners(): Boolean
    }

    fun setTranslationServiceCallback(callback: TranslationServiceCallback)

    /**
     * replay is true when keys that already had listeners are passed on once the provider is set.
     */
    fun onTranslationRegistered(key: String, replay: Boolean)

    fun onTranslationUnregistered(key: String, noListenersLeft: Boolean)

    fun contains(key: String): Boolean

    fun getText(key: String, fallbackRes: Int, defaultValue: CharSequence?): CharSequence?

    fun getString(key: String, fallbackRes: Int, defaultValue: String?): String?
}
