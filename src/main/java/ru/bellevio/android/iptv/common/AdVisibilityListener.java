/*
 * Lets a caller hide or reshow a screen's ad banner.
 */
package ru.bellevio.android.iptv.common;

/**
 * A screen with an ad banner that can be hidden or shown again.
 */
public interface AdVisibilityListener {

    void setAdHidden(boolean hidden);
}
