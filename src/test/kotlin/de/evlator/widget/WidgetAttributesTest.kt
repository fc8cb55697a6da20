/*
 * Builds the library's TextView, Button, AutoCompleteTextView, EditText, FadeFrameLayout and
 * ScaleFitImageView from Robolectric attribute sets, inside a Material-themed wrapper of a real
 * activity. It then checks translated text, pressed-state fonts, focus behaviour, fade timing,
 * underline and fade drawing, link clicks, state lists, typefaces and Picasso image loading.
 * Before each test, setUp makes a fresh activity, theme wrapper and root FrameLayout. attach adds
 * a view to that root, which gives the view a window so it can take focus, draw and change state.
 * The drawing tests measure and lay out their views by hand, then read pixels from a bitmap the
 * view draws into.
 */
package de.evlator.widget

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.squareup.picasso.Picasso
import de.evlator.widget.util.DimensionUtil
import de.evlator.widget.util.IntStateList
import de.evlator.widget.util.PicassoSetup
import de.evlator.widget.util.TypefaceEntry
import de.evlator.widget.util.TypefaceStyleSpan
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
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The widget library's views built from attribute sets, as a layout would inflate them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetAttributesTest {

    /**
     * Made anew before each test; the views are built on context, not on this activity.
     */
    private lateinit var activity: Activity
    private lateinit var context: ContextThemeWrapper
    private lateinit var root: FrameLayout

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Wraps the activity in the Material Components light theme so theme-dependent attributes
        // resolve. Views get this wrapper as their context.
        context = ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        // The root is the activity's content view, so attached views sit in a window and can take
        // focus and be shown.
        root = FrameLayout(context).also { activity.setContentView(it) }
    }

    private fun attrs(vararg pairs: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    /**
     * Returns the same view after adding it to root, so a test can build and attach a view in one
     * expression.
     */
    private fun <T : View> attach(view: T): T = view.also { root.addView(it) }

    @Test
    fun textWidgetsShowTheirTranslationResource() {
        // The expected text is the framework OK string, the resource that "@android:string/ok"
        // names in the attribute value.
        val ok = activity.getString(android.R.string.ok)
        val res = R.attr.pitTranslationRes to "@android:string/ok"
        assertEquals(ok, attach(TextView(context, attrs(res, android.R.attr.adjustViewBounds to "true"))).text.toString())
        assertEquals(ok, attach(Button(context, attrs(res))).text.toString())
        // input fields show the translation as their hint
        val input = attach(AutoCompleteTextView(context, attrs(res)))
        assertEquals(ok, input.hint.toString())
        // The translation goes only to the hint, and the text stays empty.
        assertEquals("", input.text.toString())
        // This view is never attached; reading the attribute needs only the constructor.
        assertTrue(TextView(context, attrs(android.R.attr.adjustViewBounds to "true")).adjustViewBounds)
    }

    @Test
    fun fontStyleFollowsPressedState() {
        // pitFontStyle gives the normal style and pitFontStylePressed the pressed one. Values are
        // flag names joined with "|".
        val view = attach(TextView(context, attrs(R.attr.pitFontStyle to "regular", R.attr.pitFontStylePressed to "bold|italic")))
        // Applies the style for the current unpressed state before the first check.
        view.refreshDrawableState()
        assertEquals(Typeface.NORMAL, view.typeface.style)
        // Setting pressed changes the drawable state, and that alone switches the typeface, with
        // no explicit refresh.
        view.isPressed = true
        assertEquals(Typeface.BOLD_ITALIC, view.typeface.style)
        // bold starts at weight 700; italic needs the italic style bits alone
        assertEquals(Typeface.NORMAL, TypefaceUtil.flagsToStyle(TypefaceUtil.STYLE_NORMAL or TypefaceUtil.WEIGHT_SEMI_BOLD))
        // Italic with medium weight gives ITALIC, because medium is below the bold threshold.
        assertEquals(Typeface.ITALIC, TypefaceUtil.flagsToStyle(TypefaceUtil.STYLE_ITALIC or TypefaceUtil.WEIGHT_MEDIUM))
        // The full style mask with black weight gives BOLD, not BOLD_ITALIC, because the mask is
        // not the italic bits alone.
        assertEquals(Typeface.BOLD, TypefaceUtil.flagsToStyle(TypefaceUtil.STYLE_MASK or TypefaceUtil.WEIGHT_BLACK))
    }

    @Test
    fun inputFieldsReactToFocus() {
        // The EditText hides its hint "Name" while focused. The two auto-complete fields differ
        // only in pitFilterOnFocus.
        val edit = attach(EditText(context, attrs(R.attr.pitHintFocusHide to "true", android.R.attr.hint to "Name")))
        val always = attach(AutoCompleteTextView(context, attrs(R.attr.pitFilterOnFocus to "always")))
        val never = attach(AutoCompleteTextView(context, attrs(R.attr.pitFilterOnFocus to "never")))
        // requestFocus returns true only if the view could take focus, which needs it attached.
        assertTrue(edit.requestFocus())
        // While the field has focus, its hint is null.
        assertNull(edit.hint)
        assertTrue(always.requestFocus())
        // Moving focus away restores the hint.
        assertEquals("Name", edit.hint.toString())
        // With "always", empty text counts as enough to filter once the field has focus.
        assertTrue(always.enoughToFilter())
        assertTrue(never.requestFocus())
        // With "never", empty text is not enough to filter even with focus.
        assertFalse(never.enoughToFilter())
    }

    @Test
    fun fadeFrameLayoutStartsHiddenAndShows() {
        // visible="false" makes the layout start hidden at alpha 0.
        val layout = attach(FadeFrameLayout(context, attrs(android.R.attr.visible to "false", R.attr.durationHide to "100")))
        // The casts to View make these calls resolve to the isHidden and show extensions imported
        // from util.
        assertTrue((layout as View).isHidden())
        assertEquals(0f, layout.alpha)
        (layout as View).show()
        // After show, the layout no longer counts as hidden, even though the clock has not moved
        // and no frame has run.
        assertFalse((layout as View).isHidden())
    }

    @Test
    fun fadeFrameLayoutTurnsBackFromTheAlphaReached() {
        // With duration 100, alpha changes by 0.01 per millisecond in both directions, as the
        // steps below trace.
        val layout = attach(FadeFrameLayout(context, attrs(android.R.attr.visible to "false", android.R.attr.duration to "100")))
        // Moves the Robolectric clock on by millis, runs one animation step through computeScroll,
        // and returns the alpha that step set.
        fun frameAfter(millis: Long): Float {
            ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
            layout.computeScroll()
            return layout.alpha
        }
        layout.show()
        // Zero elapsed time after show still gives alpha 0.
        assertEquals(0f, frameAfter(0), 0.001f)
        // 50 of the 100 ms gives 0.5.
        assertEquals(0.5f, frameAfter(50), 0.001f)
        // Hiding starts from the 0.5 already reached, not from 1, so after 20 ms the alpha is 0.5
        // - 0.2 = 0.3.
        layout.hide()
        assertEquals(0.5f, frameAfter(0), 0.001f)
        assertEquals(0.3f, frameAfter(20), 0.001f)
        // Showing again starts from 0.3 and gains 0.3 in 30 ms. Turning back keeps the
        // per-millisecond rate and does not restart the full duration.
        layout.show()
        assertEquals(0.3f, frameAfter(0), 0.001f)
        assertEquals(0.6f, frameAfter(30), 0.001f)
    }

    @Test
    fun scaleFitImageViewFollowsStateAndClears() {
        // Built without attributes; only state forwarding and clearing are checked.
        val image = attach(ScaleFitImageView(context))
        // The empty state set matches any state, so it must come after the pressed entry or it
        // would always win.
        image.setImageDrawable(StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.RED))
            addState(intArrayOf(), ColorDrawable(Color.BLUE))
        })
        // Pressing the view must push its state into the drawable, so current resolves to the red
        // entry.
        image.isPressed = true
        assertEquals(Color.RED, (image.drawable!!.current as ColorDrawable).color)
        // Resource id 0 clears the image, leaving drawable null.
        image.setImageResource(0)
        assertNull(image.drawable)
    }

    /** Draws [view] in its own (scrolled) coordinates onto a wide bitmap. */
    private fun render(view: View, width: Int): Bitmap =
        Bitmap.createBitmap(width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    @Test
    fun underlineEndsWithTheScrolledText() {
        // The underline band's height is 4 px. The pixel row checked later lies 2 px below the
        // baseline.
        val view = attach(TextView(context, attrs(R.attr.pitUnderlineSize to "4px")))
        // Thirty H's on a single line are much wider than the 100 px view, so the text can scroll
        // sideways.
        view.isSingleLine = true
        view.setTextColor(Color.BLACK)
        view.text = "HHHHHHHHHHHHHHHHHHHHHHHHHHHHHH"
        // The width is exactly 100 and the height is free. The view is then laid out at its
        // measured height.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, 100, view.measuredHeight)
        view.refreshDrawableState()
        // After a 40 px scroll the band must still end where the line of text ends, not at the
        // view's right edge.
        view.scrollTo(40, 0)
        val textEnd = view.layout.getLineWidth(0)
        // The bitmap is 100 px wider than the text, so a band running past the text would show.
        val bitmap = render(view, textEnd.toInt() + 100)
        val y = view.paddingTop + view.layout.getLineBaseline(0) + 2
        // Finds the rightmost column with any non-transparent pixel on that row. last throws if
        // the whole row is transparent.
        val bandEnd = (0 until bitmap.width).last { Color.alpha(bitmap.getPixel(it, y)) != 0 }
        // Allows a tolerance of ±2 px around the rounded line width.
        assertTrue("band ends at $bandEnd, text at $textEnd", bandEnd in (textEnd.toInt() - 2)..(textEnd.toInt() + 2))
    }

    @Test
    fun rtlFadeKeepsTheLastLineVisible() {
        // The framework honours RTL layout direction only if the app declares RTL support, so the
        // flag is set on the context's ApplicationInfo first.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        val view = attach(TextView(context, attrs(R.attr.pitTextFadingLength to "40px")))
        view.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // Only two lines of a longer text are shown, so the second line is the cut, faded one.
        view.maxLines = 2
        view.setTextColor(Color.BLACK)
        view.text = "A first line of words and a second line of words that goes on and on past the end"
        // At 200 px wide, the text needs more than two lines.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, 200, view.measuredHeight)
        val bitmap = render(view, 200)
        // the second, faded line is clear at the left edge and drawn beyond the fade
        val top = view.paddingTop + view.layout.getLineTop(1)
        val bottom = view.paddingTop + view.layout.getLineBottom(1)
        // Counts only the right half, x 100 to 199, away from the left edge where an RTL line
        // ends. A pixel counts as inked when its alpha is above 128.
        val inked = (100 until 200).sumOf { x -> (top until bottom).count { Color.alpha(bitmap.getPixel(x, it)) > 128 } }
        assertTrue(inked > 0)
    }

    @Test
    fun linksReachTheUrlListener() {
        // Records URLs in click order so the final check covers both clicks and their order.
        val clicked = mutableListOf<String>()
        // The listener interface is declared in the companion of the library's TextView.
        val listener = object : TextView.Companion.OnURLClickListener {
            override fun onURLClick(view: View, url: String) { clicked += url }
        }
        // a link over the whole text
        val whole = attach(TextView(context)).apply { onURLClickListener = listener }
        // BufferType.SPANNABLE keeps the URLSpan on the stored text so it can be read back and
        // clicked.
        whole.setText(SpannableString("example.org").apply { setSpan(URLSpan("https://example.org"), 0, length, 0) }, android.widget.TextView.BufferType.SPANNABLE)
        (whole.text as Spanned).getSpans(0, whole.text.length, URLSpan::class.java).single().onClick(whole)
        // a link in text faded after its first line
        val faded = attach(TextView(context, attrs(R.attr.pitTextFadingLength to "40px"))).apply { onURLClickListener = listener }
        // With one line, the link on characters 9 to 14 ("terms") lies in the faded first line.
        faded.maxLines = 1
        val text = "Read the terms before you go on with the rest of this text"
        faded.setText(SpannableString(text).apply { setSpan(URLSpan("https://terms.org"), 9, 14, 0) }, android.widget.TextView.BufferType.SPANNABLE)
        // Measured and laid out so the fade has a layout to work on before the click.
        faded.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        faded.layout(0, 0, 200, faded.measuredHeight)
        (faded.text as Spanned).getSpans(0, faded.text.length, URLSpan::class.java).single().onClick(faded)
        // Both clicks reach the listener in order, the one in faded text included.
        assertEquals(listOf("https://example.org", "https://terms.org"), clicked)
    }

    @Test
    fun stateListsDimensionsAndFonts() {
        // lists equal but for their default keep their own default
        val pressed = arrayOf(intArrayOf(android.R.attr.state_pressed))
        // Entry 5 when pressed, default 1.
        val first = IntStateList.valueOf(pressed, intArrayOf(5), 1)
        // Built after first from equal arrays. The empty state matches no entry, so this list's
        // own default 2 comes back.
        assertEquals(2, IntStateList.valueOf(pressed, intArrayOf(5), 2).getValueForState(intArrayOf()))
        // first, built earlier, still returns its own default 1.
        assertEquals(1, first.getValueForState(intArrayOf()))
        // a plain dimension is read
        val array = context.obtainStyledAttributes(attrs(R.attr.pitUnderlineSize to "3px"), R.styleable.PitTextHelper)
        // loadDimension returns a state list. With a plain 3px value, the empty state resolves to
        // 3.
        assertEquals(3f, DimensionUtil.loadDimension(context, array, R.styleable.PitTextHelper_pitUnderlineSize, 0f).getValueForState(intArrayOf()))
        array.recycle()
        // a missing font file gives no typeface
        assertNull(TypefaceEntry("missing.ttf", 0, 0).getTypeface(context.assets))
        // a bold span over the whole text becomes a typeface span
        val bold = SpannableString("Bold").apply { setSpan(StyleSpan(Typeface.BOLD), 0, length, 0) }
        // Exactly one TypefaceStyleSpan over characters 0 to 4 shows the StyleSpan was turned into
        // a single span.
        assertEquals(1, (TypefaceUtil.updateStyleSpans(context, bold, false) as Spanned).getSpans(0, 4, TypefaceStyleSpan::class.java).size)
        // alias sets from two metadata files merge into one sorted set
        val merge = TypefaceUtil::class.java.getDeclaredMethod("merge", IntArray::class.java, IntArray::class.java).apply { isAccessible = true }
        // The sorted inputs 1, 5, 9 and 3, 4, 7, 11 interleave into one sorted list with nothing
        // dropped.
        assertEquals(listOf(1, 3, 4, 5, 7, 9, 11), (merge.invoke(TypefaceUtil, intArrayOf(1, 5, 9), intArrayOf(3, 4, 7, 11)) as IntArray).toList())
    }

    @Test
    fun picassoLoadsDataUrlIntoImageView() {
        // Clears Picasso's singleton field so an instance left by an earlier test does not carry
        // over.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // Only built for what its constructor does; the object is not kept.
        PicassoSetup(activity.applicationContext)
        val image = attach(ImageView(context))
        // a 1x1 PNG
        val url = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
        // Stores the URL in the view's tag under R.id.pit_image and loads the image
        // asynchronously.
        updateImageUrl(image, url)
        assertEquals(url, image.getTag(R.id.pit_image))
        // Waits up to 10 s of real time, because Picasso decodes on background threads.
        val end = System.currentTimeMillis() + 10_000
        while (image.drawable == null && System.currentTimeMillis() < end) {
            // The sleep gives worker threads time to finish, and idling the main looper delivers
            // what they posted.
            Thread.sleep(20)
            // Picasso delivers in batches delayed on the clock
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
        assertNotNull(image.drawable)
        // A null URL clears both the drawable and the tag.
        updateImageUrl(image, null)
        assertNull(image.drawable)
        assertNull(image.getTag(R.id.pit_image))
    }
}
