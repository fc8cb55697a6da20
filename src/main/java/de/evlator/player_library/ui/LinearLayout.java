/*
 * Background follows ColorHolder's background color when the pitDynamicBackgroundAware attribute
 * is true. The color is applied at construction and on each attach. The layout listens for changes
 * only between attach and detach, so its observer registration in ColorHolder does not outlive its
 * time in a window.
 */
package de.evlator.player_library.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import de.evlator.player_library.R;
import de.evlator.player_library.util.ColorHolder;

/**
 * Als Erweiterung des Standard-Linear-Layouts kann nun ein dynamisches Hintergrundfarben-Handling eingeschaltet werden. In diesem Fall
 * bekommt der Hintergrund ständig aktuell geregeltes Hintergrundfarbe zugewiesen.
 *
 */
public class LinearLayout extends android.widget.LinearLayout implements ColorHolder.IDynamicBackgroundAwareObserver
{
	private boolean aDynamicBackgroundAware;
	private int aBackgroundColor;

	public LinearLayout(Context context)
	{
		this(context, null);
	}

	public LinearLayout(Context context, AttributeSet attrs)
	{
		// Passes 0 as the default style attribute, so only the given attrs and the theme apply.
		this(context, attrs, 0);
	}

	public LinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		// Only pitDynamicBackgroundAware is read; without it the layout keeps whatever background
		// is set elsewhere.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PitDynamicColoringView, defStyleAttr, 0);
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++)
		{
			int attr = a.getIndex(i);

			if (attr == R.styleable.PitDynamicColoringView_pitDynamicBackgroundAware)
			{
				aDynamicBackgroundAware = a.getBoolean(attr, false);
			}
		}
		a.recycle();

		if (aDynamicBackgroundAware)
		{
			aBackgroundColor = ColorHolder.getBackgroundColor(getContext());
			updateDynamicBGColor();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (aDynamicBackgroundAware)
		{
			ColorHolder.registerBGObserver(this);
			// Re-reading on attach catches color changes made while the layout was detached and
			// unregistered.
			aBackgroundColor = ColorHolder.getBackgroundColor(getContext());
			updateDynamicBGColor();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (aDynamicBackgroundAware)
		{
			ColorHolder.unregisterBGObserver(this);
		}
	}

	@Override
	public void onDynamicBackgroundChanged(int newColor)
	{
		// The color is stored even when not aware, but it is applied to the view only when aware.
		aBackgroundColor = newColor;
		if (aDynamicBackgroundAware)
		{
			updateDynamicBGColor();
		}
	}

	private void updateDynamicBGColor()
	{
		setBackgroundColor(aBackgroundColor);
	}
}
