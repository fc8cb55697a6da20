package de.evlator.translation

import android.app.Activity
import android.widget.FrameLayout
import de.evlator.widget.TextView
import de.evlator.widgets.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** How a TextView picks its text from a translation key, its fallback resource and the provider. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TranslationTest {

    /** A dictionary the test fills; the library's user hands in such a provider. */
    private object Dictionary : TranslationProvider {
        val texts = HashMap<String, String>()
        var callback: TranslationProvider.TranslationServiceCallback? = null

        fun put(key: String, text: String) {
            texts[key] = text
            callback!!.fireOnTranslationChanged(key)
        }

        override fun setTranslationServiceCallback(callback: TranslationProvider.TranslationServiceCallback) {
            this.callback = callback
        }

        override fun onTranslationRegistered(key: String, replay: Boolean) {}
        override fun onTranslationUnregistered(key: String, noListenersLeft: Boolean) {}
        override fun contains(key: String) = texts.containsKey(key)
        override fun getText(key: String, fallbackRes: Int, defaultValue: CharSequence?) = texts[key] ?: defaultValue
        override fun getString(key: String, fallbackRes: Int, defaultValue: String?) = texts[key] ?: defaultValue
    }

    @Before
    fun setUp() {
        Dictionary.texts.clear()
        TranslationService.setProvider(Dictionary)
    }

    @Test
    fun keyWinsOverResourceOnceTheProviderHasIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity).also { activity.setContentView(it) }
        val ok = activity.getString(android.R.string.ok)
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.pitTranslationKey, "TITLE")
            .addAttribute(R.attr.pitTranslationRes, "@android:string/ok")
            .build()
        val view = TextView(activity, attrs)
        root.addView(view)
        assertEquals(ok, view.text.toString())
        Dictionary.put("TITLE", "Titel")
        assertEquals("Titel", view.text.toString())
        // the key without a resource shows the key itself until the provider knows it
        view.setTranslation("SUBTITLE", 0)
        assertEquals("SUBTITLE", view.text.toString())
        // dropping the key in use falls back to the resource
        view.setTranslation(null, android.R.string.ok)
        assertEquals(ok, view.text.toString())
        view.translationKey = "TITLE"
        assertEquals("Titel", view.text.toString())
        // a detached view no longer follows the provider
        root.removeView(view)
        Dictionary.put("TITLE", "Neu")
        assertEquals("Titel", view.text.toString())
    }

    @Test
    fun followsKeysNotInUpperCase() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = TextView(activity).also { activity.setContentView(it) }
        view.setTranslation("Title", 0)
        Dictionary.put("Title", "Titel")
        assertEquals("Titel", view.text.toString())
    }

    @Test
    fun providerIsSetOnce() {
        TranslationService.setProvider(Dictionary)
        assertThrows(IllegalStateException::class.java) {
            TranslationService.setProvider(object : TranslationProvider by Dictionary {})
        }
    }
}
