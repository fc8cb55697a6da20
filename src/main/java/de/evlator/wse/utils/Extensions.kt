/*
 * Kotlin view extensions: two of them run a block once from a global-layout callback that
 * unregisters itself, and two list a container's direct children in index order.
 */
package de.evlator.wse.utils

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.recyclerview.widget.RecyclerView

fun View.waitForLayout(f: () -> Unit) {
    with(viewTreeObserver) {
        addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                removeOnGlobalLayoutListener(this)
                f.invoke()
            }
        })
    }
}

fun View.afterMeasured(f: View.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Layout passes in which either dimension is still 0 keep the listener registered, so
            // the block runs on the first pass where the view has a nonzero size.
            if (measuredWidth > 0 && measuredHeight > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}

fun ViewGroup.getChildren(): List<View> = (0 until childCount).map { getChildAt(it) }
fun RecyclerView.getChildren(): List<View> = (0 until childCount).map { getChildAt(it) }
