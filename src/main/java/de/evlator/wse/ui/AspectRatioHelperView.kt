/*
 * Sizes the view and every child to a box whose width is capped by the smaller screen side and by
 * the offered width, with the height derived from a width:height ratio (16:9 unless setAspectRatio
 * changes it). setAspectRatio stores the new ratio and requests a layout pass so onMeasure applies
 * it.
 */
package de.evlator.wse.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.min

class AspectRatioHelperView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    companion object { private const val TAG = "AspectRatioHelper" }

    var widthRatio: Float = -1f
        private set
    var heightRatio: Float = -1f
        private set

    init {
        widthRatio = 16f		;		heightRatio = 9f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An UNSPECIFIED width gives no bound to derive from, so that case is left to
        // FrameLayout's own measuring and the ratio is ignored.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val w = min(min(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels), MeasureSpec.getSize(widthMeasureSpec))
            // With a 1080×2400 screen, an offered width of 1200 and 16:9, w is min(1080, 1200) =
            // 1080 and h is 1080 / 16 * 9 = 607.5, truncated to 607.
            val h = (w / widthRatio * heightRatio).toInt()

            val specW = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);    val specH = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            setMeasuredDimension(specW, specH)
            measureChildren(specW, specH)
        }
        else	super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun getAspectRatio() = widthRatio / heightRatio

    fun setAspectRatio(w: Float, h: Float) {
        widthRatio = w		;   heightRatio = h
        requestLayout()
    }

}
