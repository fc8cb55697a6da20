package de.evlator.widget

import android.app.Activity
import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.squareup.picasso.Picasso
import de.evlator.widget.util.PicassoSetup
import de.evlator.widget.util.TypefaceUtil
import de.evlator.widget.util.isHidden
import de.evlator.widget.util.show
import de.evlator.widget.util.updateImageUrl
import de.evlator.widgets.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The widget library's views built from attribute sets, as a layout would inflate them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetAttributesTest {

    private lateinit var activity: Activity
    private lateinit var context: ContextThemeWrapper
    private lateinit var root: FrameLayout

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context = ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        root = FrameLayout(context).also { activity.setContentView(it) }
    }

    private fun attrs(vararg pairs: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    private fun <T : View> attach(view: T): T = view.also { root.addView(it) }

    @Test
    fun textWidgetsShowTheirTranslationResource() {
        val ok = activity.getString(android.R.string.ok)
        val res = R.attr.pitTranslationRes to "@android:string/ok"
        assertEquals(ok, attach(TextView(context, attrs(res, android.R.attr.adjustViewBounds to "true"))).text.toString())
        assertEquals(ok, attach(Button(context, attrs(res))).text.toString())
        // input fields show the translation as their hint
        val input = attach(AutoCompleteTextView(context, attrs(res)))
        assertEquals(ok, input.hint.toString())
        assertEquals("", input.text.toString())
        assertTrue(TextView(context, attrs(android.R.attr.adjustViewBounds to "true")).adjustViewBounds)
    }

    @Test
    fun fontStyleFollowsPressedState() {
        val view = attach(TextView(context, attrs(R.attr.pitFontStyle to "regular", R.attr.pitFontStylePressed to "bold|italic")))
        view.refreshDrawableState()
        assertEquals(Typeface.NORMAL, view.typeface.style)
        view.isPressed = true
        assertEquals(Typeface.BOLD_ITALIC, view.typeface.style)
        // bold starts at weight 700; italic needs the italic style bits alone
        assertEquals(Typeface.NORMAL, TypefaceUtil.flagsToStyle(TypefaceUtil.STYLE_NORMAL or TypefaceUtil.WEIGHT_SEMI_BOLD))
        assertEquals(Typeface.ITALIC, TypefaceUtil.flagsToStyle(TypefaceUtil.STYLE_ITALIC or TypefaceUtil.WEIGHT_MEDIUM))
        assertEquals(Typeface.BOLD, TypefaceUtil.flagsToStyle(TypefaceUtil.STYLE_MASK or TypefaceUtil.WEIGHT_BLACK))
    }

    @Test
    fun inputFieldsReactToFocus() {
        val edit = attach(EditText(context, attrs(R.attr.pitHintFocusHide to "true", android.R.attr.hint to "Name")))
        val always = attach(AutoCompleteTextView(context, attrs(R.attr.pitFilterOnFocus to "always")))
        val never = attach(AutoCompleteTextView(context, attrs(R.attr.pitFilterOnFocus to "never")))
        assertTrue(edit.requestFocus())
        assertNull(edit.hint)
        assertTrue(always.requestFocus())
        assertEquals("Name", edit.hint.toString())
        assertTrue(always.enoughToFilter())
        assertTrue(never.requestFocus())
        assertFalse(never.enoughToFilter())
    }

    @Test
    fun fadeFrameLayoutStartsHiddenAndShows() {
        val layout = attach(FadeFrameLayout(context, attrs(android.R.attr.visible to "false", R.attr.durationHide to "100")))
        assertTrue((layout as View).isHidden())
        assertEquals(0f, layout.alpha)
        (layout as View).show()
        assertFalse((layout as View).isHidden())
    }

    @Test
    fun picassoLoadsDataUrlIntoImageView() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        PicassoSetup(activity.applicationContext)
        val image = attach(ImageView(context))
        // a 1x1 PNG
        val url = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
        updateImageUrl(image, url)
        assertEquals(url, image.getTag(R.id.pit_image))
        val end = System.currentTimeMillis() + 10_000
        while (image.drawable == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Picasso delivers in batches delayed on the clock
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
        assertNotNull(image.drawable)
        updateImageUrl(image, null)
        assertNull(image.drawable)
        assertNull(image.getTag(R.id.pit_image))
    }
}
