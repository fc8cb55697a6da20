/*
 * Extends the Material text view with link-click routing, translation support through a
 * TextHelper, width shrinking and a fading cutoff for text over a line limit. setText wraps each
 * URLSpan in a span that first offers the click to onURLClickListener. When the text has more
 * lines than maxLines, onLayout builds a copy that breaks the first lines by hand, puts the rest
 * on one line, fades that line at the view edge, and sets the copy as text. mFlags, mTextModified
 * and mTextOriginal tie onMeasure, requestLayout, onLayout and setText together; any layout
 * request outside the fade pass brings back the original text.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.URLSpan
import android.text.style.UpdateAppearance
import android.util.AttributeSet
import android.view.View

import com.google.android.material.textview.MaterialTextView

import de.evlator.translation.Translatable
import de.evlator.widget.util.updateText
import de.evlator.widgets.R

import kotlin.math.ceil
import kotlin.math.max

open class TextView @JvmOverloads constructor(
    ignoreContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) :
    MaterialTextView(ignoreContext, attrs, defStyleAttr), Translatable {

    companion object {

        /**
         * Makes text transparent across a horizontal band: the gradient runs from the paint colour
         * to the same colour with alpha cleared, and CLAMP keeps full colour before startX and
         * full transparency past endX.
         */
        private class FadeSpan(private val startX: Float, private val endX: Float) : CharacterStyle(),
            UpdateAppearance {
            private var mShader: Shader? = null
            private var mShaderColor: Int = 0

            /**
             * The shader is cached and rebuilt only when the paint colour changes, so a link
             * coloured differently from body text gets its own gradient. For example, 0xFF336699
             * fades to 0x00336699.
             */
            override fun updateDrawState(tp: TextPaint) {
                if (mShader == null || mShaderColor != tp.color) {
                    mShaderColor = tp.color
                    mShader = LinearGradient(
                        startX, 0.0f, endX, 0.0f,
                        mShaderColor, mShaderColor and 0x00FFFFFF, Shader.TileMode.CLAMP
                    )
                }

                tp.shader = mShader
            }
        }

        /**
         * A listener that is set takes the click even if it does not override the method, because
         * the default does nothing; super.onClick runs only when there is no listener or the
         * widget is not this class.
         */
        private open class SimpleURLSpan(url: String?) : URLSpan(url) {

            override fun onClick(widget: View) {
                (widget as? TextView)?.onURLClickListener?.let {
                    it.onURLClick(widget, url)
                } ?: super.onClick(widget)
            }
        }

        /**
         * Chosen for URLs starting with "mailto:" and routed to onMailURLClick.
         */
        private class MailToURLSpan(url: String) : SimpleURLSpan(url) {

            override fun onClick(widget: View) {
                (widget as? TextView)?.onURLClickListener?.let {
                    it.onMailURLClick(widget, url)
                } ?: super.onClick(widget)
            }
        }

        /**
         * Chosen for URLs starting with "tel:". It extends URLSpan directly, so a listener sees
         * only onTelURLClick for it.
         */
        private class TelURLSpan(url: String?) : URLSpan(url) {

            override fun onClick(widget: View) {
                (widget as? TextView)?.onURLClickListener?.let {
                    it.onTelURLClick(widget, url)
                } ?: super.onClick(widget)
            }
        }

        /**
         * All methods default to empty, so an implementer overrides only the kinds of link it
         * handles.
         */
        interface OnURLClickListener {

            fun onURLClick(view: View, url: String) {}
            fun onMailURLClick(view: View, url: String) {}
            fun onTelURLClick(view: View, url: String) {}
        }
    }

    /**
     * Bit 2 is adjustViewBounds, bit 4 pitCollapsible, bit 8 ignores requestLayout during the fade
     * pass's own measure, layout and setText calls, and bit 16 guards onLayout against re-entering
     * itself.
     */
    private var mFlags: Int = 0
    /**
     * Fade width in pixels; zero or less turns the fade off.
     */
    private var mTextFadingLength: Float = 0f
    /**
     * The faded copy currently shown, or null when the original text is shown.
     */
    private var mTextModified: CharSequence? = null
    /**
     * Starts as the text the superclass constructor set, and setText updates it for every text
     * that is not the faded copy.
     */
    private var mTextOriginal: CharSequence = text

    var onURLClickListener: OnURLClickListener? = null
    var adjustViewBounds: Boolean
        get() = mFlags and 2 != 0
        set(value) = if (mFlags and 2 != 0 != value) {
            // Clears bit 2 and then sets it from value; layout is only requested when the value
            // really changes.
            mFlags = mFlags and 2.inv() or (if (value) 2 else 0)
            requestLayout()
        } else {}

    /**
     * Reads null, and translationRes reads 0, while the helper does not exist yet.
     */
    override var translationKey: String? get() = mTextHelper?.translationKey
        set(value) {
            mTextHelper?.translationKey = value
        }

    override var translationRes: Int get() = mTextHelper?.translationRes ?: 0
        set(value) {
            mTextHelper?.translationRes = value
        }

    /**
     * Reads the widget's own attributes; only the three listed indices change state.
     */
    init {
        val array =
            context.theme.obtainStyledAttributes(attrs, R.styleable.TextView, defStyleAttr, 0)

        for (i in 0 until array.indexCount) {
            val index = array.getIndex(i)

            when {
                index == R.styleable.TextView_android_adjustViewBounds -> mFlags = mFlags and 2.inv() or (if (array.getBoolean(index, false)) 2 else 0)

                index == R.styleable.TextView_pitCollapsible -> mFlags = mFlags and 4.inv() or (if (array.getBoolean(index, false)) 4 else 0)

                // getDimension converts the value to pixels. A positive length switches to simple
                // line breaking, which onLayout relies on when it cuts the text at line ends; the
                // property exists only from API level M.
                index == R.styleable.TextView_pitTextFadingLength -> {
                    mTextFadingLength = array.getDimension(index, 0f)

                    if (mTextFadingLength > 0f) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (breakStrategy != Layout.BREAK_STRATEGY_SIMPLE) {
                                breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
                            }
                        }
                    }
                }

                else -> {
                    // do nothing.
                }
            }
        }

        array.recycle()
    }

    // still null while the super constructor runs, hence the null checks below
    private val mTextHelper: TextHelper? = object : TextHelper(this, attrs, defStyleAttr) {
        // A translation result replaces the text through updateText.
        override fun updateTranslation(translationSequence: CharSequence?, translationString: String?) {
            updateText(translationSequence)
        }
    }

    override fun setTranslation(translationKey: String?, translationRes: Int) {
        mTextHelper?.setTranslation(translationKey, translationRes)
    }

    /**
     * While the fade copy is shown, the width is left unspecified so the joined last line is laid
     * out without wrapping, and the height stays at the current height.
     */
    override fun onMeasure(inWidthMeasureSpec: Int, inHeightMeasureSpec: Int) {
        var widthMeasureSpec = inWidthMeasureSpec
        var heightMeasureSpec = inHeightMeasureSpec

        if (mTextModified != null) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        }

        mTextHelper?.onPreMeasure(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mTextHelper?.onPostMeasure()

        // Keeps the current view width, so the long last line runs past the edge into the fade.
        if (mTextModified != null) {
            setMeasuredDimension(width, measuredHeight)
        }

        // shrink the width to the widest line (and top/bottom drawables) when adjustViewBounds is set.
        if (adjustViewBounds) {
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                val layout = layout

                if (layout != null) {
                    val lineCount = layout.lineCount
                    var maxLineWidth = 0

                    for (i in 0 until lineCount) {
                        maxLineWidth =
                            max(ceil(layout.getLineWidth(i).toDouble()).toInt(), maxLineWidth)
                    }

                    maxLineWidth += compoundPaddingLeft + compoundPaddingRight

                    val drawables = compoundDrawables

                    if (drawables[1] != null) {
                        maxLineWidth = max(drawables[1].intrinsicWidth, maxLineWidth)
                    }

                    if (drawables[3] != null) {
                        maxLineWidth = max(drawables[3].intrinsicWidth, maxLineWidth)
                    }

                    if (maxLineWidth != measuredWidth) {
                        val measuredWidthMeasureSpec =
                            MeasureSpec.makeMeasureSpec(maxLineWidth, MeasureSpec.EXACTLY)

                        measure(measuredWidthMeasureSpec, heightMeasureSpec)
                    }
                }
            }
        }
    }

    /**
     * With bit 8 set, the request comes from the fade pass itself and is dropped. Any other
     * request puts the original text back so onLayout can build the fade again at the new size;
     * the one-argument setText goes through this class's setText override, so links are wrapped
     * again.
     */
    override fun requestLayout() {
        if ((mFlags and 8) == 0) {
            if (mTextModified != null) {
                mTextModified = null
                super.setText(mTextOriginal)
            }

            super.requestLayout()
        }
    }

    /**
     * Bit 16 makes the nested layout() calls below return after super.onLayout without running the
     * fade logic again.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (mFlags and 16 == 0) {
            mFlags = mFlags or 16

            // Runs only when no fade is shown yet, a positive line limit is set and a fade length
            // was given.
            if (mTextModified == null && maxLines > 0) {
                if (mTextFadingLength > 0f) {
                    var layout = layout
                    val maxLines = maxLines

                    if (layout != null && layout.lineCount > maxLines) {
                        // If the break strategy had changed since init, it is set to simple again
                        // and the view is measured and laid out again at its current bounds. Bit 8
                        // is set meanwhile so the property change does not reset the text, and the
                        // new layout is fetched after.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (breakStrategy != Layout.BREAK_STRATEGY_SIMPLE) {
                                mFlags = mFlags or 8
                                breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
                                measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY))
                                layout(left, top, right, bottom)
                                mFlags = mFlags and 8.inv()
                                layout = getLayout()
                            }
                        }

                        // The shown text, whose links setText has replaced, so the fade keeps them.
                        val textBuilder = SpannableStringBuilder(text)
                        val spanStart: Int

                        // Bit 4 clear: the text is rebuilt and shown as the fade copy. Bit 4 set:
                        // only the span positions are computed on the builder.
                        if (mFlags and 4 == 0) {
                            var lineOffset = 0

                            // Inserts a newline at the visible end of each line before the last
                            // allowed line, going backwards so earlier offsets stay valid, and
                            // drops spaces after each newline. lineOffset counts the characters
                            // added (+1 per newline, −1 per dropped space).
                            for (lineIndex in maxLines - 2 downTo 0) {
                                val lineEnd = layout.getLineVisibleEnd(lineIndex)

                                textBuilder.insert(lineEnd, "\n")

                                lineOffset++

                                while (Character.isSpaceChar(textBuilder[lineEnd + lineOffset])) {
                                    textBuilder.delete(lineEnd + lineOffset, lineEnd + lineOffset + 1)

                                    lineOffset--
                                }
                            }

                            // Example with maxLines 2 and lines "ab ", "cd ef": "\n" goes in at 2,
                            // the space at 3 is dropped, lineOffset is 0, and the span starts at
                            // 3, where "cd" now begins.
                            spanStart = layout.getLineStart(maxLines - 1) + lineOffset

                            val fadingStartX: Float
                            val fadingEndX: Float

                            // In RTL the fade covers the left edge, clear at 0. In LTR it covers
                            // the last mTextFadingLength pixels up to the view width.
                            if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                                fadingStartX = mTextFadingLength
                                fadingEndX = 0f
                            } else {
                                fadingEndX = (right - left).toFloat()
                                fadingStartX = fadingEndX - mTextFadingLength
                            }

                            // The fade covers everything from the last allowed line to the end of
                            // the text.
                            textBuilder.setSpan(FadeSpan(fadingStartX, fadingEndX), spanStart, textBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            mFlags = mFlags or 8
                            mTextModified = textBuilder
                            super.setText(mTextModified, BufferType.SPANNABLE)

                            // Bit 8 stays set so this measure, layout and the setText above do not
                            // reset the text; the unspecified width lets the tail stay on one
                            // line.
                            measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY))
                            layout(left, top, right, bottom)
                            mFlags = mFlags and 8.inv()
                            invalidate()
                        } else {
                            // The fade ends where the last allowed line's text ends, not at the
                            // view edge.
                            val lineIndex = maxLines - 1
                            val fadingEndX = layout.getPrimaryHorizontal(layout.getLineStart(lineIndex)) + layout.getLineWidth(lineIndex)
                            val fadingStartX = fadingEndX - mTextFadingLength
                            spanStart = layout.getLineStart(lineIndex)

                            textBuilder.setSpan(FadeSpan(fadingStartX, fadingEndX), spanStart, layout.text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            }

            // Clears the re-entry guard only after all nested layout calls have returned.
            mFlags = mFlags and 16.inv()
        }
    }

    /**
     * Null becomes an empty sequence. A text that is not the fade copy becomes the new original
     * and drops the fade.
     */
    override fun setText(text: CharSequence?, type: BufferType) {
        val textOriginal = text ?: ""

        // The fade copy passed back in is skipped when its content equals the original; otherwise
        // it is set and the fade state is kept.
        if (textOriginal !== mTextModified) {
            mTextModified = null
            mTextOriginal = textOriginal
        } else {
            if (textOriginal.contentEquals(mTextOriginal)) {
                return
            }
        }

        // Any URLSpan is wrapped only for spannable buffers; other buffer types keep the spans as
        // set.
        super.setText(textOriginal, type)

        if (type === BufferType.SPANNABLE && textOriginal is Spanned) {
            // check for spans and copy URLSpans to intercept onClick events when an onURLClickListener is available.
            // Starting before 0 also finds a link that begins at 0, even one over the whole text.
            if (textOriginal.nextSpanTransition(-1, textOriginal.length, URLSpan::class.java) < textOriginal.length) {
                // The copy of the text gets the replacement spans, so the caller's text is not
                // changed. The second pass reads spans from the incoming text only when the copy
                // held none.
                val newText = SpannableString(text)
                var nothingReplaced = true
                var spans = newText.getSpans(0, newText.length, URLSpan::class.java)

                if (spans != null) {
                    for (span in spans) {
                        // Picks the span class by URL prefix, for example "tel:" gives TelURLSpan;
                        // the start, end and flags of the old span are kept.
                        val newSpan = if (span.url.startsWith("mailto:")) MailToURLSpan(span.url) else if (span.url.startsWith("tel:")) TelURLSpan(span.url) else SimpleURLSpan(span.url)
                        val newSpanStart = newText.getSpanStart(span)
                        val newSpanEnd = newText.getSpanEnd(span)
                        val newSpanFlags = newText.getSpanFlags(span)

                        newText.removeSpan(span)
                        newText.setSpan(newSpan, newSpanStart, newSpanEnd, newSpanFlags)
                        nothingReplaced = false
                    }
                }

                if (nothingReplaced) {
                    spans = textOriginal.getSpans(0, textOriginal.length, URLSpan::class.java)

                    if (spans != null) {
                        for (span in spans) {
                            val newSpan = if (span.url.startsWith("mailto:")) MailToURLSpan(span.url) else if (span.url.startsWith("tel:")) TelURLSpan(span.url) else SimpleURLSpan(span.url)
                            val newSpanStart = textOriginal.getSpanStart(span)
                            val newSpanEnd = textOriginal.getSpanEnd(span)
                            val newSpanFlags = textOriginal.getSpanFlags(span)

                            newText.removeSpan(span)
                            newText.setSpan(newSpan, newSpanStart, newSpanEnd, newSpanFlags)
                            nothingReplaced = false
                        }
                    }
                }

                if (!nothingReplaced) {
                    if (text !== newText) {
                        super.setText(newText, BufferType.SPANNABLE)
                    }

                    // Without a link movement method the spans would not receive touch clicks.
                    movementMethod = LinkMovementMethod.getInstance()
                }
            }
        }
    }

    /**
     * The helper hooks here and below run after the superclass step and are skipped while the
     * helper is null.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        mTextHelper?.drawableStateChanged()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mTextHelper?.onDraw(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mTextHelper?.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mTextHelper?.onDetachedFromWindow()
    }
}
