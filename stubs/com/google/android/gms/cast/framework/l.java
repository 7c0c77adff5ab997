/* Stand-in of the Cast SDK (play-services-cast-framework): the session listener, under the name the code calls. */
package com.google.android.gms.cast.framework;

/**
 * Told when a cast session starts ({@code a}) and ends ({@code c}).
 */
public interface l {
    void a(j session, String sessionId);

    void c(j session, int error);
}
