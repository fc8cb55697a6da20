package de.evlator.widget.util

import android.content.Context
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import de.evlator.widget.util.TypefaceUtil.APPEND
import de.evlator.widget.util.TypefaceUtil.APPEND_WEIGHT_BOLD
import de.evlator.widget.util.TypefaceUtil.DEFAULT_WEIGHT_STYLE
import de.evlator.widget.util.TypefaceUtil.INVALID
import de.evlator.widget.util.TypefaceUtil.STYLE_ITALIC
import de.evlator.widget.util.TypefaceUtil.STYLE_MASK
import de.evlator.widget.util.TypefaceUtil.STYLE_NORMAL
import de.evlator.widget.util.TypefaceUtil.WEIGHT_BOLD
import de.evlator.widget.util.TypefaceUtil.WEIGHT_MASK
import de.evlator.widget.util.TypefaceUtil.WEIGHT_MAX
import de.evlator.widget.util.TypefaceUtil.WEIGHT_NORMAL

// 0x03ff: weight of the font
// 0x0c00: slant; 0x0400: upright, 0x0800: italic
// 0x80000000: append, the weight is added to the weight of the current typeface
class TypefaceStyleSpan(
    private val context: Context,
    styleOrFlags: Int,
    isStyle: Boolean,
    append: Boolean
) : MetricAffectingSpan() {

    /**
     * Styles map onto the flag layout. BOLD becomes upright (0x400) with weight 700 (0x2bc), i.e.
     * 0x6bc. Append BOLD adds 300 to the current weight. NORMAL is never appending and resets to
     * upright 400. Unknown styles give INVALID, which disables the span.
     */
    private val flags =
        if (isStyle) when {
            append -> when (styleOrFlags) {
                Typeface.BOLD -> APPEND or APPEND_WEIGHT_BOLD
                Typeface.BOLD_ITALIC -> APPEND or STYLE_ITALIC or APPEND_WEIGHT_BOLD
                Typeface.ITALIC -> APPEND or STYLE_ITALIC
                Typeface.NORMAL -> DEFAULT_WEIGHT_STYLE
                else -> INVALID
            }
            else -> when (styleOrFlags) {
                Typeface.BOLD -> STYLE_NORMAL or WEIGHT_BOLD
                Typeface.BOLD_ITALIC -> STYLE_ITALIC or WEIGHT_BOLD
                Typeface.ITALIC -> STYLE_ITALIC or WEIGHT_NORMAL
                Typeface.NORMAL -> DEFAULT_WEIGHT_STYLE
                else -> INVALID
            }
        }
        else run {
            // Raw flags default to upright and weight 400 when those bits are 0, so 0x0800 becomes
            // 0x0990.
            val skew = styleOrFlags and STYLE_MASK
            val weight = styleOrFlags and WEIGHT_MASK
            val result = if (skew == 0) STYLE_NORMAL else skew
            result.or(if (weight == 0) WEIGHT_NORMAL else weight)
            .let {
                if (append) it.or(APPEND)
                else it
            }
        }

    override fun updateMeasureState(p: TextPaint) {
        if (flags != INVALID) apply(context, p, flags)
    }

    override fun updateDrawState(tp: TextPaint) {
        if (flags != INVALID) apply(context, tp, flags)
    }

    /**
     * An appending span counts as bold when it adds any weight at all. Otherwise the weight must
     * be at least 700.
     */
    val isBold: Boolean get() = when {
        flags == INVALID -> false
        flags and APPEND != 0 -> flags and WEIGHT_MASK > 0
        else -> flags and WEIGHT_MASK >= WEIGHT_BOLD
    }

    /**
     * Spans are equal by flags alone; the context is ignored.
     */
    override fun equals(other: Any?): Boolean {
        return other is TypefaceStyleSpan && other.flags == flags
    }

    override fun hashCode(): Int = flags

    companion object {
        private fun apply(context: Context, paint: TextPaint, inFlags: Int) {
            var flags = inFlags

            // try to find the base font
            (paint.typeface)?.let { typeface ->
                TypefaceUtil.searchEntry(typeface)?.let { entryBase ->
                    // there is a base entry;
                    if (flags and APPEND != 0) {
                        // Appending adds weights and caps them at 1000, e.g. base 400 + 300 = 700.
                        // Without its own slant, the span keeps the base entry's slant. The append
                        // bit is dropped here.
                        val weight = ((entryBase.flags and WEIGHT_MASK) + (flags and WEIGHT_MASK)).coerceAtMost(WEIGHT_MAX)
                        if (flags and STYLE_MASK == 0) flags = entryBase.flags
                        flags = (flags and STYLE_MASK).or(weight)
                    }
                    // search new entry
                    TypefaceUtil.searchNearestEntry(entryBase, flags)
                        // found? use it and finish
                        .let {
                            // The nearest entry is the current one, so the paint is already
                            // correct.
                            if (it == entryBase) return
                            it.getTypeface(context.assets)?.apply {
                                if (this != typeface) paint.typeface = this
                                return
                            }
                            // loading new entry failed
                            TypefaceUtil.removeEntry(it)
                        }
                }
            }

            // no entry/entry file found => use default typeface
            Typeface.defaultFromStyle(
                if (flags and APPEND != 0) {
                    // keep fake bold and skew of the paint
                    (if (flags and WEIGHT_MASK > 0 || paint.isFakeBoldText) Typeface.BOLD else Typeface.NORMAL) or
                        (if (flags and STYLE_MASK == STYLE_ITALIC || paint.textSkewX != 0f) Typeface.ITALIC else Typeface.NORMAL)
                } else {
                    (if (flags and WEIGHT_MASK >= WEIGHT_BOLD) Typeface.BOLD else Typeface.NORMAL) or
                        (if (flags and STYLE_MASK == STYLE_ITALIC) Typeface.ITALIC else Typeface.NORMAL)
                }
            ).apply {
                // The typeface is only assigned when it differs, which avoids needless paint
                // changes.
                if (this != paint.typeface) paint.typeface = this
            }
        }
    }
}
