/*
 * Reads whole input streams into strings and copies input streams into output streams, with an
 * optional StreamProgress that counts the copied bytes and can stop the copy. Copies reuse one
 * cached 64 KiB buffer. take hands that buffer out and clears the cache so concurrent callers
 * never share it, and put returns it afterwards.
 */
package de.evlator.player_library.io;

import de.evlator.player_library.util.DebugFlags;
import de.evlator.player_library.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtil {
    private static final int BUFFERSIZE = 1024 * 64;

    /**
     * Cached copy buffer; null while it is lent out or before its first use.
     */
    private static byte[] mBuffer;

    public static String getContent(InputStream stream) throws IOException {
        return getContent(stream, Charset.defaultCharset());
    }

    public static String getContent(InputStream stream, Charset charset) throws IOException {
        return getContent(stream, charset, null);
    }

    public static String getContent(InputStream stream, StreamProgress progress) throws IOException {
        return getContent(stream, Charset.defaultCharset(), progress);
    }

    public static String getContent(InputStream stream, Charset charset, StreamProgress progress) throws IOException {
        // A growing buffer is decoded directly and then cleared, so its bytes count as consumed
        // without being copied.
        if (stream instanceof GrowingByteArrayInputStream) {
            GrowingByteArrayInputStream is = (GrowingByteArrayInputStream) stream;
            String s = is.getString(charset);
            if (DebugFlags.STREAM_DATA)
                Log.v("STREAM_DATA", "StreamContent: " + s);
            is.clear();
            return s;
        }
        GrowingByteArrayOutputStream os = new GrowingByteArrayOutputStream();
        try {
            pump(stream, os, progress);
            return os.getString(charset);
        } finally {
            // Closing drops the temporary buffer's array after the string has been built.
            os.close();
        }
    }

    public static int pump(InputStream in, OutputStream os) throws IOException {
        // Hands the buffered bytes straight to os instead of copying them through the shared
        // buffer.
        if (in instanceof GrowingByteArrayInputStream)
            return ((GrowingByteArrayInputStream) in).pump(os);

        int n = 0, b;
        byte[] buffer = take();
        try {
            // Stops at the first read that returns 0 or -1; n totals the bytes written.
            for (b = in.read(buffer); b > 0; b = in.read(buffer)) {
                os.write(buffer, 0, b);
                n += b;
            }
        } finally {
            put(buffer);
        }
        return n;
    }

    public static int pump(InputStream in, OutputStream os, StreamProgress progressTracker) throws IOException {
        if (progressTracker != null) {
            int n = 0, b;
            byte[] buffer = take();
            try {
                // abort is checked after each read and before its write, so setting it stops the
                // copy and discards the bytes from that last read.
                for (b = in.read(buffer); !progressTracker.abort && b > 0; b = in.read(buffer)) {
                    os.write(buffer, 0, b);
                    n += b;
                    progressTracker.progressed += b;
                }
            } finally {
                put(buffer);
            }
            return n;
        }
        // Without a tracker this falls back to the plain pump and its growing-buffer shortcut.
        return pump(in, os);
    }

    private synchronized static byte[] take() {
        if (mBuffer != null) {
            try {
                return mBuffer;
            } finally {
                // The finally block clears the cache after the return value is taken, so the array
                // is handed out exactly once.
                mBuffer = null;
            }
        }
        return new byte[BUFFERSIZE];
    }

    private synchronized static void put(byte[] buffer) {
        // Keeps at most one buffer. One returned while another is cached is logged and left for
        // garbage collection.
        if (mBuffer == null)
            mBuffer = buffer;
        else
            Log.d(StreamUtil.class, ".put(...) - there was a buffer -> dropping");
    }
}
