package com.google.android.exoplayer2.text.srt;

/**
 * One parsed SRT cue: start and end in microseconds, and its text.
 */
class SrtElement {
    final long startTime;
    final long endTime;
    final String text;

    SrtElement(long startTimeUs, long endTimeUs, String text) {
        this.startTime = startTimeUs;
        this.endTime = endTimeUs;
        this.text = text;
    }
}
