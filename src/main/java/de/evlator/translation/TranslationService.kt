/*
 * Process-wide holder of one TranslationProvider and of the listeners registered per translation
 * key. When a key gets its first listener, the provider is told through onTranslationRegistered;
 * each removal reports onTranslationUnregistered along with whether any keys remain. setProvider
 * installs a callback that lets the provider push changes to listeners, and it replays keys
 * registered earlier. Text lookups fall back to a default value, which is the key itself unless
 * one is passed.
 */
package de.evlator.translation

import androidx.annotation.AnyRes
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.annotation.StringRes
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmStatic

object TranslationService {

    /**
     * Created lazily on first registration and accessed under the object's monitor. Copy-on-write
     * lists let a listener add or remove listeners while fireOnTranslationChanged is iterating,
     * without disturbing that loop.
     */
    @Nullable
    private var mChangeListeners: MutableMap<String, CopyOnWriteArrayList<OnTranslationChangeListener>>? = null

    @Nullable
    private var provider: TranslationProvider? = null

    @Synchronized
    fun getProvider(): TranslationProvider? {
        return provider
    }

    @JvmStatic
    fun setProvider(provider: TranslationProvider?) {
        // A null provider throws IllegalArgumentException.
        requireNotNull(provider)
        synchronized(TranslationService) {
            val currentProvider = this.provider
            if (currentProvider != null) {
                // setting the same provider again is allowed
                check(currentProvider === provider) { "translation provider is already set" }
                return
            }
            this.provider = provider
            provider.setTranslationServiceCallback(object : TranslationProvider.TranslationServiceCallback {
                override fun fireOnTranslationChanged(@NonNull key: String) {
                    synchronized(TranslationService) {
                        val changeListeners = mChangeListeners ?: return
                        // Looks up the key as given, as registration stores it.
                        val listeners = changeListeners[key] ?: return
                        for (listener in listeners) {
                            // Listeners run while the service lock is held.
                            listener.onTranslationChanged(key)
                        }
                    }
                }

                override fun hasTranslationListeners(): Boolean {
                    // True if at least one key still has a listener.
                    synchronized(TranslationService) { return mChangeListeners?.values?.any { !it.isEmpty() } ?: false }
                }
            })
            // Keys registered before the provider was set are replayed with true; iterating a copy
            // of the keys keeps the loop off the live key set while it calls into the provider.
            mChangeListeners?.also {
                for (key in it.keys.toList()) {
                    val list = it[key]
                    if (list != null && !list.isEmpty()) {
                        provider.onTranslationRegistered(key, true)
                    }
                }
            }
        }
    }

    // Service API

    @JvmStatic
    fun contains(@NonNull key: String): Boolean {
        // Without a provider, no key is contained.
        return provider?.contains(key) ?: false
    }

    @Nullable
    @JvmStatic
    @JvmOverloads
    fun getText(@NonNull key: String, @Nullable defaultValue: CharSequence? = key): CharSequence? {
        return getText(key, 0, defaultValue)
    }

    fun getText(@NonNull key: String, @StringRes @AnyRes fallbackRes: Int, @Nullable defaultValue: CharSequence? = key): CharSequence? {
        // The default is returned both when there is no provider and when the provider yields
        // null; for example, getText("menu.save") with no provider returns "menu.save".
        return provider?.getText(key, fallbackRes, defaultValue) ?: defaultValue
    }

    /**
     * Supports service[key]; the default value is the key itself.
     */
    operator fun get(key: String): CharSequence? {
        return getText(key)
    }

    @JvmStatic
    @JvmOverloads
    fun getString(@NonNull key: String, @Nullable defaultValue: String? = key): String? {
        return getString(key, 0, defaultValue)
    }

    @JvmStatic
    @JvmOverloads
    fun getString(@NonNull key: String, @StringRes @AnyRes fallbackRes: Int, @Nullable defaultValue: String? = key): String? {
        return provider?.getString(key, fallbackRes, defaultValue) ?: defaultValue
    }

    @Synchronized
    @JvmStatic
    fun addOnTranslationChangeListener(@NonNull key: String, @NonNull listener: OnTranslationChangeListener) {
        if (mChangeListeners == null) {
            mChangeListeners = LinkedHashMap()
        }
        val listeners = mChangeListeners?.let { changeListeners ->
            changeListeners[key] ?: CopyOnWriteArrayList<OnTranslationChangeListener>().also { changeListeners[key] = it }
        } ?: return
        if (listeners.add(listener)) {
            // Only the first listener for a key announces it to the provider, with false marking
            // it as a live registration rather than a replay.
            if (listeners.size == 1) {
                provider?.onTranslationRegistered(key, false)
            }
        } else if (listeners.isEmpty()) {
            mChangeListeners?.remove(key)
        }
    }

    @Synchronized
    @JvmStatic
    fun removeOnTranslationChangeListener(@NonNull key: String, @NonNull listener: OnTranslationChangeListener) {
        mChangeListeners?.let { changeListeners ->
            val listeners = changeListeners[key] ?: return
            if (listeners.remove(listener)) {
                if (listeners.isEmpty()) {
                    changeListeners.remove(key)
                }
                // The second argument becomes true once no key has listeners left.
                provider?.onTranslationUnregistered(key, changeListeners.isEmpty())
            }
        }
    }
}
