package de.evlator.player_library.io;

/**
 * Shared between a pump and its caller: the caller sets abort to stop, the pump counts the bytes.
 */
public class StreamProgress {
    public volatile boolean abort;
    public volatile long progressed;
}
