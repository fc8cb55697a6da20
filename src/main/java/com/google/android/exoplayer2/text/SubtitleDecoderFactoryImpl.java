/*
 * Chooses a subtitle decoder for a format. The library's DEFAULT factory is asked first, and only
 * formats it rejects fall back to this class's own check, which accepts the text/srt MIME type and
 * returns a new SrtDecoder for it.
 */
package com.google.android.exoplayer2.text;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.text.srt.SrtDecoder;

public class SubtitleDecoderFactoryImpl implements SubtitleDecoderFactory {
    public static final String TEXT_SRT = "text/srt";

    private static final String TAG = "SubtitleDecoderFactoryImpl";

    @Override
    public boolean supportsFormat(Format format) {
        return DEFAULT.supportsFormat(format) || supportFormatImpl(format);
    }

    @Override
    public SubtitleDecoder createDecoder(Format format) {
        if (DEFAULT.supportsFormat(format)) {
            return DEFAULT.createDecoder(format);
        }

        if (supportFormatImpl(format)) {
            return getDecoder(format);
        }

        // Reached only for formats that supportsFormat also rejects, and the caller gets null
        // rather than an exception.
        return null;
    }

    private boolean supportFormatImpl(Format format) {
        return TEXT_SRT.equals(format.sampleMimeType);
    }

    private SubtitleDecoder getDecoder(Format format) {
        if (TEXT_SRT.equals(format.sampleMimeType)) {
            return new SrtDecoder();
        }
        return null;
    }

}
