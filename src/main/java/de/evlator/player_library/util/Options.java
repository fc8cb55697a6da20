package de.evlator.player_library.util;

import java.util.ArrayList;

public class Options {

    /**
     * Each index is stored at most once. Setting an index that is already present, or clearing one
     * that is absent, changes nothing.
     */
    private static ArrayList<Integer> sUserTrackSelections = new ArrayList<>();

    public static void setUserTrackSelection(int index, boolean set) {
        if (set) {
            if (!sUserTrackSelections.contains(index))
                sUserTrackSelections.add(index);
        } else {
            if (sUserTrackSelections.contains(index))
                sUserTrackSelections.remove(Integer.valueOf(index));
        }
    }

    public static boolean getUserTrackAction(int index) {
        return sUserTrackSelections.contains(index);
    }

}
