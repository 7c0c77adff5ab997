/*
 * Hosts one fragment, supplied by a subclass, inside a layout that also has a bottom ad frame. On
 * first creation it builds the fragment's arguments from the launching intent: the intent's data
 * URI is stored under "_uri" and all extras are copied in. It also turns on up navigation and uses
 * Intent.EXTRA_TITLE as the title when that extra is present. setAdHidden(true) removes whatever
 * fragment sits in the ad frame.
 */
package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import ke.mahiaini.android.iptv.pro.R;

public abstract class BaseSinglePaneActivity extends IptvBaseActivity implements AdVisibilityListener {

    @Override
    public void setAdHidden(boolean hidden) {
        if (!hidden) {
            getSupportFragmentManager().findFragmentById(R.id.ad_frame);
        } else {
            // Hiding removes the fragment in ad_frame if there is one. commitAllowingStateLoss
            // lets the removal run even after the activity state has been saved, where a plain
            // commit would throw.
            Fragment bottomBanner = getSupportFragmentManager().findFragmentById(R.id.ad_frame);
            if (bottomBanner != null) {
                getSupportFragmentManager().beginTransaction().remove(bottomBanner).commitAllowingStateLoss();
            }
        }
    }

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_singlepane_bottom_banner);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        // On recreation the fragment manager restores the fragment it added before, so adding a
        // new one here would put two fragments in root_container.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();

            final Intent intent = getIntent();
            final Bundle args = new Bundle();
            if (intent != null) {

                final Uri data = intent.getData();
                if (data != null) {
                    args.putParcelable("_uri", data);
                }

                // Extras are copied after the URI, so an extra that is itself keyed "_uri"
                // replaces the intent data.
                if (intent.getExtras() != null) {
                    args.putAll(intent.getExtras());
                }
            }

            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment).commit();
        }
    }
}
