package com.google.android.exoplayer2.text.srt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.exoplayer2.text.SubtitleDecoderException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SrtDecoderTest {

    private static SrtSubtitle decode(String pSrt) throws SubtitleDecoderException {
        final SrtDecoder lDecoder = new SrtDecoder();
        try {
            final byte[] lBytes = pSrt.getBytes(StandardCharsets.UTF_8);
            return lDecoder.decode(lBytes, lBytes.length, false);
        } finally {
            lDecoder.release();
        }
    }

    @Test
    public void cuesKeepTheirTimesAndJoinedUnescapedText() throws Exception {
        final SrtSubtitle lSubtitle = decode("1\n00:00:01,500 --> 00:00:02,000\nHallo\n  Welt &amp; mehr \n\n"
                + "2\n01:00:03,000 --> 01:00:04,250\n&lt;i&gt;\n");

        assertEquals(4, lSubtitle.getEventTimeCount());
        assertEquals(1_500_000L, lSubtitle.getEventTime(0));
        assertEquals(3_604_250_000L, lSubtitle.getEventTime(3));
        assertEquals("Hallo<br />Welt & mehr", lSubtitle.getCues(1_999_999L).get(0).text.toString());
        // the end time is exclusive
        assertTrue(lSubtitle.getCues(2_000_000L).isEmpty());
        assertEquals("<i>", lSubtitle.getCues(3_603_000_000L).get(0).text.toString());
    }

    @Test
    public void byteOrderMarkBeforeTheFirstCaptionNumberIsSkipped() throws Exception {
        assertEquals("Eins", decode("\uFEFF1\n00:00:01,000 --> 00:00:02,000\nEins\n").getCues(1_000_000L).get(0).text.toString());
    }

    @Test
    public void blankLineOfSpacesEndsTheCue() throws Exception {
        final SrtSubtitle lSubtitle = decode("1\n00:00:01,000 --> 00:00:02,000\nEins\n \t\n2\n00:00:05,000 --> 00:00:06,000\nZwei\n");

        assertEquals(4, lSubtitle.getEventTimeCount());
        assertEquals("Eins", lSubtitle.getCues(1_000_000L).get(0).text.toString());
    }

    @Test
    public void cueStartingAsTheLastOneEndsIsShownThen() throws Exception {
        final SrtSubtitle lSubtitle = decode("1\n00:00:01,000 --> 00:00:02,000\nEins\n\n2\n00:00:02,000 --> 00:00:03,000\nZwei\n");

        assertEquals("Zwei", lSubtitle.getCues(2_000_000L).get(0).text.toString());
    }

    @Test(expected = SubtitleDecoderException.class)
    public void cueWithoutEndTimeFailsTheWholeFile() throws Exception {
        decode("1\n00:00:01,000 --> 00:00:02,000\nok\n\n2\n00:00:03,000 -->\nkaputt\n");
    }
}
