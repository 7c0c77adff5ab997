package ru.bellevio.android.iptv.common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's activity base: an AppCompat activity, so screens get the support action bar and
 * fragment manager.
 */
public class IptvBaseActivity extends AppCompatActivity {
}
