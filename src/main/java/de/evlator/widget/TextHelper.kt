/*
 * Gives a TextView per-state typefaces, a steady measured size, an underline under each text line,
 * and translated text. The constructor reads all styling from XML attributes, and only the
 * translation can change afterwards. The owning view must forward its drawable-state,
 * attach/detach, measure and draw callbacks. drawableStateChanged applies the typeface and
 * underline values for the current state, and onDraw paints stripes from those values.
 * onPreMeasure and onPostMeasure must be called as a pair around measuring, because the first
 * swaps the paint typeface and the second restores it.
 */
package de.evlator.widget

import android.graphics.Canvas
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import de.evlator.translation.Translation
import de.evlator.widget.util.DimensionUtil
import de.evlator.widget.util.IntStateList
import de.evlator.widget.util.TypefaceUtil
import de.evlator.widgets.R

abstract class TextHelper(private val mView: TextView, attrs: AttributeSet?, defStyleAttr: Int) {
    private val mTypefaceName: String?
    private val mTypefaceStateList: IntStateList
    private val mMeasureWithStyle: Int
    private val mUnderlineSize: IntStateList
    private val mUnderlineMargin: IntStateList
    private var mTranslation: Translation? = null
    /**
     * Measuring typeface, built lazily in onPreMeasure and cleared on detach so the next measure
     * after re-attach builds it again.
     */
    private var mTmpMeasureWithTypeface: Typeface? = null
    /**
     * Paint typeface saved by onPreMeasure; it is non-null only between a swapping onPreMeasure
     * and the following onPostMeasure.
     */
    private var mTmpMeasureWithTypefaceKeep: Typeface? = null
    /**
     * Last underline values applied by drawableStateChanged; starting at 0 means onDraw paints
     * nothing until a state change sets a positive size.
     */
    private var mTmpUnderlineSize = 0
    private var mTmpUnderlineMargin = 0

    init {
        var typefaceName: String? = null
        var measureWithStyle = -1
        var underlineSize: IntStateList? = null
        var underlineMargin: IntStateList? = null
        var translationKey: String? = null
        var translationRes = 0
        val context = mView.context
        val typefaceStates = TypefaceUtil.loadStateListFromAttributes(context, attrs, defStyleAttr)
        val ta =
            context.theme.obtainStyledAttributes(attrs, R.styleable.PitTextHelper, defStyleAttr, 0)
        // Only attributes actually present are visited, so unset ones keep the local defaults of
        // null, -1 and 0.
        for (i in 0 until ta.indexCount) {
            val attr = ta.getIndex(i)
            when (attr) {
                R.styleable.PitTextHelper_pitFont -> {
                    val font = ta.getString(R.styleable.PitTextHelper_pitFont)
                    // An empty font name counts as absent, leaving the typeface name null.
                    typefaceName = if (font == null || font.length <= 0) null else font
                }

                // -1 serves both as the default and as the "not given" marker tested after the
                // loop.
                R.styleable.PitTextHelper_pitFontMeasureWithStyle -> measureWithStyle =
                    ta.getInt(attr, -1)

                R.styleable.PitTextHelper_pitUnderlineSize -> underlineSize =
                    DimensionUtil.loadDimensionPixelSize(context, ta, attr, 0)

                R.styleable.PitTextHelper_pitUnderlineMargin -> underlineMargin =
                    DimensionUtil.loadDimensionPixelOffset(context, ta, attr, 0)

                R.styleable.PitTextHelper_pitTranslationKey -> {
                    val translation = ta.getString(attr)
                    translationKey = if (translation == null || translation.length <= 0) null else translation
                }

                R.styleable.PitTextHelper_pitTranslationRes -> translationRes =
                    ta.getResourceId(attr, 0)
            }
        }
        ta.recycle()
        // During construction the view is normally not attached yet, so setTranslation only
        // creates the Translation and onAttachedToWindow attaches it later.
        setTranslation(translationKey, translationRes)
        // Only when no measure style was given: choose the state whose weight bits are
        // highest. With default 0 and a state of 1, text measures with 1. If every state equals
        // the default, -1 skips the swap.
        if (measureWithStyle == -1 && typefaceStates.values.isNotEmpty()) {
            var maxState = typefaceStates.defaultValue
            var maxWeight = maxState and TypefaceUtil.WEIGHT_MASK
            // Set when some state is lighter than the current maximum. So if the default is the
            // heaviest but another state is lighter, the default style is still used for measuring
            // instead of -1.
            var variance = false
            for (state in typefaceStates.values) {
                val weight = state and TypefaceUtil.WEIGHT_MASK
                if (weight > maxWeight) {
                    maxState = state
                    maxWeight = weight
                } else if (weight < maxWeight) {
                    variance = true
                }
            }
            measureWithStyle = if (maxState == typefaceStates.defaultValue && !variance) -1 else maxState
        }
        mTypefaceName = typefaceName
        mTypefaceStateList = typefaceStates
        mMeasureWithStyle = measureWithStyle
        // A missing attribute becomes a constant 0 list, which keeps the underline off in every
        // state.
        mUnderlineSize = underlineSize ?: IntStateList.valueOf(0)
        mUnderlineMargin = underlineMargin ?: IntStateList.valueOf(0)
    }

    /**
     * Each setter keeps the other half of the pair, so setting only the key leaves the resource
     * unchanged.
     */
    var translationKey: String?
        get() = if (mTranslation == null) null else mTranslation!!.translationKey
        set(translationKey) {
            setTranslation(translationKey, if (mTranslation == null) 0 else mTranslation!!.translationRes)
        }
    var translationRes: Int
        get() = if (mTranslation == null) 0 else mTranslation!!.translationRes
        set(translationRes) {
            setTranslation(if (mTranslation == null) null else mTranslation!!.translationKey, translationRes)
        }

    fun setTranslation(translationKey: String?, translationRes: Int) {
        // A new Translation is created only when the key is non-empty or the resource is non-zero.
        // Empty values are still passed to an existing one so it can clear itself. With nothing
        // set and no existing Translation, nothing is allocated.
        if (!(translationKey == null || translationKey.isEmpty()) || translationRes != 0) {
            if (mTranslation != null) {
                mTranslation!!.setTranslation(translationKey, translationRes)
            } else {
                // Forwards each text delivered by the Translation to the subclass's
                // updateTranslation.
                val translation = object : Translation(translationKey, translationRes) {
                    override fun updateTranslation(text: CharSequence?, string: String?) {
                        this@TextHelper.updateTranslation(text, string)
                    }
                }
                // If the view is already attached, onAttachedToWindow has already run, so the
                // Translation must be attached here.
                if (mView.isAttachedToWindow) {
                    translation.attach(mView.resources)
                }
                mTranslation = translation
            }
        } else if (mTranslation != null) {
            mTranslation!!.setTranslation(translationKey, translationRes)
        }
    }

    abstract fun updateTranslation(translationSequence: CharSequence?, translationString: String?)
    fun drawableStateChanged() {
        val state = mView.drawableState
        // The typeface is reapplied on every state change, whether or not the style value changed.
        mView.typeface = TypefaceUtil.getTypeface(
            mView.context, mTypefaceName, mTypefaceStateList.getValueForState(state)
        )
        val underlineSize = mUnderlineSize.getValueForState(state)
        val underlineMargin = mUnderlineMargin.getValueForState(state)
        // A redraw is requested only when the underline values change, since onDraw reads them.
        if (mTmpUnderlineSize != underlineSize || mTmpUnderlineMargin != underlineMargin) {
            mTmpUnderlineSize = underlineSize
            mTmpUnderlineMargin = underlineMargin
            mView.invalidate()
        }
    }

    fun onAttachedToWindow() {
        if (mTranslation != null) mTranslation!!.attach(mView.resources)
    }

    fun onDetachedFromWindow() {
        if (mTranslation != null) mTranslation!!.detach()
        mTmpMeasureWithTypeface = null
    }

    fun onPreMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // unless both dimensions are exact, measure with the widest style so the size
        // does not change when the state switches the typeface
        if (mMeasureWithStyle == -1 ||
            View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY && View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY
        ) {
            return
        }
        // Keeps the state typeface so onPostMeasure can put it back after measuring.
        mTmpMeasureWithTypefaceKeep = mView.paint.typeface
        if (mTmpMeasureWithTypeface == null) {
            mTmpMeasureWithTypeface =
                TypefaceUtil.getTypeface(mView.context, mTypefaceName, mMeasureWithStyle)
        }
        mView.paint.typeface = mTmpMeasureWithTypeface
    }

    fun onPostMeasure() {
        // The null check makes this a no-op when onPreMeasure returned early, so the pair is safe
        // to call on every measure.
        if (mTmpMeasureWithTypefaceKeep != null) {
            mView.paint.typeface = mTmpMeasureWithTypefaceKeep
            mTmpMeasureWithTypefaceKeep = null
        }
    }

    fun onDraw(canvas: Canvas) {
        val state = mView.drawableState
        // Returns before any layout work when the current state has no underline.
        if (mTmpUnderlineSize <= 0) return
        val layout = mView.layout
        if (layout == null || layout.lineCount == 0) return
        val drawables = mView.compoundDrawables
        val margin = mUnderlineMargin.getValueForState(state).toFloat()
        val size = mTmpUnderlineSize
        var top = mView.paddingTop
        val vGravity = mView.gravity and Gravity.VERTICAL_GRAVITY_MASK
        // Finds where the text layout begins vertically. With a height of 100, paddings of 10 and
        // 10, and a layout height of 40, centered text gives (100-20-40)/2+10 = 30.
        if (vGravity != Gravity.TOP) top = when (vGravity) {
            Gravity.BOTTOM -> mView.height - mView.paddingBottom - layout.height
            else -> (mView.height - mView.paddingTop - mView.paddingBottom - layout.height) / 2 + mView.paddingTop
        }
        val hGravity = Gravity.getAbsoluteGravity(mView.gravity, mView.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
        // Index 0 is the left compound drawable and index 2 the right one; each one's width plus
        // the drawable padding narrows the text area.
        val leftPadding = mView.paddingLeft + if (drawables[0] == null) 0 else mView.compoundDrawablePadding + drawables[0]!!.intrinsicWidth
        val rightPadding = mView.paddingRight + if (drawables[2] == null) 0 else mView.compoundDrawablePadding + drawables[2]!!.intrinsicWidth
        val width = mView.width
        for (i in 0 until layout.lineCount) {
            val baseline = layout.getLineBaseline(i)
            // This is the line's horizontal offset in the layout. The canvas already moves with
            // the scroll, like the text, so the scroll takes no part here.
            val shift = layout.getPrimaryHorizontal(layout.getLineStart(i))
            // This x position at the visible end includes the line's shift, which is why end
            // subtracts shift again.
            val lineWidth = layout.getSecondaryHorizontal(layout.getLineVisibleEnd(i))
            // With a width of 200, side paddings of 10, lineWidth 80 and shift 0, centered text
            // gives start (200-20-80)/2+10 = 60 and end 140.
            val start = when (hGravity) {
                Gravity.LEFT -> leftPadding + shift
                Gravity.RIGHT -> width - rightPadding + shift - lineWidth
                else -> (width - leftPadding - rightPadding - lineWidth + shift) / 2.0f + leftPadding
            }
            val end = start + lineWidth - shift
            canvas.save()
            // The stripe starts margin pixels below the baseline and is size pixels high.
            canvas.clipRect(start, baseline + top + margin, end, baseline + top + margin + size)
            // Filling only the clipped rectangle paints the stripe in the text color; restore
            // removes the clip before the next line.
            canvas.drawColor(mView.currentTextColor)
            canvas.restore()
        }
    }
}
