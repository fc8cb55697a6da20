/*
 * Keeps two boolean flags in a private shared-preferences file. Each setter stores a value only
 * for the non-default state and removes the key otherwise, so the getters' default arguments
 * define the default state. apply() updates the in-memory values at once and writes to disk
 * asynchronously.
 */
package de.evlator.wse.utils

import android.content.Context

object PreferencesVault {
	private const val TAG = "PreferencesVault"
	
	private const val PREFERENCES = "application_preferences"
	
	private const val PROP_TRACKING = "tracking"
	private const val PROP_TEST_SYSTEM = "test_system"
	
	/**
	 * Tracking defaults to on, so enabling it clears the stored false.
	 */
	fun setTrackingEnabled(ctx: Context, enabled: Boolean) {
		if (enabled) {
			ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.edit()
				.remove(PROP_TRACKING)
				.apply()
		}
		else {
			ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.edit()
				.putBoolean(PROP_TRACKING, false)
				.apply()
		}
	}
	
	fun isTrackingEnabled(ctx: Context) = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(PROP_TRACKING, true)
	
	/**
	 * The test system defaults to off, so disabling it removes the stored true.
	 */
	fun setTestSystem(ctx: Context, enabled: Boolean) {
		if (enabled) {
			ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.edit()
				.putBoolean(PROP_TEST_SYSTEM, enabled)
				.apply()
		}
		else {
			ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.edit()
				.remove(PROP_TEST_SYSTEM)
				.apply()
		}
	}
	
	fun isTestSystem(ctx: Context) = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(PROP_TEST_SYSTEM, false)
	
	/**
	 * The read and the write are separate calls, so concurrent toggles can overwrite each other.
	 */
	fun switchSystems(ctx: Context) {
		setTestSystem(ctx, !isTestSystem(ctx))
	}
}
