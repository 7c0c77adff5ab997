/*
 * Settings screen for the internal player, titled from a string resource and filled from the
 * player_settings preference XML.
 */
package ru.bellevio.android.iptv.common.player;

import android.os.Bundle;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.AppCompatPreferenceActivity;

public class VideoPlayerPreferenceActivity extends AppCompatPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.preference_internal_player);
		addPreferencesFromResource(R.xml.player_settings);
	}
}
