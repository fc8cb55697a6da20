/*
 * Builds a track-selection dialog for one renderer of a DefaultTrackSelector, and on media start
 * disables any renderer that auto-selected a text track. getDialog creates the helper, and
 * buildView copies the renderer's current disabled flag and selection override into fields and
 * adds one checkable row per playable track. Row clicks change only those fields through onClick
 * and onTrackViewClicked, and updateViews redraws the check marks from them. Nothing reaches the
 * selector until the OK button calls applySelection, so Cancel drops every change.
 */
package com.google.android.exoplayer2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.MimeTypes;

import de.evlator.player_library.ui.TrackSelectionDialog;
import de.evlator.player_library.util.Log;
import de.evlator.player_library.util.Options;

import java.util.Arrays;

/**
 * The disabled flag and override are the only selection state, and every click handler writes to
 * them before updateViews redraws the rows.
 */
public class PitTrackSelectionAssist implements View.OnClickListener {
    private static final String TAG = "PitTrackSelectionAssist";
    private CheckedTextView disableView;
    private CheckedTextView defaultView;
    /**
     * Indexed as [groupIndex][trackIndex], matching trackGroups. Entries stay null for tracks the
     * renderer cannot play.
     */
    private CheckedTextView[][] trackViews;
    private DefaultTrackSelector trackSelector;
    private int rendererIndex;
    /**
     * Captured in buildView because a SelectionOverride only has meaning together with the
     * TrackGroupArray it was built for, and applySelection passes both.
     */
    private TrackGroupArray trackGroups;
    private int callingPlayerWidgetId;
    private boolean allowAdaptiveSelections;
    private boolean isDisabled;
    /**
     * Null means no explicit choice for this renderer. Otherwise it names one group index and one
     * or more track indices in that group.
     */
    private DefaultTrackSelector.SelectionOverride override;

    private PitTrackSelectionAssist(
            DefaultTrackSelector trackSelector, int rendererIndex, int callingPlayerWidgetId) {
        this.trackSelector = trackSelector;
        this.rendererIndex = rendererIndex;
        this.callingPlayerWidgetId = callingPlayerWidgetId;
    }

    /**
     * Builds a dialog to allow selection of tracks.
     * The selection is applied when the ok button is clicked.
     *
     * @param activity the activity hosting the dialog.
     * @param callingPlayerWidgetId the ID of the calling player instance
     * @param title  The dialog title (not used).
     * @param trackSelector  The {@link DefaultTrackSelector}.
     * @param rendererIndex The index of the renderer for which to change the selection.
     * @param disableTrackLanguage 1 to add an option that disables the renderer.
     * @param layoutResId The layout to inflate for custom "track_selection_dialog" content,
     *     or zero for default.
     * @return the dialog together with its selection helper.
     */
    public static Pair<TrackSelectionDialog, PitTrackSelectionAssist> getDialog(Activity activity,
               int callingPlayerWidgetId, CharSequence title,
               DefaultTrackSelector trackSelector, int rendererIndex, int disableTrackLanguage, int layoutResId) {

        // One helper instance is owned by the dialog. Its fields hold the pending choice until OK
        // or Cancel.
        PitTrackSelectionAssist assist = new PitTrackSelectionAssist(trackSelector, rendererIndex, callingPlayerWidgetId);

        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                assist.applySelection();
            }
        };

        TrackSelectionDialog dialog = new TrackSelectionDialog(activity);
        // buildView must run before the dialog is shown, because it fills the fields that the
        // click handlers and applySelection read.
        dialog.setView(assist.buildView(activity, disableTrackLanguage, layoutResId));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), okClickListener);
        // A null listener lets the negative button just dismiss the dialog, so the pending state
        // in the helper is never applied.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (DialogInterface.OnClickListener)null);
        return Pair.create(dialog, assist);
    }

    /**
     * Disables the renderer of a selected text track, unless the user has already chosen tracks.
     * @param trackSelector the track selector
     * @param trackSelections the current track selections
     * @param callingPlayerWidgetId the playerWidgetId of the calling player
     */
    public static void setDefaultSelectionOnMediaStart(DefaultTrackSelector trackSelector, TrackSelectionArray trackSelections, int callingPlayerWidgetId) {
        // don't change anything if this was called from user action
        if (Options.getUserTrackAction(callingPlayerWidgetId)) return;

        // Null before any media has been mapped to renderers, and then nothing is changed.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            DefaultTrackSelector.ParametersBuilder builder;

            // Each auto-selected track is mapped back to the renderer that owns it by searching
            // every renderer's groups for a Format equal to the selected one.
            for (int i=0; i<trackSelections.length; i++) {
                TrackSelection trackSelection = trackSelections.get(i);
                if (trackSelection != null && trackSelection.length() > 0) {
                    Format chosenTrack = ((ExoTrackSelection) trackSelection).getSelectedFormat();
                    // try to find the chosen track
                    rendererLoop:
                    for (int j=0; j<mappedTrackInfo.getRendererCount(); j++) {
                        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(j);
                        for (int k=0; k<trackGroups.length; k++) {
                            TrackGroup trackGroup = trackGroups.get(k);
                            if (trackGroup != null) {
                                // try to find the track by trying the equals function
                                for (int l=0; l<trackGroup.length; l++) {
                                    Format format = trackGroup.getFormat(l);
                                    // once found, evaluate its mime type
                                    if (format.equals(chosenTrack)) {
                                        // Only text tracks are affected. The owning renderer is
                                        // disabled and its overrides are cleared, so subtitles
                                        // start switched off while audio and video keep their
                                        // automatic choice.
                                        if (MimeTypes.isText(chosenTrack.sampleMimeType)) {
                                            builder = trackSelector.buildUponParameters();
                                            builder.setRendererDisabled(j, true);
                                            builder.clearSelectionOverrides(j);
                                            trackSelector.setParameters(builder);
                                        }
                                        // Ends the search across all renderers at the first
                                        // matching format, so each selection disables at most one
                                        // renderer.
                                        break rendererLoop;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private View buildView(Context context, int disableTrackLanguage, int layoutResId) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // A custom layout must also contain a ViewGroup with id pit_root, because the rows are
        // added to it.
        View dialogView = inflater.inflate(layoutResId != 0 ? layoutResId : de.evlator.player_library.R.layout.pit_track_selection_dialog, null);
        ViewGroup root = dialogView.findViewById(de.evlator.player_library.R.id.pit_root);

        // Retrieve the theme's activatable background drawable
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        // Zero if the theme does not define the attribute.
        int backgroundResId = a.getResourceId(0, 0);
        a.recycle();

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector != null ? trackSelector.getCurrentMappedTrackInfo() : null;
        if (trackSelector == null || mappedTrackInfo == null) {
            // With no mapped media, the dialog shows only its layout with no track rows.
            return dialogView;
        }

        // Per-track views.
        trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        isDisabled = parameters.getRendererDisabled(rendererIndex);
        // Shows the selection the user made before. Null means the renderer is on automatic
        // selection.
        override = parameters.getSelectionOverride(rendererIndex, trackGroups);
        trackViews = new CheckedTextView[trackGroups.length][];

        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup trackGroup = trackGroups.get(groupIndex);
            trackViews[groupIndex] = new CheckedTextView[trackGroup.length];
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                // Only tracks whose support is FORMAT_HANDLED get a row, so the user cannot pick a
                // track the renderer would reject.
                if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex,
                        trackIndex) == C.FORMAT_HANDLED) {
                    trackViews[groupIndex][trackIndex] = (CheckedTextView) inflater.inflate(
                            android.R.layout.simple_list_item_single_choice, root,
                            false);
                    trackViews[groupIndex][trackIndex].setBackgroundResource(backgroundResId);
                    // Rows are labelled by the format's language code alone.
                    trackViews[groupIndex][trackIndex].setText(trackGroup.getFormat(trackIndex).language);
                    trackViews[groupIndex][trackIndex].setFocusable(true);
                    // The (group, track) tag is how onTrackViewClicked maps a clicked row back to
                    // its position in trackGroups.
                    trackViews[groupIndex][trackIndex].setTag(Pair.create(groupIndex, trackIndex));
                    trackViews[groupIndex][trackIndex].setOnClickListener(this);
                    root.addView(trackViews[groupIndex][trackIndex]);
                } else {
                        Log.w(TAG, "unsupported Track format found");
                }
            }
        }

        // "disabled" view.
        if (disableTrackLanguage == 1) {
            disableView = (CheckedTextView) inflater.inflate(
                    android.R.layout.simple_list_item_single_choice, root, false);
            disableView.setBackgroundResource(backgroundResId);
            disableView.setText(de.evlator.player_library.R.string.pit_postfix_off);
            disableView.setFocusable(true);
            disableView.setOnClickListener(this);
            root.addView(disableView);
        }

        // Sets the initial check marks from the parameters read above.
        updateViews();

        return dialogView;
    }

    private void updateViews() {
        if (disableView != null)
            disableView.setChecked(isDisabled);

        for (int i = 0; i < trackViews.length; i++) {
            for (int j = 0; j < trackViews[i].length; j++) {
                // unsupported tracks have no view
                if (trackViews[i][j] != null) {
                    // A row is checked only when the override is in the row's group and lists that
                    // track. Example: an override of group 1 with tracks {0,2} checks rows [1][0]
                    // and [1][2] and no row in any other group.
                    trackViews[i][j].setChecked(override != null && override.groupIndex == i
                            && override.containsTrack(j));
                }
            }
        }
    }

    /**
     * Writes the dialog's pending state into the selector in one setParameters call. A null
     * override clears any earlier override, so the renderer goes back to automatic selection.
     */
    private void applySelection() {
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
        builder.setRendererDisabled(rendererIndex, isDisabled);
        if (override != null) {
            builder.setSelectionOverride(rendererIndex, trackGroups, override);
        } else {
            builder.clearSelectionOverrides(rendererIndex);
        }
        trackSelector.setParameters(builder);
    }

    // Track list events.

    private void onDisableViewClicked() {
        // Turning the renderer off also drops any track choice, so a later enable starts from
        // automatic selection.
        isDisabled = true;
        override = null;
    }

    private void onDefaultViewClicked() {
        isDisabled = false;
        override = null;
    }

    // OnClickListener methods.

    @Override
    public void onClick(View view) {
        // Views are matched by identity. Anything that is not one of the special rows is treated
        // as a track row and must carry the Pair tag.
        if (view == disableView) {
            onDisableViewClicked();
        } else if (view == defaultView) {
            onDefaultViewClicked();
        } else {
            onTrackViewClicked(view);
        }
        updateViews();
    }

    /**
     * Toggles one track in the override. A click in a different group replaces the override with
     * that single track, because an override covers only one group.
     */
    private void onTrackViewClicked(View view) {
        isDisabled = false;
        @SuppressWarnings("unchecked")
        Pair<Integer, Integer> tag = (Pair<Integer, Integer>) view.getTag();
        int groupIndex = tag.first;
        int trackIndex = tag.second;
        if (override == null || override.groupIndex != groupIndex) {
            override = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
        } else {
            // The check mark still shows the state from before this click, because updateViews has
            // not yet run. True means the user is deselecting the track.
            boolean isEnabled = ((CheckedTextView) view).isChecked();
            int overrideLength = override.length;
            int[] overrideTracks = override.tracks;
            if (isEnabled) {
                // Example: override {2} and track 2 is clicked, so the override becomes null and
                // the renderer is disabled. Override {0,2} and track 2 is clicked, so the override
                // becomes {0}.
                if (overrideLength == 1) {
                    // Deselecting the last track disables the renderer.
                    override = null;
                    isDisabled = true;
                } else {
                    int[] tracks = getTracksRemoving(overrideTracks, trackIndex);
                    override = new DefaultTrackSelector.SelectionOverride(groupIndex, tracks);
                }
            } else {
                // Example: override {0,2} and unchecked track 1 is clicked, so the override
                // becomes {0,2,1}.
                int[] tracks = getTracksAdding(overrideTracks, trackIndex);
                override = new DefaultTrackSelector.SelectionOverride(groupIndex, tracks);
            }
        }
        // Records that the user picked tracks, so later automatic handling for this player can
        // tell a user choice from the defaults.
        Options.setUserTrackSelection(callingPlayerWidgetId, true);
        updateViews();
    }

    private static int[] getTracksAdding(int[] tracks, int addedTrack) {
        // Returns a new array, one longer, with the added track at the end, and leaves the
        // caller's array as it was.
        tracks = Arrays.copyOf(tracks, tracks.length + 1);
        tracks[tracks.length - 1] = addedTrack;
        return tracks;
    }

    private static int[] getTracksRemoving(int[] tracks, int removedTrack) {
        // Assumes removedTrack occurs exactly once in tracks, which holds because it is called
        // only for a checked row. The result keeps the order of the remaining tracks.
        int[] newTracks = new int[tracks.length - 1];
        int trackCount = 0;
        for (int track : tracks) {
            if (track != removedTrack) {
                newTracks[trackCount++] = track;
            }
        }
        return newTracks;
    }

}
