/*
 * Corrects a FrameLayout's measured size so its shape matches a target aspect ratio taken from XML
 * attributes. initialize reads the ratio from video_aspect_ratio, or from width_ratio /
 * height_ratio when that attribute is absent, and throws if no positive ratio or no ratio_mode
 * results. onMeasure lets FrameLayout measure first and keeps that result when it is within 1% of
 * the target. Otherwise it recomputes one side as the mode selects and measures again with both
 * sides exact.
 */
package de.evlator.wse.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.abs

import de.lorvanix.wsesportapp.R

class AspectRatioHelperViewV2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "AspectRatioHelperV2"
        private const val MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f
    }

    private var widthRatio = -1f

    private var heightRatio = -1f

    private var videoAspectRatio = -1f

    private var ratioMode = -1

    init { initialize(context, attrs, defStyleAttr, defStyleRes) }

    private fun initialize(context: Context, attr: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        widthRatio = 16f		;		heightRatio = 9f
        context.obtainStyledAttributes(attr, R.styleable.AspectRatioHelperViewV2, defStyleAttr, defStyleRes).apply {
            widthRatio = getFloat(R.styleable.AspectRatioHelperViewV2_width_ratio, -1f)
            heightRatio = getFloat(R.styleable.AspectRatioHelperViewV2_height_ratio, -1f)
            ratioMode = getInt(R.styleable.AspectRatioHelperViewV2_ratio_mode, -1)
            videoAspectRatio = getFloat(R.styleable.AspectRatioHelperViewV2_video_aspect_ratio, -1f)
            recycle()
        }

        // The -1f default marks the attribute as absent. Only then, and only when both sides are
        // positive, does width_ratio / height_ratio (e.g. 4 / 3 = 1.333) become the target.
        videoAspectRatio = if(videoAspectRatio == -1f && widthRatio > 0 && heightRatio > 0) widthRatio / heightRatio else videoAspectRatio
        if (videoAspectRatio <= 0 || ratioMode == -1) throw RuntimeException("Missing Params!")
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (videoAspectRatio <= 0 || ratioMode == -1) { return }
        var width = measuredWidth
        var height = measuredHeight
        val aspectRatio = videoAspectRatio
        // This is the target ratio divided by the measured ratio. A 1000×1000 measurement with
        // target 1.777 gives 1.777, so the deformation is 0.777; it is above zero whenever the
        // target is wider than the measured box.
        val tempScreenAspectRatio = aspectRatio / (width.toFloat() / height.toFloat())
        val aspectDeformation: Float = tempScreenAspectRatio - 1
        if (abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) { return }
        // mode 1 derives the height from the width, mode 2 the width from the height; 0 and 4 pick the side by the deformation
        when (ratioMode) {
            // In that 1000×1000 case, mode 0 sets the height to 1000 / 1.777 = 562, while mode 4
            // sets the width to 1777.
            0 -> if (aspectDeformation > 0) height = (width / aspectRatio).toInt() else width = (height * aspectRatio).toInt()
            1 -> height = (width / aspectRatio).toInt()
            2 -> width = (height * aspectRatio).toInt()
            4 -> if (aspectDeformation > 0) width = (height * aspectRatio).toInt() else height = (width / aspectRatio).toInt()
        }
        // Measuring again with EXACTLY specs fixes the corrected size and passes it on to the
        // children.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
