/*
 * Plain stand-in for the proprietary Wasabi DRM SDK (see com.intertrust.wasabi.Runtime). The real
 * proxy serves decrypted media on a local port; this one has no decryption, so it hands out no URL.
 */
package com.intertrust.wasabi.media;

import android.os.Handler;

import com.intertrust.wasabi.ErrorCodeException;

import java.util.EnumSet;

public class PlaylistProxy {

    public enum Flags {
    }

    public enum MediaSourceType {
        DASH
    }

    public static class MediaSourceParams {
    }

    private boolean mStarted;

    public PlaylistProxy(EnumSet<Flags> flags, PlaylistProxyListener listener, Handler handler) throws ErrorCodeException {
    }

    public synchronized void start() throws ErrorCodeException {
        mStarted = true;
    }

    public synchronized void stop() {
        mStarted = false;
    }

    public synchronized String makeUrl(String url, MediaSourceType type, MediaSourceParams params) throws ErrorCodeException {
        if (!mStarted) {
            throw new ErrorCodeException(-300, "Proxy not started", null);
        }
        throw new ErrorCodeException(-301, "No decryption available for " + type + " media: " + url, null);
    }
}
