/*
 * Opens the export screen by handing an ExportFragment to the single-pane base activity and
 * titling it accordingly.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ke.mahiaini.android.iptv.pro.R;

public class ExportConfigurationActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment createFragment() {
        return new ExportFragment();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so this title replaces any EXTRA_TITLE the base class
        // applied.
        setTitle(R.string.export_fragment_title);
    }
}
