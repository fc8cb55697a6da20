package de.evlator.player_library.net.http;

/**
 * A task that consumes the response stream itself while it is read, so HttpClient does not buffer
 * the body and call onProcess afterwards.
 */
public abstract class HttpClientStreamTask extends HttpClientTask
{
}
