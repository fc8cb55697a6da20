/*
 * Stacks every non-GONE child at the top-left padding corner, offset only by its margins, and
 * sizes itself to the largest child plus padding. When the layout fits system windows at
 * construction, an insets listener stores each new WindowInsets and requests layout. The next
 * onMeasure then applies the insets per child. A child that fits system windows gets them
 * dispatched with the sides named in eatWindowInsets set to 0. Other children with
 * useMarginFallback get them written into their margins. Insets therefore reach children only
 * through a measure pass, never directly from the listener.
 */
package de.evlator.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import de.evlator.widgets.R

open class FitWindowsLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ViewGroup(context, attrs, defStyleAttr) {
    companion object {
        /**
         * Stateless helper shared by all instances.
         */
        private val IMPL = CompatImplApi21()
    }

    /**
     * Latest insets from InsetsListener. While this is null, onMeasure skips all inset handling.
     */
    private var mLastInsets: WindowInsets? = null

    init {
        // Read after the View constructor has applied the XML fitsSystemWindows attribute. Turning
        // the flag on later does not install the listener.
        if (fitsSystemWindows) {
            IMPL.configureApplyInsets(this)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both conditions are needed: insets must have arrived, and the flag must still be set at
        // measure time.
        val applyInsets = mLastInsets != null && fitsSystemWindows
        var width = 0
        var height = 0
        val count = childCount
        for (index in 0 until count) {
            val child = getChildAt(index)
            if (child.visibility != GONE) {
                val params = child.layoutParams as LayoutParams
                if (applyInsets) {
                    // A child that fits system windows takes precedence. The margin fallback is
                    // used only for children that do not.
                    if (child.fitsSystemWindows) {
                        IMPL.dispatchChildInsets(child, mLastInsets)
                    } else if (params.useMarginFallback) {
                        // Overwrites all four margins on every pass, so margins set in XML are
                        // replaced while insets apply.
                        IMPL.applyMarginInsets(params, mLastInsets)
                    }
                }
                // No used width or height is passed, because children overlap instead of sharing
                // space.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
                // Example: a child measured 200 wide with left and right margins of 16 and 8 needs
                // 224. The widest such value wins.
                width = Math.max(width, child.measuredWidth + params.leftMargin + params.rightMargin)
                height = Math.max(height, child.measuredHeight + params.topMargin + params.bottomMargin)
            }
        }
        //handle padding and min size
        width += paddingLeft + paddingRight
        height += paddingTop + paddingBottom
        // Example: children needing 224 by 120, with padding of 10 on each side, give 244 by 140.
        // Each value is then raised to the minimum size if that is larger.
        width = Math.max(width, suggestedMinimumWidth)
        height = Math.max(height, suggestedMinimumHeight)
        //resolve measure spec
        setMeasuredDimension(
                View.resolveSize(width, widthMeasureSpec),
                View.resolveSize(height, heightMeasureSpec)
        )
    }

    /**
     * Ignores the given bounds. Each child is placed at its measured size, offset from the padding
     * corner by its left and top margins. Right and bottom margins only affect measuring.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val top = paddingTop
        val left = paddingLeft
        val count = childCount
        for (index in 0 until count) {
            val child = getChildAt(index)
            if (child.visibility != GONE) {
                val params = child.layoutParams as LayoutParams
                child.layout(
                        left + params.leftMargin,
                        top + params.topMargin,
                        left + params.leftMargin + child.measuredWidth,
                        top + params.topMargin + child.measuredHeight
                )
            }
        }
    }

    private fun setChildInsets(insets: WindowInsets?) {
        // Only InsetsListener calls this. The requestLayout makes onMeasure apply the new insets
        // to the children.
        mLastInsets = insets
        requestLayout()
    }

    /**
     * Per-child layout information associated with FitWindowsLayout.
     */
    class LayoutParams : MarginLayoutParams {
        /**
         * Whether the layout should set policy based margins if XML attribute
         * "fitsSystemWindows" is missing.
         */
        var useMarginFallback = true
        /**
         * Flags which should be eaten by receiving (!) children of the layout.
         */
        var eatWindowInsets = 0

        /**@inheritDoc */
        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
            // Reads the two child attributes from the FitWindowsLayout_Layout styleable. Missing
            // attributes keep the fallback on and eat nothing.
            val typedArray = c.obtainStyledAttributes(attrs, R.styleable.FitWindowsLayout_Layout, 0, 0)
            //decide whether to use artificially policy margins or the default window insets
            useMarginFallback = typedArray.getBoolean(R.styleable.FitWindowsLayout_Layout_layout_pitUseMarginFallback, true)
            // Uses the same side bits as dispatchChildInsets. A value of 0 keeps every side.
            eatWindowInsets = typedArray.getInt(R.styleable.FitWindowsLayout_Layout_layout_pitEatWindowInsets, 0)
            // Recycled once both values are read, so the TypedArray must not be touched
            // afterwards.
            typedArray.recycle()
        }

        /**@inheritDoc */
        constructor(width: Int, height: Int) : super(width, height)

        /**@inheritDoc */
        constructor(source: ViewGroup.LayoutParams) : super(source)

        /**@inheritDoc */
        constructor(source: MarginLayoutParams) : super(source)
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------
    // default margin params
    //----------------------------------------------------------------------------------------------------------------------------------------------
    override fun generateDefaultLayoutParams() = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    /**
     * Params converted from another type keep the defaults: margin fallback on and nothing eaten.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams) = LayoutParams(p)
    override fun generateLayoutParams(attrs: AttributeSet) = LayoutParams(context, attrs)
    /**
     * Any other params type is converted through generateLayoutParams when a child is added. That
     * keeps the LayoutParams casts in onMeasure, onLayout and dispatchChildInsets valid.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams) = p is LayoutParams

    //----------------------------------------------------------------------------------------------------------------------------------------------
    // window insets
    //----------------------------------------------------------------------------------------------------------------------------------------------
    class CompatImplApi21 {
        /**
         * SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN lets the layout extend under the status bar, and
         * LAYOUT_STABLE keeps the reported insets steady while bars show or hide. The stored
         * insets therefore describe the bars that children must avoid.
         */
        fun configureApplyInsets(layout: FitWindowsLayout) {
            layout.setOnApplyWindowInsetsListener(FitWindowsLayout.CompatImplApi21.InsetsListener())
            layout.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        //eat flags: 1 left, 2 top, 4 right, 8 bottom
        fun dispatchChildInsets(child: View, insets: WindowInsets?) {
            // Insets must be non-null here. onMeasure ensures this by calling only after insets
            // have arrived.
            val lp = child.layoutParams as LayoutParams
            var childInsets = insets
            // Example: flags 10 with insets (0, 63, 0, 126) leave left and right alone and hand
            // the child (0, 0, 0, 0). Sides that are already 0 are skipped, and the order of
            // checks does not matter because each step keeps the other three sides.
            if (lp.eatWindowInsets != 0) {
                if ((lp.eatWindowInsets and 1) != 0 && childInsets!!.systemWindowInsetLeft != 0) {
                    // Copied only before the first side is cleared; later steps work on that copy.
                    if (childInsets === insets) childInsets = WindowInsets(childInsets)
                    childInsets = childInsets.replaceSystemWindowInsets(0,
                            childInsets.systemWindowInsetTop,
                            childInsets.systemWindowInsetRight,
                            childInsets.systemWindowInsetBottom)
                }
                if ((lp.eatWindowInsets and 4) != 0 && childInsets!!.systemWindowInsetRight != 0) {
                    if (childInsets === insets) childInsets = WindowInsets(childInsets)
                    childInsets = childInsets.replaceSystemWindowInsets(childInsets.systemWindowInsetLeft,
                            childInsets.systemWindowInsetTop,
                            0,
                            childInsets.systemWindowInsetBottom)
                }
                if ((lp.eatWindowInsets and 2) != 0 && childInsets!!.systemWindowInsetTop != 0) {
                    if (childInsets === insets) childInsets = WindowInsets(childInsets)
                    childInsets = childInsets.replaceSystemWindowInsets(childInsets.systemWindowInsetLeft,
                            0,
                            childInsets.systemWindowInsetRight,
                            childInsets.systemWindowInsetBottom)
                }
                if ((lp.eatWindowInsets and 8) != 0 && childInsets!!.systemWindowInsetBottom != 0) {
                    if (childInsets === insets) childInsets = WindowInsets(childInsets)
                    childInsets = childInsets.replaceSystemWindowInsets(childInsets.systemWindowInsetLeft,
                            childInsets.systemWindowInsetTop,
                            childInsets.systemWindowInsetRight,
                            0)
                }
            }
            // With no flags set, the child gets the same insets object the layout received.
            child.dispatchApplyWindowInsets(childInsets)
        }

        /**
         * Each margin becomes the inset on its side, or 0 when that side's bit is set. For
         * example, insets (0, 63, 0, 126) with flags 8 give a top margin of 63 and a bottom margin
         * of 0.
         */
        fun applyMarginInsets(lp: LayoutParams, insets: WindowInsets?) {
            lp.leftMargin = if ((lp.eatWindowInsets and 1) == 0) insets!!.systemWindowInsetLeft else 0
            lp.topMargin = if ((lp.eatWindowInsets and 2) == 0) insets!!.systemWindowInsetTop else 0
            lp.rightMargin = if ((lp.eatWindowInsets and 4) == 0) insets!!.systemWindowInsetRight else 0
            lp.bottomMargin = if ((lp.eatWindowInsets and 8) == 0) insets!!.systemWindowInsetBottom else 0
        }

        /**
         * Attached only by configureApplyInsets, which is why the cast to FitWindowsLayout holds.
         * It returns the insets unchanged instead of consuming them.
         */
        class InsetsListener : View.OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
                (v as FitWindowsLayout).setChildInsets(insets)
                return insets
            }
        }
    }
}
