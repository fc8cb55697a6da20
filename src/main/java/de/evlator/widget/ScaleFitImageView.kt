/*
 * Draws one drawable inside a view's padded content area, scaled either to fit inside that area or
 * to cover it, and placed there by a gravity. An image arrives as a resource id, a drawable or a
 * bitmap, and updateDrawable attaches it and records its intrinsic size. onMeasure uses that size
 * to choose the view's size. configureBounds turns it into a scale-and-translate matrix once the
 * view has its real width and height, onLayout reruns it, and onDraw applies the stored matrix.
 * The adjustViewBounds flag picks the fit scale; otherwise the cover scale is used, both when
 * measuring and when placing.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import de.evlator.widgets.R

/**
 * Draws a drawable scaled to fit (adjustViewBounds) or to fill the content area, positioned by [gravity].
 */
open class ScaleFitImageView @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): View(context, attrs, defStyleAttr) {

    /**
     * Id of the resource last loaded; it is reset to 0 when a drawable or bitmap is set directly,
     * so a later setImageResource with the old id loads it again.
     */
    private var mResId = 0
    private var mDrawable: Drawable? = null
    /**
     * Intrinsic size of the current drawable, or -1 once the image has been cleared; both stay 0
     * until the first image is set.
     */
    private var mDrawableWidth = 0
    private var mDrawableHeight = 0
    /**
     * Holds its own copy of the last non-identity matrix for onDraw, because the scratch matrix is
     * shared by every view on the thread.
     */
    private var mMatrix: Matrix? = null
    /**
     * Kept apart from the drawable so that a level set before the image still reaches each new
     * drawable.
     */
    private var mLevel = 0
    /**
     * Changing gravity only moves the image without changing its size, so bounds are rebuilt at
     * once without a new layout.
     */
    var gravity = 0
        set(value) {
            if (field != value) {
                field = value
                if (mDrawable != null) {
                    configureBounds()
                }
            }
        }
    /**
     * FLAG_USE_MATRIX is set from the start, and the adjustViewBounds setter toggles only the
     * FLAG_ADJUST_VIEW_BOUNDS bit.
     */
    private var mFlags = FLAG_USE_MATRIX

    init {
        var resource = 0
        // Attributes are read in index order, so when both src and srcCompat are present the one
        // read later wins; the image is loaded after the loop, so its first configureBounds
        // already sees gravity and adjustViewBounds.
        context.theme.obtainStyledAttributes(attrs, R.styleable.ScaleFitImageView, defStyleAttr, 0).apply {
            for (index in 0 until indexCount) {
                when (val attr = getIndex(index)) {
                    R.styleable.ScaleFitImageView_android_adjustViewBounds -> adjustViewBounds = getBoolean(attr, false)
                    R.styleable.ScaleFitImageView_android_src -> resource = getResourceId(attr, 0)
                    R.styleable.ScaleFitImageView_srcCompat -> resource = getResourceId(attr, 0)
                    R.styleable.ScaleFitImageView_android_gravity -> gravity = getInt(attr, Gravity.CENTER)
                }
            }
            recycle()
        }
        setImageResource(resource)
    }

    fun setImageResource(resId: Int) {
        // Id 0 also clears an image that was set as a drawable or bitmap, whose id is 0 as well.
        if (mResId != resId || resId == 0 && mDrawable != null) {
            val oldWidth = mDrawableWidth
            val oldHeight = mDrawableHeight
            // The old drawable is detached before the new one is loaded, so id 0 leaves the view
            // empty with a size of -1.
            updateDrawable(null)
            mResId = resId
            if (resId != 0) {
                updateDrawable(ContextCompat.getDrawable(context, resId))
            }
            // A new layout is requested only when the intrinsic size changed; otherwise the
            // measured size still holds and only the matrix is rebuilt.
            if (oldWidth != mDrawableWidth || oldHeight != mDrawableHeight) {
                configureBounds()
                requestLayout()
            } else {
                configureBounds()
            }
        }
    }

    fun setImageDrawable(drawable: Drawable?) {
        // Compared by identity, so passing the same instance again does nothing, while an equal
        // but new drawable is swapped in.
        if (mDrawable !== drawable) {
            mResId = 0
            val oldWidth = mDrawableWidth
            val oldHeight = mDrawableHeight
            updateDrawable(drawable)
            if (oldWidth != mDrawableWidth || oldHeight != mDrawableHeight) {
                configureBounds()
                requestLayout()
            } else {
                configureBounds()
            }
        }
    }

    var adjustViewBounds: Boolean
        get() = mFlags and FLAG_ADJUST_VIEW_BOUNDS != 0
        set(adjustViewBounds) {
            // `and` binds tighter than `==`, so this reads (bit is clear) == new value, which is
            // true exactly when the value changes; the layout it requests reaches configureBounds
            // through onLayout.
            if (mFlags and FLAG_ADJUST_VIEW_BOUNDS == 0 == adjustViewBounds) {
                mFlags = if (adjustViewBounds) {
                    mFlags or FLAG_ADJUST_VIEW_BOUNDS
                } else {
                    mFlags and FLAG_ADJUST_VIEW_BOUNDS.inv()
                }
                if (mDrawable != null) {
                    requestLayout()
                }
            }
        }

    val drawable: Drawable?
        get() = mDrawable

    fun setImageBitmap(bitmap: Bitmap?) {
        if (bitmap == null || bitmap.isRecycled) {
            setImageDrawable(null)
        } else {
            // sameAs compares dimensions, config and pixels, so a different bitmap object with
            // identical pixels keeps the current drawable.
            val current = (mDrawable as? BitmapDrawable)?.bitmap

            if (current == null || current.isRecycled || !current.sameAs(bitmap)) {
                setImageDrawable(BitmapDrawable(resources, bitmap))
            }
        }
    }

    fun setImageLevel(level: Int) {
        if (mLevel != level) {
            mLevel = level
            mDrawable?.let {
                it.setLevel(level)
                resizeFromDrawable()
            }
        }
    }

    /**
     * A level change can change a drawable's intrinsic size; a negative reported size keeps the
     * old one, and only a real change triggers a new layout, while bounds are always rebuilt.
     */
    private fun resizeFromDrawable() {
        mDrawable?.takeIf {
            val w = it.intrinsicWidth.let { if (it < 0) mDrawableWidth else it }
            val h = it.intrinsicHeight.let { if (it < 0) mDrawableHeight else it }

            if (w != mDrawableWidth || h != mDrawableHeight) {
                mDrawableWidth = w
                mDrawableHeight = h
                return@takeIf true
            }
            return@takeIf false
        }?.also {
            configureBounds()
            requestLayout()
        } ?: configureBounds()
    }

    private fun updateDrawable(d: Drawable?) {
        mDrawable?.also {
            // Clearing the callback and unscheduling keeps the replaced drawable from invalidating
            // or animating this view.
            it.callback = null
            unscheduleDrawable(it)
            if (isAttachedToWindow) {
                it.setVisible(false, false)
            }
        }
        mDrawable = d
        d?.also {
            it.callback = this
            DrawableCompat.setLayoutDirection(it, ViewCompat.getLayoutDirection(this))

            if (it.isStateful) {
                it.setState(drawableState)
            }
            if (isAttachedToWindow) {
                // Visible only while the window is visible and this view and all its ancestors are
                // shown.
                it.setVisible(windowVisibility == VISIBLE && isShown, true)
            }
            it.setLevel(mLevel)
            mDrawableWidth = it.intrinsicWidth
            mDrawableHeight = it.intrinsicHeight
        } ?: run {
            mDrawableWidth = -1
            mDrawableHeight = -1
        }
    }

    /**
     * Example: with a 200x100 content area and a 50x50 drawable, cover gives scale 4, a 200x200
     * size, and a centered layoutRect of (0,-50,200,150); fit gives scale 2 and (50,0,150,100).
     */
    private fun configureBounds() {
        mDrawable?.also { drawable ->
            val dwidth = mDrawableWidth
            val dheight = mDrawableHeight
            val viewWidth = (width - paddingLeft - paddingRight).toFloat()
            val viewHeight = (height - paddingTop - paddingBottom).toFloat()
            val scale = adjustViewBounds
                .takeUnless { it }?.run {
                    measureOverscale(viewWidth, viewHeight, dwidth.toFloat(), dheight.toFloat())
                } ?: measureScale(viewWidth, viewHeight, dwidth.toFloat(), dheight.toFloat())
            val scaledWidth = (scale * dwidth + 0.5f).toInt()
            val scaledHeight = (scale * dheight + 0.5f).toInt()

            // Scratch objects are created lazily once per thread and reused, so layout does not
            // allocate new objects on each pass.
            val boundRect = sTmpRectSrc.get() ?: Rect().also { sTmpRectSrc.set(it) }
            val layoutRect = sTmpRectDst.get() ?: Rect().also { sTmpRectDst.set(it) }

            // boundRect is the padded content box; in cover mode the placed layoutRect may extend
            // past it, and onDraw clips that overflow.
            boundRect[paddingLeft, paddingTop, width - paddingRight] = height - paddingBottom
            GravityCompat.apply(gravity, scaledWidth, scaledHeight, boundRect, layoutRect, ViewCompat.getLayoutDirection(this))

            if (mFlags and FLAG_USE_MATRIX == 0) {
                if (drawable.bounds != layoutRect) {
                    drawable.bounds = layoutRect
                    invalidate()
                }
            } else {
                val matrix = sTmpMatrix.get() ?: Matrix().also { sTmpMatrix.set(it) }
                // Translating by offset/scale and then scaling gives p*scale + offset, so the
                // drawable's origin lands on layoutRect's top-left: (0,-12.5) times 4 gives
                // (0,-50).
                matrix.setTranslate(layoutRect.left / scale, layoutRect.top / scale)
                matrix.postScale(scale, scale)

                // Redraw is needed only if the stored matrix really changes: an identity result
                // resets a non-identity mMatrix, and any other result is copied in when it
                // differs.
                val changeInvalidate = if (matrix.isIdentity) {
                    mMatrix?.takeUnless { it.isIdentity }?.also {
                        it.reset()
                    } != null
                } else {
                    if (matrix != mMatrix) {
                        if (mMatrix == null) {
                            mMatrix = Matrix()
                        }
                        mMatrix!!.set(matrix)
                        true
                    } else false
                }

                // With a matrix the drawable keeps its intrinsic bounds
                boundRect.set(0, 0, dwidth, dheight)
                // The drawable is drawn at its intrinsic size through the matrix, so its bounds
                // change only when that size changes.
                val invalidateDrawable = if (drawable.bounds != boundRect) {
                    drawable.setBounds(0, 0, dwidth, dheight)
                    true
                } else {
                    changeInvalidate
                }
                if (invalidateDrawable) {
                    drawable.invalidateSelf()
                }
            }
        }
    }

    /**
     * setState returns true only when the drawable's look changed, so the view redraws only then.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // A stateful drawable follows the view's state, e.g. pressed or selected.
        mDrawable?.takeIf { it.isStateful && it.setState(drawableState) }?.also { invalidate() }
    }

    /**
     * Lets the current drawable's invalidateSelf and animation scheduling reach this view.
     */
    override fun verifyDrawable(who: Drawable): Boolean {
        return who === mDrawable || super.verifyDrawable(who)
    }

    /**
     * Sizes the view from the drawable's intrinsic size plus padding, bounded by the specs; both
     * EXACTLY uses the specs, and an image without a positive size falls back to the minimum.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val hPadding = paddingLeft + paddingRight
        val vPadding = paddingTop + paddingBottom
        val desiredWidth = mDrawableWidth
        val desiredHeight = mDrawableHeight
        val minimumWidth = hPadding.coerceAtLeast(suggestedMinimumWidth)
        val minimumHeight = vPadding.coerceAtLeast(suggestedMinimumHeight)

        if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            // No constraints: use the intrinsic size plus padding
            if (desiredWidth > 0 && desiredHeight > 0) {
                setMeasuredDimension((desiredWidth + hPadding).coerceAtLeast(minimumWidth),
                    (desiredHeight + vPadding).coerceAtLeast(minimumHeight))
            } else {
                setMeasuredDimension(minimumWidth, minimumHeight)
            }
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            // We are told the exact dimension to be
            setMeasuredDimension(widthSize, heightSize)
        } else {
            // Without a positive intrinsic size there is nothing to scale, so an AT_MOST side
            // takes the minimum capped by the spec, an UNSPECIFIED side takes the minimum, and an
            // EXACTLY side keeps its size.
            if (desiredWidth <= 0 || desiredHeight <= 0) {
                // We have no intrinsic size to use for scaling
                when (widthMode) {
                    MeasureSpec.AT_MOST -> widthSize = minimumWidth.coerceAtMost(widthSize)
                    MeasureSpec.UNSPECIFIED -> widthSize = minimumWidth
                }
                when (heightMode) {
                    MeasureSpec.AT_MOST -> heightSize = minimumHeight.coerceAtMost(heightSize)
                    MeasureSpec.UNSPECIFIED -> heightSize = minimumHeight
                }
                setMeasuredDimension(widthSize, heightSize)
                return
            }

            // An UNSPECIFIED side is given Float.MAX_VALUE, so the scale follows the bounded side
            // alone; for example, width EXACTLY 300 with a 100x50 drawable gives scale 3 and a
            // height of 150.
            val scale = when {
                widthMode == MeasureSpec.UNSPECIFIED -> measureScale(Float.MAX_VALUE,
                    (heightSize - vPadding).coerceAtLeast(0).toFloat(), desiredWidth.toFloat(), desiredHeight.toFloat())
                heightMode == MeasureSpec.UNSPECIFIED -> measureScale((widthSize - hPadding).coerceAtLeast(0).toFloat(),
                    Float.MAX_VALUE, desiredWidth.toFloat(), desiredHeight.toFloat())
                adjustViewBounds -> measureScale((widthSize - hPadding).coerceAtLeast(0).toFloat(),
                    (heightSize - vPadding).coerceAtLeast(0).toFloat(), desiredWidth.toFloat(), desiredHeight.toFloat())
                else -> measureOverscale(widthSize.toFloat() - hPadding.coerceAtLeast(0),
                    (heightSize - vPadding).coerceAtLeast(0).toFloat(), desiredWidth.toFloat(), desiredHeight.toFloat())
            }

            // AT_MOST caps the scaled size at the spec: with both sides at most 400 and a 100x50
            // drawable, cover gives scale 8 and 400x400, while fit gives scale 4 and 400x200.
            when (widthMode) {
                MeasureSpec.AT_MOST -> widthSize = ((desiredWidth * scale + 0.5f).toInt() + hPadding).coerceAtMost(widthSize)
                MeasureSpec.UNSPECIFIED -> widthSize = (desiredWidth * scale + 0.5f).toInt() + hPadding
            }
            when (heightMode) {
                MeasureSpec.AT_MOST -> heightSize = ((desiredHeight * scale + 0.5f).toInt() + vPadding).coerceAtMost(heightSize)
                MeasureSpec.UNSPECIFIED -> heightSize = (desiredHeight * scale + 0.5f).toInt() + vPadding
            }
            setMeasuredDimension(widthSize, heightSize)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // configureBounds needs the final width and height, which are known only after layout.
        configureBounds()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Drawables without a positive intrinsic size are not drawn.
        mDrawable?.takeIf { _ -> mDrawableWidth > 0 && mDrawableHeight > 0 }?.also { drawable ->
            canvas.save()
            // Clipping keeps a covering image inside the padding.
            canvas.clipRect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
            if (mFlags and FLAG_USE_MATRIX != 0) {
                mMatrix?.let { canvas.concat(it) }
            }
            drawable.draw(canvas)
            canvas.restore()
        }
    }

   companion object {
        const private val FLAG_ADJUST_VIEW_BOUNDS = 1
        const private val FLAG_USE_MATRIX = 2

        private val sTmpRectSrc = ThreadLocal<Rect>()
        private val sTmpRectDst = ThreadLocal<Rect>()
        private val sTmpMatrix  = ThreadLocal<Matrix>()

        /**
         * Returns the larger of the width and height ratios, so the source covers the target: for
         * a 200x100 target and a 50x50 source, hScale is 4 and 100/4=25 is not above 50, so 4 is
         * kept; a non-positive target gives 0.
         */
        fun measureOverscale(targetWidth: Float, targetHeight: Float, sourceWidth: Float, sourceHeight: Float): Float {
            return if (targetWidth <= 0F || targetHeight <= 0F) 0F else {
                val hScale = targetWidth / sourceWidth
                if (targetHeight / hScale > sourceHeight) targetHeight / sourceHeight else hScale
            }
        }

        /**
         * Returns the smaller ratio, so the source fits inside the target: for the same 200x100
         * and 50x50, 25 is below 50, so 100/50=2 is returned.
         */
        fun measureScale(targetWidth: Float, targetHeight: Float, sourceWidth: Float, sourceHeight: Float): Float {
            return if (targetWidth <= 0F || targetHeight <= 0F) 0F else {
                val hScale = targetWidth / sourceWidth
                if (targetHeight / hScale < sourceHeight) targetHeight / sourceHeight else hScale
            }
        }
    }
}
