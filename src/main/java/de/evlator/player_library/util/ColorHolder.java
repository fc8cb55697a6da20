/*
 * Holds one background color and one icon tint for the whole process, with lists of observers that
 * are told when either value changes. The first read loads both defaults from resources through
 * whichever Context is passed in. Setters compare against the current value, store it and notify a
 * snapshot of the matching list. Methods that change state synchronize on the class, and the
 * getters use a volatile flag to skip the lock once defaults are loaded.
 */
package de.evlator.player_library.util;

import android.content.Context;

import de.evlator.player_library.R;

import java.util.ArrayList;

public class ColorHolder {

	private static final IDynamicBackgroundAwareObserver[] EMPTY_BG = new IDynamicBackgroundAwareObserver[0];
	private static final IDynamicTintAwareObserver[] EMPTY_TINT = new IDynamicTintAwareObserver[0];
	/**
	 * The lists are only touched under the class lock. add allows duplicates, so an observer
	 * registered twice is called twice per change and needs two unregister calls.
	 */
	private static ArrayList<IDynamicBackgroundAwareObserver> bgObservers = new ArrayList<IDynamicBackgroundAwareObserver>();
	private static ArrayList<IDynamicTintAwareObserver> tintObservers = new ArrayList<IDynamicTintAwareObserver>();

	private static volatile int aBackgroundColor;
	private static volatile int aIconTint;

	/**
	 * Volatile so the getters can read it without locking once the defaults are set.
	 */
	private static volatile boolean aDefaultValuesSet = false;

	public interface IDynamicBackgroundAwareObserver {
		void onDynamicBackgroundChanged(int aBackgroundColor);
	}

	public static synchronized boolean registerBGObserver(IDynamicBackgroundAwareObserver anObserver) {
		return bgObservers.add(anObserver);
	}

	public static synchronized boolean unregisterBGObserver(IDynamicBackgroundAwareObserver anObserver) {
		return bgObservers.remove(anObserver);
	}

	public interface IDynamicTintAwareObserver {
		void onDynamicTintChanged(int aTint);
	}

	public static synchronized boolean registerTintObserver(IDynamicTintAwareObserver anObserver) {
		return tintObservers.add(anObserver);
	}

	public static synchronized boolean unregisterTintObserver(IDynamicTintAwareObserver anObserver) {
		return tintObservers.remove(anObserver);
	}

	static synchronized void initDefaultColors(Context aContext) {
		// Defaults are read once. Later calls, even with another Context, leave the values
		// unchanged.
		if (aDefaultValuesSet) return;

		ColorHolder.aBackgroundColor = aContext.getResources().getColor(R.color.pit_default_controls_bg);
		ColorHolder.aIconTint = aContext.getResources().getColor(R.color.pit_default_icon_tint);
		aDefaultValuesSet = true;
	}

	public static synchronized void setBackground(Context aContext, int aBackgroundColor) {
		// Comparing through the getter loads the defaults first, so setting a value equal to the
		// resource default notifies nobody.
		if (getBackgroundColor(aContext) == aBackgroundColor) return;

		ColorHolder.aBackgroundColor = aBackgroundColor;

		// Observers run on a snapshot array while the class lock is held, so an observer may
		// unregister itself during its callback without breaking the loop.
		IDynamicBackgroundAwareObserver[] tObservers = bgObservers.toArray(EMPTY_BG);
		for (IDynamicBackgroundAwareObserver t : tObservers) {
			t.onDynamicBackgroundChanged(ColorHolder.aBackgroundColor);
		}
	}

	public static synchronized void setIconTint(final Context aContext, final int aIconTint) {
		// Same order as setBackground: load defaults, skip when unchanged, store, then notify a
		// snapshot.
		if (getIconTint(aContext) == aIconTint) return;

		ColorHolder.aIconTint = aIconTint;

		IDynamicTintAwareObserver[] tObservers = tintObservers.toArray(EMPTY_TINT);
		for (IDynamicTintAwareObserver t : tObservers) {
			t.onDynamicTintChanged(aIconTint);
		}
	}

	public static int getBackgroundColor(Context aContext) {
		// Only calls made before the defaults exist take the lock. After that the volatile flag
		// lets the value be returned directly.
		if (!aDefaultValuesSet) {
			synchronized (ColorHolder.class) {
				initDefaultColors(aContext);
			}
		}
		return aBackgroundColor;
	}

	public static int getIconTint(Context aContext) {
		if (!aDefaultValuesSet) {
			synchronized (ColorHolder.class) {
				initDefaultColors(aContext);
			}
		}
		return aIconTint;
	}

}
