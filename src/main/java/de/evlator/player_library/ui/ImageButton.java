/*
 * Image button that, when the pitDynamicTintAware attribute is true, tints its image with
 * ColorHolder's icon color and follows later tint changes. The color is read at construction and
 * again on each attach. The button is registered as a tint observer only while it is attached to a
 * window.
 */
package de.evlator.player_library.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import de.evlator.player_library.R;
import de.evlator.player_library.util.ColorHolder;

public class ImageButton extends AppCompatImageButton implements ColorHolder.IDynamicTintAwareObserver
{
	private boolean aDynamicTintAware;
	private int aTintColor;

	public ImageButton(Context context)
	{
		this(context, null);
	}

	public ImageButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.imageButtonStyle);
	}


	public ImageButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		// Only pitDynamicTintAware is read; without it the button behaves like the plain AppCompat
		// one.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PitDynamicColoringView, defStyleAttr, 0);
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++)
		{
			int attr = a.getIndex(i);

			if (attr == R.styleable.PitDynamicColoringView_pitDynamicTintAware)
			{
				aDynamicTintAware = a.getBoolean(attr, false);
			}
		}
		a.recycle();

		if (aDynamicTintAware)
		{
			aTintColor = ColorHolder.getIconTint(getContext());
			updateDynamicTint();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (aDynamicTintAware)
		{
			ColorHolder.registerTintObserver(this);
			// Re-reading on attach catches tint changes made while the button was detached and
			// unregistered.
			aTintColor = ColorHolder.getIconTint(getContext());
			updateDynamicTint();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (aDynamicTintAware)
		{
			ColorHolder.unregisterTintObserver(this);
		}
	}

	@Override
	public void onDynamicTintChanged(int newColor)
	{
		aTintColor = newColor;
		if (aDynamicTintAware)
		{
			updateDynamicTint();
		}
	}

	private void updateDynamicTint()
	{
		// SRC_IN replaces each drawn pixel's color with the tint while keeping the image's alpha,
		// so the icon shape stays.
		setColorFilter(aTintColor, PorterDuff.Mode.SRC_IN);
	}
}
