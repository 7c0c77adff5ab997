/*
 * Adds an AppCompat action bar to a PreferenceActivity by routing its lifecycle, content view and
 * title through an AppCompatDelegate created in onCreate.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * A PreferenceActivity with an AppCompat action bar, through AppCompatDelegate.
 */
public class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The delegate and its view factory must exist before super.onCreate, so that views
        // inflated from then on get their AppCompat versions.
        delegate = AppCompatDelegate.create(this, null);
        delegate.installViewFactory();
        delegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        delegate.onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(final int layoutResID) {
        // Going through the delegate puts the layout under the AppCompat action bar.
        delegate.setContentView(layoutResID);
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
        delegate.setTitle(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate.onDestroy();
    }
}
