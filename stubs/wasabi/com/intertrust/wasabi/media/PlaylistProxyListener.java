/*
 * Plain stand-in for the proprietary Wasabi DRM SDK (see com.intertrust.wasabi.Runtime).
 */
package com.intertrust.wasabi.media;

public interface PlaylistProxyListener {
    void onErrorNotification(int notificationId, String msg);
}
