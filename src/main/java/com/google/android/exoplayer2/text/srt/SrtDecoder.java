/*
 * Parses a whole SRT file from UTF-8 bytes into an SrtSubtitle. decode reads line by line: an
 * optional caption number line, then a timing line whose first two timestamps become start and end
 * in microseconds through parseTimestampUs, then cue text lines up to a blank line, each passed
 * through processCueText. The collected cues are flattened into a text array and a start/end time
 * array, which SrtSubtitle indexes. A timing line without two timestamps aborts the whole decode
 * with SubtitleDecoderException.
 */
package com.google.android.exoplayer2.text.srt;

import android.text.TextUtils;

import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderException;

import de.evlator.player_library.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SrtDecoder extends SimpleSubtitleDecoder {

    private static final String TAG = "SrtDecoder";

    /**
     * Optional hours, then minutes and seconds from 00 to 59, a comma and exactly three
     * millisecond digits, as in 01:02:03,456 or 02:03,456.
     */
    private static final String SRT_TIMESTAMP_STRING = "(\\d+:)?[0-5]\\d:[0-5]\\d\\,\\d{3}";
    /**
     * Matches any line that contains no "-->" anywhere, which is how a caption number line is told
     * apart from a timing line.
     */
    private static final String SRT_IDENTIFIER_STRING = "^(?!.*(-->)).*$";
    private static final String SRT_SUBTITLE_IDX_STRING = "[0-9]";

    private static final Pattern SRT_TIMESTAMP = Pattern.compile(SRT_TIMESTAMP_STRING);
    private static final Pattern SRT_IDENTIFIER = Pattern.compile(SRT_IDENTIFIER_STRING);
    private static final Pattern SRT_SUBTITLE_IDX = Pattern.compile(SRT_SUBTITLE_IDX_STRING);

    /**
     * Always true through the public constructor, and it decides whether processCueText replaces
     * HTML entities.
     */
    private boolean mDecodeEntities;


    public SrtDecoder() {
        this(true);
    }

    private SrtDecoder(boolean decodeEntities) {
        super(TAG);
        mDecodeEntities = decodeEntities;
    }

    @Override
    protected SrtSubtitle decode(byte[] bytes, int size, boolean reset) throws SubtitleDecoderException {
        Log.e(TAG, "decode()");
        ArrayList<SrtElement> cues = new ArrayList<>();
        BufferedReader bufferedReader;
        String readLine;
        // Any failure while building the reader is rethrown as SubtitleDecoderException carrying
        // the original message.
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"));
        } catch (Throwable th) {
            throw new SubtitleDecoderException(th.getMessage());
        }
        try {
            int lineNumber = 0;
            while (true) {
                readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                if (lineNumber == 0 && readLine.startsWith("\uFEFF")) {
                    // a UTF-8 byte order mark before the first caption number is not text
                    readLine = readLine.substring(1);
                }
                String currentLine = readLine.trim();
                lineNumber++;

                // After an empty or whitespace-only line, the next line is also read and discarded
                // before the loop starts over.
                if (currentLine.isEmpty()){
                    bufferedReader.readLine();
                    continue;
                }

                // a line without "-->" is taken as the caption number
                Matcher matcherIDs = SRT_IDENTIFIER.matcher(currentLine);
                if (matcherIDs.find()) {
                    // The parsed value is not stored, and a non-numeric line here lets
                    // NumberFormatException leave decode.
                    Integer.parseInt(currentLine);

                    // next line
                    currentLine = bufferedReader.readLine();
                    lineNumber++;
                } else {
                    // When the line already contains "-->", it is used directly as the timing
                    // line.
                    Log.w(this, "Missing CaptionNumber at line " + lineNumber);
                }

                String timingLine = currentLine.trim(); //Line with timings
                Matcher matcherTS = SRT_TIMESTAMP.matcher(timingLine);


                // find is called twice on the same matcher: the first match is the start and the
                // next one after it is the end, so 00:00:01,000 --> 00:00:02,500 yields 1000000
                // and 2500000 microseconds.
                if (matcherTS.find()) {
                    //Starttime:
                    String startTime = matcherTS.group();
                    long longStartTime = parseTimestampUs(startTime);
                    //Endtime:
                    if (matcherTS.find()) {
                        String endTime = matcherTS.group();
                        long longEndTime = parseTimestampUs(endTime);

                        // Read cue text lines
                        String cueText = "";
                        String line;
                        // Cue text runs until a blank line (empty or only whitespace) or end of
                        // input. Each line is trimmed, and lines are joined with "<br />".
                        do {
                            line = bufferedReader.readLine();
                            if ((line == null) || line.trim().isEmpty())
                                break;
                            lineNumber++;
                            if (!TextUtils.isEmpty(cueText)) {
                                cueText += "<br />";
                            }
                            cueText += processCueText(line.trim());
                        } while (true);
                        // Cues are kept in file order, and SrtSubtitle handles overlaps and
                        // sorting.
                        cues.add(new SrtElement(longStartTime, longEndTime, cueText));

                    } else {
                        throw new SubtitleDecoderException("Expected caption end time: " + timingLine);
                    }
                } else {
                    throw new SubtitleDecoderException("Expected caption start time: " + timingLine);
                }
            }

            bufferedReader.close();
            // Times are stored as start0, end0, start1, end1 and so on, so cue i has its pair at
            // 2i and 2i+1 and its text at i.
            String[] texts = new String[cues.size()];
            long[] times = new long[(cues.size() * 2)];
            for (int index = 0; index < cues.size(); index++) {
                int timeIndex = index * 2;
                SrtElement cue = cues.get(index);
                times[timeIndex] = cue.startTime;
                times[timeIndex + 1] = cue.endTime;
                texts[index] = cue.text;
            }
            return new SrtSubtitle(texts, times);
        } catch (IOException e) {
            // An I/O error from the in-memory reader is reported with an empty message.
            throw new SubtitleDecoderException("");
        }
    }

    /**
     * The part before the comma is folded as base-60 digits, then milliseconds are added and the
     * total is scaled to microseconds. For 01:02:03,456 this gives (1×60+2)×60+3 = 3723 s, then
     * 3723456 ms, then 3723456000 µs.
     */
    private static long parseTimestampUs(String timestamp) throws NumberFormatException {
        if (timestamp.matches(SRT_TIMESTAMP_STRING)) {
            String[] split = timestamp.split("\\,", 2);
            long millis = 0;
            for (String part : split[0].split(":")) {
                millis = (millis * 60) + Long.parseLong(part);
            }
            millis = (millis * 1000) + Long.parseLong(split[1]);
            return (millis * 1000);
        }
        // Thrown for any string that is not a whole timestamp in the SRT_TIMESTAMP_STRING format.
        throw new NumberFormatException("has invalid format");
    }

    /**
     * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private String processCueText(String text) {
        // Only these four entities are replaced, and any other entity stays as literal text.
        if (this.mDecodeEntities) {
            text = text.replaceAll("&lt;", "<");
            text = text.replaceAll("&gt;", ">");
            text = text.replaceAll("&nbsp;", " ");
            text = text.replaceAll("&amp;", "&");
        }
        return text;
    }

}
