package de.evlator.player_library.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Holds no data itself. Every write and accessor delegates to the linked input stream, so bytes
 * written here can be read back from getInputStream().
 */
public class GrowingByteArrayOutputStream extends OutputStream {
    GrowingByteArrayInputStream input;

    public GrowingByteArrayOutputStream() {
        this(GrowingByteArrayInputStream.DEFAULT_GROWSIZE, true);
    }

    public GrowingByteArrayOutputStream(int growSize) {
        this(growSize, true);
    }

    GrowingByteArrayOutputStream(int growSize, boolean isLinked) {
        super();
        if (isLinked)
            (input = new GrowingByteArrayInputStream(growSize, false)).output = this;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        // Closes the shared input; closing twice throws IOException.
        input.close();
    }

    /** {@inheritDoc} */
    @Override
    public void write(int b) throws IOException {
        input.write(b);
    }

    /** {@inheritDoc} */
    @Override
    public void write(byte[] b) throws IOException {
        input.write(b);
    }

    /** {@inheritDoc} */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        input.write(b, off, len);
    }

    /**
     * Reading from the returned stream consumes bytes, so getBytes and getString afterwards see
     * only what is still unread.
     */
    public GrowingByteArrayInputStream getInputStream() {
        return input;
    }

    /**
     * Löscht den Puffer, aber schließt den Stream nicht.
     */
    public void clear() {
        input.clear();
    }

    /**
     * Liefert eine Kopie der Daten dieses {@link GrowingByteArrayOutputStream#}
     *
     * @return Daten
     */
    public byte[] getBytes() {
        return input.getBytes();
    }

    /**
     * Liefert die Daten dieses {@link GrowingByteArrayOutputStream}, garantiert aber nicht, dass keine Kopie angelegt
     * wird.
     *
     * @return Daten
     */
    public byte[] getBytesNoCopy() {
        return input.getBytesNoCopy();
    }

    /**
     * Liefert den Inhalt dieses {@link GrowingByteArrayOutputStream}. Der Standardzeichensatz wird hier wird hier
     * benutzt!
     *
     * @return Inhalt
     */
    public String getString() {
        return input.getString();
    }

    /**
     * Liefert den Inhalt dieses {@link GrowingByteArrayOutputStream}.
     *
     * @param charset
     *            Zeichensatz
     * @return Inhalt
     */
    public String getString(Charset charset) {
        return input.getString(charset);
    }
}
