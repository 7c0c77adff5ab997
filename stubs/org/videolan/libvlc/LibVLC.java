/* Stand-in of LibVLC (org.videolan.libvlc): the served AAR's native code cannot load on this JVM. */
package org.videolan.libvlc;

import android.content.Context;

/**
 * The LibVLC instance: keeps the HTTP user agent and referer that media open with.
 */
public class LibVLC {

    private String userAgent;
    private String httpReferer;

    public LibVLC(Context context) {
    }

    /**
     * The name is dropped here, whereas LibVLC passes both to its native side.
     */
    public void setUserAgent(String name, String http) {
        userAgent = http;
    }

    public void setHttpReferer(String referer) {
        httpReferer = referer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getHttpReferer() {
        return httpReferer;
    }
}
