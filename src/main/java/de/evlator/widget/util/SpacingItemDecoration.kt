/*
 * Adds spacing between RecyclerView items. getItemOffsets resolves the gaps, finds the item's
 * position and picks one of four helpers by layout manager and orientation. Linear lists get a gap
 * before every item except the first. Grids get a main-axis gap for positions past the first
 * spanCount, plus a share of the cross-axis gaps chosen by span. Horizontal gaps are mirrored in
 * RTL.
 */
package de.evlator.widget.util

import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Each axis takes either a dimension resource id or a raw pixel value. A non-zero id wins, and
 * with all defaults no spacing is added.
 */
open class SpacingItemDecoration(
    @DimenRes private val horizontalRes: Int = 0,
    @DimenRes private val verticalRes: Int = 0,
    private val horizontal: Int = 0,
    private val vertical: Int = 0
) : RecyclerView.ItemDecoration() {

    /**
     * Resolved on each call from the view's resources; getDimensionPixelOffset truncates to whole
     * pixels.
     */
    private fun resolveHorizontal(view: View): Int = if (horizontalRes != 0) view.resources.getDimensionPixelOffset(horizontalRes) else horizontal

    private fun resolveVertical(view: View): Int = if (verticalRes != 0) view.resources.getDimensionPixelOffset(verticalRes) else vertical

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		if (view.visibility == View.GONE) return

        // Falls back to the layout position when the adapter position is unknown. With neither,
        // the item gets no offsets.
        var position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            position = parent.getChildLayoutPosition(view)
            if (position == RecyclerView.NO_POSITION) return
        }

        // GridLayoutManager extends LinearLayoutManager, so it must be matched first. Any other
        // layout manager gets no offsets.
        when (val layoutManager = parent.layoutManager) {
            is GridLayoutManager -> when (layoutManager.orientation) {
                // The RecyclerView, not the item, is passed as the view, so grid offsets follow
                // the list's layout direction.
                RecyclerView.HORIZONTAL -> setHorizontalGridOffsets(layoutManager, outRect, parent, position, resolveHorizontal(view), resolveVertical(view))
                RecyclerView.VERTICAL -> setVerticalGridOffsets(layoutManager, outRect, parent, position, resolveHorizontal(view), resolveVertical(view))
            }
            is LinearLayoutManager -> when (layoutManager.orientation) {
                RecyclerView.HORIZONTAL -> setHorizontalOffsets(outRect, view, position, resolveHorizontal(view))
                RecyclerView.VERTICAL -> setVerticalOffsets(outRect, position, resolveVertical(view))
            }
        }
    }

    private companion object {
        /**
         * In a horizontal grid the spans are rows, and position / spanCount is the column. That
         * column comes from the position alone, not from span sizes.
         */
        private fun setHorizontalGridOffsets(layoutManager: GridLayoutManager, outRect: Rect, view: View, position: Int, horizontal: Int, vertical: Int) {
            val spanCount = layoutManager.spanCount
            if (spanCount == 1) return setHorizontalOffsets(outRect, view, position, horizontal)
            val gap: Int

            // nicht in der ersten Zeile
            if ((position / spanCount) > 0) when(view.layoutDirection) {
                View.LAYOUT_DIRECTION_LTR -> outRect.left = horizontal
                View.LAYOUT_DIRECTION_RTL -> outRect.right = horizontal
            }

            // Bereich für die vertikalen Abstände ermitteln
            if (spanCount <= 1) return
            // By default an item covers one span; for example, position 7 with 3 spans gives from
            // 2 and to 3.
            var (from, to) = (position % spanCount).let { it to it + 1 }

            (layoutManager.spanSizeLookup)?.let {
                // A custom lookup may give items wider spans, so its span index and size replace
                // the modulo guess.
                if (it !is GridLayoutManager.DefaultSpanSizeLookup) {
                    from = it.getSpanIndex(position, spanCount)
                    to = from + it.getSpanSize(position)
                }
            }

            // Abstand ermitteln
            var totalGap = vertical * (spanCount - 1)
            // The total gap, vertical * (spanCount - 1), is split across spans. For example,
            // vertical 10 and 3 spans give 20, so 20 / 3 = 6 with remainder 2. Spans 0 and 1 get 7
            // and the rest get 6.
            if (totalGap - totalGap / spanCount * spanCount > from) gap = totalGap / spanCount + 1
            else gap = totalGap / spanCount

            // und setzen
            when {
                // An item covering every span gets no gap. With vertical 10 and 3 spans, span 0
                // gets bottom 7, span 1 gets top 3 and bottom 4, and span 2 gets top 6, so
                // neighbours sit 10 apart.
                from == 0 -> {
                    // Zelle startet am Rand
                    if (to < spanCount) outRect.bottom = gap
                }
                to == spanCount -> {
                    // Zelle endet am Rand
                    outRect.top = gap
                }
                else -> {
                    // innerhalb der Grenzen
                    outRect.top = gap / 2
                    // The bottom takes the remainder so top + bottom equals gap, e.g. 7 splits
                    // into 3 and 4.
                    outRect.bottom = gap - outRect.top
                }
            }
        }

        /**
         * Vertical grids use the same scheme: positions past the first spanCount get the vertical
         * gap on top, and horizontal gaps are split across columns.
         */
        private fun setVerticalGridOffsets(layoutManager: GridLayoutManager, outRect: Rect, view: View, position: Int, horizontal: Int, vertical: Int) {
            val spanCount = layoutManager.spanCount
            if (spanCount == 1) return setVerticalOffsets(outRect, position, vertical)

            // nicht in der ersten Reihe
            if ((position / spanCount) > 0) outRect.top = vertical

            // Bereich für die horizontalen Abstände ermitteln
            if (spanCount <= 1) return;
            var (from, to) = (position % spanCount).let { it to it + 1 }

            (layoutManager.spanSizeLookup)?.let {
                if (it !is GridLayoutManager.DefaultSpanSizeLookup) {
                    from = it.getSpanIndex(position, spanCount)
                    to = from + it.getSpanSize(position)
                }
            }

            // Abstand ermitteln
            var totalGap = horizontal * (spanCount - 1)
            var gap: Int;
            if (totalGap - totalGap / spanCount * spanCount > from) gap = totalGap / spanCount + 1;
            else gap = totalGap / spanCount

            // und setzen
            when {
                from == 0 -> {
                    // Zelle startet am Rand
                    if (to < spanCount) when(view.layoutDirection) {
                        // The first column's inner side is its right in LTR and its left in RTL.
                        View.LAYOUT_DIRECTION_LTR -> outRect.right = gap
                        View.LAYOUT_DIRECTION_RTL -> outRect.left = gap
                    }
                }
                to == spanCount -> {
                    // Zelle endet am Rand
                    when(view.layoutDirection) {
                        View.LAYOUT_DIRECTION_LTR -> outRect.left = gap
                        View.LAYOUT_DIRECTION_RTL -> outRect.right = gap
                    }
                }
                else -> {
                    // innerhalb der Grenzen
                    outRect.left = gap / 2
                    outRect.right = gap - outRect.left
                }
            }
        }

        /**
         * Every item after position 0 gets the gap above it, so the list starts flush.
         */
        private fun setVerticalOffsets(outRect: Rect, position: Int, vertical: Int) {
            if (position > 0) outRect.top = vertical
        }

        /**
         * Only the leading side gets the gap: left in LTR, right in RTL.
         */
        private fun setHorizontalOffsets(outRect: Rect, view: View, position: Int, horizontal: Int) {
			if (position > 0) {
				when(view.layoutDirection) {
					View.LAYOUT_DIRECTION_LTR -> outRect.left = horizontal
					View.LAYOUT_DIRECTION_RTL -> outRect.right = horizontal
				}
			}
        }
    }
}
