package de.evlator.player_library.widget;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

/**
 * Collects the host activity, the container view and the display options for the player widget
 * through a fluent builder. Each setter writes straight into the single WidgetSettings instance
 * the builder creates. build checks only that activity and container are set before handing that
 * instance out.
 */
public class WidgetSettings {

	private static final String TAG = "WidgetSettings";

	Activity activity;
	ViewGroup container;

	boolean controlSystemUi = false;
	// default "false"
	boolean useExtendedPlayerControls = false;
	// default "false"
	boolean useController = false;

	/**
	 * These stay 0 unless the matching builder setter is called.
	 */
	int playerLayoutRes = 0;
	int trackSelectionDialogRes = 0;
	int videoResizeMode = 0;

	public static class Builder {
		/**
		 * The single instance that every setter changes and that build returns.
		 */
		private WidgetSettings settings;

		public Builder() {
			settings = new WidgetSettings();
		}

		/**
		 * Throws an unchecked RuntimeException when activity or container is null, while the other
		 * options keep their defaults. Every call returns the same instance, so setter calls made
		 * after build still change settings already handed out.
		 */
		public WidgetSettings build() {
			if (settings.activity == null
				|| settings.container == null
			) {
				throw new RuntimeException("Missing parameters");
			}
			return settings;
		}

		@NonNull
		public Builder setActivity(Activity activity) {
			settings.activity = activity;
			return this;
		}

		@NonNull
		public Builder setWidgetContainer(ViewGroup container) {
			settings.container = container;
			return this;
		}

		@NonNull
		public Builder setControlSystemUi(boolean controlSystemUi) {
			settings.controlSystemUi = controlSystemUi;
			return this;
		}

		@NonNull
		public Builder setUseExtendedPlayerControls(boolean use) {
			settings.useExtendedPlayerControls = use;
			return this;
		}

		@NonNull
		public Builder setUsePlayerController(boolean use) {
			settings.useController = use;
			return this;
		}

		@NonNull
		public Builder setCustomPlayerLayoutResourceId(@LayoutRes int customPlayerLayoutResourceId) {
			settings.playerLayoutRes = customPlayerLayoutResourceId;
			return this;
		}

		@NonNull
		public Builder setCustomTrackSelectionDialogResourceId(@LayoutRes int customTrackSelectionDialogResourceId) {
			settings.trackSelectionDialogRes = customTrackSelectionDialogResourceId;
			return this;
		}

		@NonNull
		public Builder setVideoResizeMode(int mode) {
			settings.videoResizeMode = mode;
			return this;
		}

	}

}
