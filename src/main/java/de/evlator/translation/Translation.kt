/*
 * Binds a displayed value either to a key served by TranslationService or to an Android string
 * resource, and delivers the chosen text to the subclass through updateTranslation. attach
 * registers this object as a change listener for its key and loads the first value. setTranslation
 * handles key or resource changes, onTranslationChanged reacts to provider updates, and detach
 * unregisters. The key wins whenever no resource is set or the provider contains the key;
 * otherwise the resource is used as a fallback. Before attach, setters only store the key and
 * resource.
 */
package de.evlator.translation

import android.content.res.Resources
import androidx.annotation.AnyRes
import androidx.annotation.Nullable
import androidx.annotation.StringRes

abstract class Translation(translationKey: String? = null, translationRes: Int = 0) : Translatable, OnTranslationChangeListener {

    /**
     * Holds PFLAG_* bits recording which source last fed updateTranslation; detach clears both, so
     * the next attach starts fresh.
     */
    private var mFlags: Int = 0

    /**
     * Non-null only between attach and detach, and its presence is what lets setTranslation and
     * onTranslationChanged produce output.
     */
    private var mResources: Resources? = null

    private var mTranslationKey: String? = translationKey
    private var mTranslationRes: Int = translationRes

    // Implementation of Translatable

    override var translationKey: String?
        get() = mTranslationKey
        set(@Nullable value) {
            // Routed through setTranslation so that listener registration and refreshing follow
            // the change.
            setTranslation(value, mTranslationRes)
        }

    @get:StringRes
    @get:AnyRes
    @setparam:StringRes
    @setparam:AnyRes
    override var translationRes: Int
        get() = mTranslationRes
        set(value) {
            setTranslation(mTranslationKey, value)
        }

    /**
     * Reattaching the same Resources instance returns early, so the listener is never added twice;
     * a different instance is detached first.
     */
    fun attach(resources: Resources) {
        val curResources = mResources
        if (curResources != null) {
            if (curResources === resources) {
                return
            }
            detach()
        }
        mResources = resources
        val translationKey = mTranslationKey
        val translationRes = mTranslationRes
        if (translationKey != null) {
            TranslationService.addOnTranslationChangeListener(translationKey, this)
            // Example: key "title" with a nonzero res and a provider lacking "title" skips this
            // branch and loads the resource instead.
            if (translationRes == 0 || TranslationService.contains(translationKey)) {
                mFlags = (mFlags and PFLAG_TRANSLATION_RES_USED.inv()) or PFLAG_TRANSLATION_KEY_USED
                updateTranslation(TranslationService.getText(translationKey), TranslationService.getString(translationKey))
            } else if ((mFlags and PFLAG_TRANSLATION_RES_USED) == 0) {
                mFlags = mFlags or PFLAG_TRANSLATION_RES_USED
                // Empty resource text is turned into null, so the subclass sees absence the same
                // way from both sources.
                val text = resources.getText(translationRes).let { if (it.isNotEmpty()) it else null }
                val string = resources.getString(translationRes).let { if (it.isNotEmpty()) it else null }
                updateTranslation(text, string)
            }
        } else if (translationRes != 0 && (mFlags and PFLAG_TRANSLATION_RES_USED) == 0) {
            mFlags = mFlags or PFLAG_TRANSLATION_RES_USED
            val text = resources.getText(translationRes).let { if (it.isNotEmpty()) it else null }
            val string = resources.getString(translationRes).let { if (it.isNotEmpty()) it else null }
            updateTranslation(text, string)
        }
    }

    /**
     * No-op when not attached; updateTranslation is not called here, so the last delivered value
     * stays with the subclass.
     */
    fun detach() {
        mResources ?: return
        mResources = null
        val translationKey = mTranslationKey
        if (translationKey != null) {
            TranslationService.removeOnTranslationChangeListener(translationKey, this)
        }
        mFlags = mFlags and (PFLAG_TRANSLATION_KEY_USED or PFLAG_TRANSLATION_RES_USED).inv()
    }

    /**
     * When detached, this only stores the key and resource; nothing is loaded until attach.
     */
    override fun setTranslation(@Nullable translationKey: String?, @StringRes @AnyRes translationRes: Int) {
        val resources = mResources
        val curTranslationKey = mTranslationKey
        if (curTranslationKey != translationKey) {
            // translationKey has changed
            if (resources != null) {
                if (curTranslationKey != null) {
                    TranslationService.removeOnTranslationChangeListener(curTranslationKey, this)
                }
                // Falling back happens only if the removed key was the active source; otherwise
                // the current output is left alone.
                if (translationKey == null && (mFlags and PFLAG_TRANSLATION_KEY_USED) != 0) {
                    // translationKey has been removed
                    mTranslationRes = translationRes
                    if (translationRes == 0) {
                        // translationRes is also not set - just remove the translated value
                        mFlags = mFlags and PFLAG_TRANSLATION_KEY_USED.inv()
                        updateTranslation(null, null)
                    } else {
                        // use new translationRes, translationKey is not used anymore
                        mFlags = (mFlags and PFLAG_TRANSLATION_KEY_USED.inv()) or PFLAG_TRANSLATION_RES_USED
                        val text = resources.getText(translationRes).let { if (it.isNotEmpty()) it else null }
                        val string = resources.getString(translationRes).let { if (it.isNotEmpty()) it else null }
                        updateTranslation(text, string)
                    }
                }
            }
            mTranslationKey = translationKey
            if (translationKey != null && resources != null) {
                TranslationService.addOnTranslationChangeListener(translationKey, this)
                if (translationRes == 0 || TranslationService.contains(translationKey)) {
                    // the provider contains the translationKey, so translationRes can be forgotten
                    mTranslationRes = 0
                    mFlags = (mFlags and PFLAG_TRANSLATION_RES_USED.inv()) or PFLAG_TRANSLATION_KEY_USED
                    updateTranslation(TranslationService.getText(translationKey), TranslationService.getString(translationKey))
                } else if (mTranslationRes != translationRes || (mFlags and PFLAG_TRANSLATION_RES_USED) == 0) {
                    // use new translationRes, because translationKey is not supported yet
                    mTranslationRes = translationRes
                    mFlags = mFlags or PFLAG_TRANSLATION_RES_USED
                    val text = resources.getText(translationRes).let { if (it.isNotEmpty()) it else null }
                    val string = resources.getString(translationRes).let { if (it.isNotEmpty()) it else null }
                    updateTranslation(text, string)
                }
            }
        }
        // A resource change alone refreshes output only when the resource is the active source;
        // with the key active it is just stored.
        if (mTranslationRes != translationRes) {
            mTranslationRes = translationRes
            if (resources != null && (mFlags and PFLAG_TRANSLATION_RES_USED) != 0) {
                if (translationRes != 0) {
                    val text = resources.getText(translationRes).let { if (it.isNotEmpty()) it else null }
                    val string = resources.getString(translationRes).let { if (it.isNotEmpty()) it else null }
                    updateTranslation(text, string)
                } else {
                    updateTranslation(null, null)
                }
            }
        }
    }

    /**
     * Uses the reported key rather than mTranslationKey, and ignores notifications while detached.
     * If the resource is already the active source and the provider still lacks the key, nothing
     * is delivered.
     */
    override fun onTranslationChanged(key: String) {
        val resources = mResources ?: return
        val translationRes = mTranslationRes
        if (translationRes == 0 || TranslationService.contains(key)) {
            mFlags = (mFlags and PFLAG_TRANSLATION_RES_USED.inv()) or PFLAG_TRANSLATION_KEY_USED
            updateTranslation(TranslationService.getText(key), TranslationService.getString(key))
        } else if (translationRes != 0 && (mFlags and PFLAG_TRANSLATION_RES_USED) == 0) {
            mFlags = (mFlags and PFLAG_TRANSLATION_KEY_USED.inv()) or PFLAG_TRANSLATION_RES_USED
            val text = resources.getText(translationRes).let { if (it.isNotEmpty()) it else null }
            val string = resources.getString(translationRes).let { if (it.isNotEmpty()) it else null }
            updateTranslation(text, string)
        }
    }

    // Internal

    abstract fun updateTranslation(@Nullable translationText: CharSequence?, @Nullable translationString: String?)

    companion object {
        // Two separate bits, combined with or and cleared with and plus inv.
        private const val PFLAG_TRANSLATION_KEY_USED = 0x1
        private const val PFLAG_TRANSLATION_RES_USED = 0x2
    }
}
