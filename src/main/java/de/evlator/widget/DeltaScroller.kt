/*
 * Scroller that also reports how far the position moved since the previous computeScrollOffset
 * call, not just the absolute position.
 */
package de.evlator.widget

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

@Suppress("MemberVisibilityCanBePrivate")
open class DeltaScroller @JvmOverloads constructor(context: Context, interpolator: Interpolator? = null, flywheel: Boolean = true)
	: Scroller(context, interpolator, flywheel) {
	var currDeltaX: Int = 0 ; private set
	var currDeltaY: Int = 0 ; private set
	private var mLastX = 0
	private var mLastY = 0

	override fun fling(startX: Int, startY: Int, velocityX: Int, velocityY: Int, minX: Int, maxX: Int, minY: Int,
	                   maxY: Int) {
		super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY)
		// Starting from the start point makes the first step's delta the distance moved away from
		// it.
		mLastX = startX
		mLastY = startY
	}

	override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
		super.startScroll(startX, startY, dx, dy, duration)
		mLastX = startX
		mLastY = startY
	}

	override fun computeScrollOffset(): Boolean {
		val running = super.computeScrollOffset()

		// Deltas change only while running, so after the scroll ends they keep their last values.
		// Example: start at 100, then currX 130 and 150 give deltas 30 and 20.
		if (running) {
			val currX = currX
			currDeltaX = currX - mLastX
			mLastX = currX

			val currY = currY
			currDeltaY = currY - mLastY
			mLastY = currY
		}

		return running
	}
}
