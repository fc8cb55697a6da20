/*
 * Works out view sizes during Android measuring from MeasureSpec values. getMeasuredSize settles
 * one dimension. The measureDimensionWithAspectRatio variants settle both dimensions at once so
 * the content keeps a given width-to-height ratio. They take padding out of the spec sizes, get a
 * scale factor from GraphicUtils based on which sides are bounded, multiply the ratio sizes by it
 * and add the padding back. Then each side's spec mode decides the final value, which is written
 * into a Point the caller may pass in again on every measure pass.
 */
package de.evlator.player_library.ui.util;

import android.graphics.Point;
import android.view.View;

public final class MeasureUtils {

	private MeasureUtils() {
	}

	/**
	 * Resolves one dimension against a spec. With aSize 500, AT_MOST 300 gives 300, EXACTLY 300
	 * gives 300 even when aSize is smaller, and UNSPECIFIED gives 500. Any other mode also falls
	 * back to aSize.
	 */
	public static int getMeasuredSize(int aSize, int aMeasureSpec) {
		int tSpec = View.MeasureSpec.getMode(aMeasureSpec);
		switch (tSpec) {
			case View.MeasureSpec.AT_MOST:
				return Math.min(aSize, View.MeasureSpec.getSize(aMeasureSpec));
			case View.MeasureSpec.EXACTLY:
				return View.MeasureSpec.getSize(aMeasureSpec);
			case View.MeasureSpec.UNSPECIFIED:
			default:
				return aSize;
		}

	}

	/**
	 * Same as the full overload with all four paddings set to zero.
	 */
	public static Point measureDimensionWithAspectRatio(int anAspectRatioWidth, int anAspectRatioHeight,
	                                                    int aWidthMeasureSpec, int aHeightMeasureSpec, Point anOutPoint) {
		return measureDimensionWithAspectRatio(anAspectRatioWidth, anAspectRatioHeight,
				0, 0, 0, 0,
				aWidthMeasureSpec, aHeightMeasureSpec,
				anOutPoint);
	}


	public static Point measureDimensionWithAspectRatio(
	                                                    final int anAspectRatioWidth, final int anAspectRatioHeight,
	                                                    final int aPaddingLeft, final int aPaddingTop, final int aPaddingRight, final int aPaddingBottom,
	                                                    final int aWidthMeasureSpec, final int aHeightMeasureSpec,
	                                                    Point anOutPoint) {
		final int tWidthSpec = View.MeasureSpec.getMode(aWidthMeasureSpec);
		final int tWidth = View.MeasureSpec.getSize(aWidthMeasureSpec);
		final int tHeightSpec = View.MeasureSpec.getMode(aHeightMeasureSpec);
		final int tHeight = View.MeasureSpec.getSize(aHeightMeasureSpec);

		// A null anOutPoint gets a new Point. Otherwise the given one is overwritten and returned,
		// so a caller can reuse one object across calls.
		if (anOutPoint == null) {
			anOutPoint = new Point();
		}
		// Both sides are fixed, so the ratio plays no part and the spec sizes are taken as they
		// are.
		if (tWidthSpec == View.MeasureSpec.EXACTLY && tHeightSpec == View.MeasureSpec.EXACTLY) {

			anOutPoint.x = tWidth;
			anOutPoint.y = tHeight;

		} else if (tWidthSpec == View.MeasureSpec.UNSPECIFIED && tHeightSpec == View.MeasureSpec.UNSPECIFIED) {

			// Nothing bounds either side, so the ratio sizes become the content size. A 16x9 ratio
			// with padding 4 on every side gives 24 by 17.
			anOutPoint.x = anAspectRatioWidth + aPaddingLeft + aPaddingRight;
			anOutPoint.y = anAspectRatioHeight + aPaddingTop + aPaddingBottom;

		} else {

			float tFactor = 1;
			if (tWidthSpec != View.MeasureSpec.UNSPECIFIED) {
				if (tHeightSpec == View.MeasureSpec.UNSPECIFIED) {
					// Width is bounded and height is free, so the factor comes from the content
					// width alone, which is the spec width minus left and right padding.
					tFactor = GraphicUtils.measureScale(tWidth - aPaddingLeft - aPaddingRight, anAspectRatioWidth);
				} else {
					// Both sides are bounded, by EXACTLY or AT_MOST in any mix, so the factor
					// comes from both content sizes.
					tFactor = GraphicUtils.measureScale(tWidth - aPaddingLeft - aPaddingRight,
							tHeight - aPaddingTop - aPaddingBottom,
							anAspectRatioWidth, anAspectRatioHeight);
				}
			} else { // W:unlimited; H:h
				// Integer.MAX_VALUE is passed as the available width because the width spec sets
				// no bound here.
				tFactor = GraphicUtils.measureScale(Integer.MAX_VALUE,
						tHeight - aPaddingTop - aPaddingBottom,
						anAspectRatioWidth, anAspectRatioHeight);
			}

			// Each side now follows its own mode: EXACTLY keeps the spec size, AT_MOST caps the
			// scaled size and UNSPECIFIED takes it as is. With a factor of 20, a 16x9 ratio,
			// AT_MOST 300 for width and no padding, x is min(300, 320) = 300 while y is 180.
			if (tWidthSpec == View.MeasureSpec.EXACTLY) {

				anOutPoint.x = tWidth;

			} else if (tWidthSpec == View.MeasureSpec.AT_MOST) {

				// Padding is added after rounding, so the cap applies to the padded size.
				anOutPoint.x = Math.min(tWidth, Math.round(anAspectRatioWidth * tFactor) + aPaddingLeft + aPaddingRight);

			} else {

				anOutPoint.x = Math.round(anAspectRatioWidth * tFactor) + aPaddingLeft + aPaddingRight;
			}

			if (tHeightSpec == View.MeasureSpec.EXACTLY) {

				anOutPoint.y = tHeight;

			} else if (tHeightSpec == View.MeasureSpec.AT_MOST) {

				anOutPoint.y = Math.min(tHeight, Math.round(anAspectRatioHeight * tFactor) + aPaddingTop + aPaddingBottom);

			} else {

				anOutPoint.y = Math.round(anAspectRatioHeight * tFactor) + aPaddingTop + aPaddingBottom;
			}
		}

		return anOutPoint;
	}


	/**
	 * Like measureDimensionWithAspectRatio, but two-sided bounds use measureScaleOverscan. A side
	 * bounded alone, width or height, still uses measureScale.
	 */
	public static Point measureDimensionWithAspectRatioOverscan(
	                                                            final int anAspectRatioWidth, final int anAspectRatioHeight,
	                                                            final int aPaddingLeft, final int aPaddingTop, final int aPaddingRight, final int aPaddingBottom,
	                                                            final int aWidthMeasureSpec, final int aHeightMeasureSpec,
	                                                            Point anOutPoint) {
		// Spec decoding, null handling and the two one-sided cases match
		// measureDimensionWithAspectRatio.
		final int tWidthSpec = View.MeasureSpec.getMode(aWidthMeasureSpec);
		final int tWidth = View.MeasureSpec.getSize(aWidthMeasureSpec);
		final int tHeightSpec = View.MeasureSpec.getMode(aHeightMeasureSpec);
		final int tHeight = View.MeasureSpec.getSize(aHeightMeasureSpec);

		if (anOutPoint == null) {
			anOutPoint = new Point();
		}
		if (tWidthSpec == View.MeasureSpec.EXACTLY && tHeightSpec == View.MeasureSpec.EXACTLY) {

			anOutPoint.x = tWidth;
			anOutPoint.y = tHeight;

		} else if (tWidthSpec == View.MeasureSpec.UNSPECIFIED && tHeightSpec == View.MeasureSpec.UNSPECIFIED) {

			anOutPoint.x = anAspectRatioWidth + aPaddingLeft + aPaddingRight;
			anOutPoint.y = anAspectRatioHeight + aPaddingTop + aPaddingBottom;

		} else {

			float tFactor = 1;
			if (tWidthSpec != View.MeasureSpec.UNSPECIFIED) {
				if (tHeightSpec == View.MeasureSpec.UNSPECIFIED) {
					tFactor = GraphicUtils.measureScale(tWidth - aPaddingLeft - aPaddingRight, anAspectRatioWidth);
				} else {
					tFactor = GraphicUtils.measureScaleOverscan(tWidth - aPaddingLeft - aPaddingRight,
							tHeight - aPaddingTop - aPaddingBottom,
							anAspectRatioWidth, anAspectRatioHeight);
				}
			} else { // W:unlimited; H:h
				tFactor = GraphicUtils.measureScale(Integer.MAX_VALUE,
						tHeight - aPaddingTop - aPaddingBottom,
						anAspectRatioWidth, anAspectRatioHeight);
			}

			// Both sides are scaled from the factor first and corrected afterwards. EXACTLY
			// replaces the value with the spec size, and AT_MOST replaces it only when the scaled
			// size is larger. This ends the same as the min used in the other variant.
			anOutPoint.x = Math.round(anAspectRatioWidth * tFactor) + aPaddingLeft + aPaddingRight;
			anOutPoint.y = Math.round(anAspectRatioHeight * tFactor) + aPaddingTop + aPaddingBottom;

			if (tWidthSpec == View.MeasureSpec.EXACTLY || (tWidthSpec == View.MeasureSpec.AT_MOST && anOutPoint.x > tWidth)) {
				anOutPoint.x = tWidth;
			}
			if (tHeightSpec == View.MeasureSpec.EXACTLY || (tHeightSpec == View.MeasureSpec.AT_MOST && anOutPoint.y > tHeight)) {
				anOutPoint.y = tHeight;
			}
		}

		return anOutPoint;
	}
}
