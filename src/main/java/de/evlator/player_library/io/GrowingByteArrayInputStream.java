/*
 * Buffers bytes in one growable array so that bytes written through the package-private write
 * methods, usually from the linked GrowingByteArrayOutputStream, can be read back through the
 * InputStream interface. The unread bytes sit at buffer[offset .. offset+length). Reads advance
 * offset and shrink length. Writes append after the data and call ensure first, which either
 * slides the data down to index 0 or copies it into a larger array. Both linked streams share this
 * single buffer and its state. getBytes, getString and pump hand out the buffered data without
 * going through read.
 */
package de.evlator.player_library.io;

import de.evlator.player_library.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class GrowingByteArrayInputStream extends InputStream {
    /**
     * Default step, in bytes, by which ensure enlarges the array.
     */
    static final int DEFAULT_GROWSIZE = 32768;

    /**
     * The paired writer: set here when linked, or set by GrowingByteArrayOutputStream when that
     * class creates this stream.
     */
    GrowingByteArrayOutputStream output;

    private static final String EMPTY_STRING = "";

    private byte[] buffer;

    private boolean closed;

    /**
     * length counts the unread bytes starting at offset; growSize is the allocation step used by
     * ensure.
     */
    private int length, offset, growSize;

    GrowingByteArrayInputStream(int growSize, boolean isLinked) {
        super();
        buffer = Helper.EMPTY_BYTE_ARRAY;
        // The writer is created with isLinked false so the two constructors do not recurse, and
        // its input is then pointed back at this stream.
        if (isLinked)
            (output = new GrowingByteArrayOutputStream(growSize, false)).input = this;
        this.growSize = growSize;
    }

    public GrowingByteArrayInputStream() {
        this(DEFAULT_GROWSIZE, true);
    }

    public GrowingByteArrayInputStream(int growSize) {
        this(growSize, true);
    }

    public OutputStream getOutputStream() {
        return output;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void close() throws IOException {
        if (closed)
            throw new IOException();
        closed = true;
        buffer = null;
        length = 0;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized int available() throws IOException {
        return length;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized int read() throws IOException {
        if (closed)
            throw new IOException();
        // An empty buffer reports end of stream, even though later writes can refill it.
        if (length == 0)
            return -1;
        --length;
        // Masks the byte to 0..255 so that a byte 0xFF comes back as 255 rather than -1, which
        // would read as end of stream.
        return buffer[offset++] & 0xff;
    }

    /** {@inheritDoc} */
    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized int read(byte[] buffer, int off, int len) throws IOException {
        if (closed)
            throw new IOException();
        int l = Math.min(length, len);
        // A zero-length request returns 0 even when nothing is buffered; otherwise an empty buffer
        // yields -1.
        if (l > 0 || len == 0) {
            System.arraycopy(this.buffer, offset, buffer, off, l);
            length -= l;
            offset += l;
            return l;
        }
        return -1;
    }

    void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    synchronized void write(byte[] buf, int off, int len) throws IOException {
        // ensure may move or replace buffer and reset offset, so the copy target has to be
        // computed after it runs.
        ensure(len);

        System.arraycopy(buf, off, buffer, offset + length, len);
        length += len;
    }

    synchronized void write(int c) throws IOException {
        ensure(1);

        buffer[offset + (length++)] = (byte) c;
    }

    private void ensure(int toWrite) {
        // Nothing happens when there is already enough room after the data.
        if (buffer.length - offset - length < toWrite) {
            // Even compacted to index 0 the data would not fit, so a larger array is allocated.
            // Example: with growSize 32768, an empty array and toWrite 100, 100/32768 rounds up to
            // one step, so 0 + 32768 is passed to Helper.idealByteArraySize.
            if (buffer.length - length < toWrite) {
                byte[] b = new byte[Helper.idealByteArraySize(buffer.length
                        + (toWrite / growSize + (toWrite % growSize != 0 ? 1 : 0)) * growSize)];
                System.arraycopy(this.buffer, offset, b, 0, length);
                this.buffer = b;
                offset = 0;
            } else {
                // Total capacity suffices, so the unread bytes slide to the front and the free
                // space becomes contiguous after them.
                if (offset < buffer.length)
                    System.arraycopy(buffer, offset, buffer, 0, length);
                offset = 0;
            }
        }
    }

    /**
     * Returns a new array of exactly length bytes. The first copy takes the bytes from offset
     * onward. The second copies the remainder, which is zero when the data lies inside the array.
     */
    byte[] getBytes() {
        if (length > 0) {
            byte[] b = new byte[length];
            System.arraycopy(buffer, offset, b, 0, Math.min(buffer.length - offset, length));
            System.arraycopy(buffer, 0, b,
                    Math.min(buffer.length - offset, length), length - Math.min(buffer.length - offset, length));
            return b;
        }
        return Helper.EMPTY_BYTE_ARRAY;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getClass().getName() + "[size=" + (buffer != null ? buffer.length : 0) + " growSize=" + growSize
                + " offset=" + offset + " length=" + length + " closed=" + closed + "]";
    }

    /**
     * Löscht den Puffer, aber schließt den Stream nicht.
     */
    void clear() {
        // After close the buffer is null. Clearing only resets an open stream, and it drops the
        // old array rather than keeping it.
        if (!closed) {
            buffer = Helper.EMPTY_BYTE_ARRAY;
            offset = length = 0;
        }
    }

    /**
     * Returns the backing array itself after align moves the data to index 0. The array can be
     * longer than the data, so only its first length bytes are content.
     */
    byte[] getBytesNoCopy() {
        if (length > 0) {
            align();
            return buffer;
        }
        return Helper.EMPTY_BYTE_ARRAY;
    }

    public String getString() {
        return getString(Charset.defaultCharset());
    }

    public String getString(Charset charset) {
        if (length > 0) {
            // Decodes the bytes in place without copying; align runs only when the range would
            // pass the array end.
            if (offset + length > buffer.length)
                align();
            return charset.decode(ByteBuffer.wrap(buffer, offset, length)).toString();
        }
        return EMPTY_STRING;
    }

    /**
     * Moves the unread bytes so that they start at index 0, then resets offset.
     */
    private void align() {
        if (offset != 0) {
            if (offset + length > buffer.length) {
                // When the data fills the whole array, it is rotated one byte at a time in place
                // instead of through a second array. The direction depends on whether offset lies
                // in the first half.
                if (buffer.length == length) {
                    // Versuch aufsätzlichen Speicherplatz zu vermeiden...
                    int l;
                    byte[] b;
                    l = length - 1;
                    if (buffer.length / 2 > offset) {
                        while (offset-- != 0) {
                            b = buffer;
                            byte n = b[0];
                            System.arraycopy(b, 1, b, 0, l);
                            buffer[l] = n;
                        }
                    } else {
                        while (offset++ != length) {
                            b = buffer;
                            byte n = b[l];
                            System.arraycopy(b, 0, b, 1, l);
                            buffer[0] = n;
                        }
                    }
                }
            } else {
                // In the usual case the range fits, and a single arraycopy shifts it down;
                // System.arraycopy handles overlapping source and target.
                System.arraycopy(buffer, offset, buffer, 0, length);
            }
            offset = 0;
        }
    }

    /**
     * Writes all buffered bytes to stream in one call and empties this buffer without shrinking
     * the array. Returns the count, or 0 when nothing is buffered.
     */
    int pump(OutputStream stream) throws IOException {
        if (length > 0) {
            stream.write(buffer, offset, length);
            int pumped = length;
            offset = 0;
            length = 0;
            return pumped;
        }
        return 0;
    }
}
