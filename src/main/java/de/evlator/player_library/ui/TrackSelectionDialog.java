package de.evlator.player_library.ui;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The dialog PitTrackSelectionAssist fills with the track rows of one renderer.
 */
public class TrackSelectionDialog extends AlertDialog {

    public TrackSelectionDialog(Activity activity) {
        super(activity);
    }
}
