/*
 * Opens the import screen by handing an ImportFragment to the single-pane base activity and
 * titling it accordingly.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ke.mahiaini.android.iptv.pro.R;

public class ImportConfigurationActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment createFragment() {
        return new ImportFragment();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so this title replaces any EXTRA_TITLE the base class
        // applied.
        setTitle(R.string.import_fragment_title);
    }
}
