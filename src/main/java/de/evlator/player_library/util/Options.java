package de.evlator.player_library.util;

import java.util.ArrayList;

public class Options {

    /**
     * Each player widget id is stored at most once. Setting an id that is already present, or
     * clearing one that is absent, changes nothing.
     */
    private static ArrayList<Integer> sUserTrackSelections = new ArrayList<>();

    public static void setUserTrackSelection(int playerWidgetId, boolean set) {
        if (set) {
            if (!sUserTrackSelections.contains(playerWidgetId))
                sUserTrackSelections.add(playerWidgetId);
        } else {
            if (sUserTrackSelections.contains(playerWidgetId))
                sUserTrackSelections.remove(Integer.valueOf(playerWidgetId));
        }
    }

    public static boolean getUserTrackAction(int playerWidgetId) {
        return sUserTrackSelections.contains(playerWidgetId);
    }

}
