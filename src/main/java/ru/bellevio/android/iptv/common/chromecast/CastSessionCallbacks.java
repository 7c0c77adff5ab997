package ru.bellevio.android.iptv.common.chromecast;

import com.google.android.gms.cast.framework.j;
import com.google.android.gms.cast.framework.l;

/**
 * A cast session listener that ignores what it does not override.
 */
public class CastSessionCallbacks implements l {
    @Override
    public void a(j session, String sessionId) {
    }

    @Override
    public void c(j session, int error) {
    }
}
