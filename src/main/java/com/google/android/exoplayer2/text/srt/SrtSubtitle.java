/*
 * Holds decoded SRT cues as texts plus a flat array of start/end pairs and answers the player's
 * timeline queries. A sorted copy of all times serves the event lookups, so each cue's start and
 * end both count as events. getCues scans the unsorted pairs for every cue active at a time and
 * joins their texts into a single Cue.
 */
package com.google.android.exoplayer2.text.srt;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SrtSubtitle implements Subtitle {
    private final String[] mTexts;
    private final long[] mTextTimes;
    /**
     * The sorted copy is needed because mTextTimes must stay in pair order for getCues, which
     * reads indexes i and i+1.
     */
    private final long[] mTextTimesSorted;

    SrtSubtitle(String[] texts, long[] textTimes) {
        mTexts = texts;
        mTextTimes = textTimes;
        mTextTimesSorted = Arrays.copyOf(mTextTimes, mTextTimes.length);
        Arrays.sort(mTextTimesSorted);
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        Assertions.checkArgument(timeUs >= 0);
        // Finds the first event strictly later than timeUs. When there is none, the result equals
        // the length and becomes C.INDEX_UNSET.
        int index = Util.binarySearchCeil(mTextTimesSorted, timeUs, false, false);
        // With times 1,3,2,4 s sorted to 1,2,3,4, a timeUs of 2.5 s gives index 2 (3 s), while 4 s
        // gives 4, which becomes C.INDEX_UNSET.
        return index < mTextTimesSorted.length ? index : C.INDEX_UNSET;
    }

    @Override
    public int getEventTimeCount() {
        return mTextTimesSorted.length;
    }

    @Override
    public long getEventTime(int i) {
        Assertions.checkArgument(i >= 0);
        Assertions.checkArgument(i < mTextTimesSorted.length);
        return mTextTimesSorted[i];
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        ArrayList<Cue> cues = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        // mTextTimes holds start/end pairs, one pair per text
        for (int i = 0; i < mTextTimes.length; i += 2) {
            // The start is inclusive and the end exclusive, and overlapping cues are appended in
            // file order with no separator between them.
            if ((mTextTimes[i] <= timeUs) && (timeUs < mTextTimes[i + 1])) {
                builder.append(mTexts[i / 2]);
            }
        }
        // A single trailing newline is dropped, and an empty result gives an empty list rather
        // than an empty Cue.
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
            builder.delete(builder.length() - 1, builder.length());
        }
        if (builder.length() > 0) {
            cues.add(new Cue(builder));
        }
        return cues;
    }
}
