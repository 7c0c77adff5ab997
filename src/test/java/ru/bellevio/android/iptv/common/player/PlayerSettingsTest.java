/*
 * Robolectric tests that use the player settings screen the way a user would, through its
 * ListView. open() finds a preference's row and clicks it to show that preference's dialog.
 * press() sends key-down events to the dialog and reads the number picker's text field. close()
 * clicks a dialog button and drains the main looper so the preference saves before the test
 * asserts. The tests check the keys and their order, how stored values read back through
 * AppSettings, the D-pad number picker and its bounds, and the clearing of custom icons in the
 * content provider.
 */
package ru.bellevio.android.iptv.common.player;

import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.preference.*;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import java.util.*;
import ke.mahiaini.android.iptv.pro.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import ru.bellevio.android.iptv.common.preference.NumberPickerPreference;
import ru.bellevio.android.iptv.common.provider.IptvContract;
import ru.bellevio.android.iptv.common.util.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class PlayerSettingsTest {

    /**
     * JUnit creates a new test instance for every test method, so each test gets its own activity,
     * taken through create, start and resume by setup().
     */
    private final VideoPlayerPreferenceActivity activity =
            Robolectric.buildActivity(VideoPlayerPreferenceActivity.class).setup().get();

    private AlertDialog open(String key) {
        // Idling first lets posted work fill the list adapter, so the scan below can find the row.
        shadowOf(getMainLooper()).idle();
        ListView list = activity.getListView();
        Preference preference = activity.findPreference(key);
        // The scan compares by identity with the object findPreference returned, because the list
        // items are the Preference objects themselves.
        int i = 0;
        while (list.getItemAtPosition(i) != preference) i++;
        // A click with a null view is enough for the preference screen's item listener, which
        // shows the preference's dialog. The cast below therefore needs the key to belong to a
        // DialogPreference.
        list.performItemClick(null, i, 0);
        return (AlertDialog) ((DialogPreference) preference).getDialog();
    }

    private static void close(AlertDialog dialog, int button) {
        // The button has to belong to the dialog that is showing, so callers close the dialog that
        // open() returned.
        dialog.getButton(button).performClick();
        // The dismiss, and the value write it triggers, run through the main looper, so reads of
        // AppSettings are only valid after this idle.
        shadowOf(getMainLooper()).idle();
    }

    /** Presses the keys, then reads the number shown. */
    private static String press(AlertDialog dialog, int... codes) {
        // Only ACTION_DOWN events are sent. Each one steps the picker once, as the asserts below
        // count.
        for (int code : codes) dialog.dispatchKeyEvent(new android.view.KeyEvent(ACTION_DOWN, code));
        // With no codes, this just reads the value the dialog opened at.
        return ((EditText) dialog.findViewById(R.id.numberpicker_input)).getText().toString();
    }

    @Test
    public void screenShowsItsTitleAndEverySettingUnderItsReadersKey() {
        // The title is read from the AppCompat action bar view, not from the activity's own title.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        assertEquals("Player settings", bar.getTitle());
        List<String> keys = new ArrayList<>();
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            keys.add(((Preference) list.getItemAtPosition(i)).getKey());
        assertEquals(Arrays.asList("clock", "channel_switch", "auto_hide_channels",
                "controller_timeout", "orientation", "brightness", "hide_parental_lock_channels",
                "tv_mode", "match_favorites", "clear_custom_icons"), keys);

        ((ListPreference) activity.findPreference("clock")).setValue("ALWAYS");
        ((ListPreference) activity.findPreference("orientation")).setValue("SENSOR");
        ((ListPreference) activity.findPreference("channel_switch")).setValue("DOWN_NEXT");
        ((CheckBoxPreference) activity.findPreference("tv_mode")).setChecked(true);
        ((CheckBoxPreference) activity.findPreference("match_favorites")).setChecked(false);
        // AppSettings reads the same default shared preferences that the setValue and setChecked
        // calls above wrote.
        AppSettings settings = AppSettings.get(activity);
        AppSettings.ChannelSwitchMode mode = settings.getChannelSwitchMode();
        // The test expects clock "ALWAYS" at ordinal 2 and orientation "SENSOR" at ordinal 1.
        assertEquals(2, settings.getClockMode().ordinal());
        assertEquals(1, settings.getOrientation().ordinal());
        // isNext gives a Boolean. Under DOWN_NEXT, D-pad down is expected to be true, up to be
        // false, and the channel-up key, which this mode does not map, to be null.
        assertEquals(Arrays.asList(true, false, null), Arrays.asList(mode.isNext(KEYCODE_DPAD_DOWN),
                mode.isNext(KEYCODE_DPAD_UP), mode.isNext(KEYCODE_CHANNEL_UP)));
        // tv_mode checked gives TV mode, and match_favorites unchecked turns off matching of
        // channel preferences by name.
        assertTrue(settings.isTvMode() && !settings.isChannelPreferencesByName());
    }

    @Test
    public void numberDialogOpensAtTheValueMovesByDpadAndStoresOnlyOnOk() {
        AlertDialog dialog = open("controller_timeout");
        // The dialog opens at 5, which is the timeout in seconds.
        assertEquals("5", press(dialog));
        // On this picker, D-pad down raises the value. Down, down, up is a net +1, so 5 becomes 6.
        assertEquals("6", press(dialog, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP));
        close(dialog, AlertDialog.BUTTON_POSITIVE);
        // The picker stores seconds times 1000, so 6 becomes 6000 ms.
        assertEquals(6000, AppSettings.get(activity).getControllerTimeout());

        dialog = open("controller_timeout");
        // The second open starts from the 6 that was just stored.
        assertEquals("6", press(dialog));
        assertEquals("7", press(dialog, KEYCODE_DPAD_DOWN));
        close(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Cancel drops the 7 that was shown, so the stored value stays 6000.
        assertEquals(6000, AppSettings.get(activity).getControllerTimeout());
    }

    @Test
    public void clearCustomIconsOnOkShowsThePlaylistLogoAgain() {
        ContentResolver resolver = activity.getContentResolver();
        // Robolectric starts a provider on first use, a device with the app.
        resolver.acquireContentProviderClient("ke.mahiaini.android.iptv.pro.provider").close();
        ContentValues channel = new ContentValues();
        channel.put("name", "One");
        channel.put("logo", "playlist.png");
        // The channel row carries the logo taken from the playlist.
        resolver.bulkInsert(IptvContract.uris.channelsUri(), new ContentValues[]{channel});
        ContentValues custom = new ContentValues();
        custom.put("channel_name", "One");
        custom.put("logo_uri", "custom.png");
        // The custom icon is keyed only by channel name. The channel query returns it in place of
        // the playlist logo.
        resolver.insert(IptvContract.uris.channelPreferencesUri(), custom);

        // Cancel keeps the custom icon and shows no toast.
        close(open("clear_custom_icons"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("custom.png", logo(resolver));
        assertNull(ShadowToast.getTextOfLatestToast());

        // OK removes the custom icon, so the channel query falls back to the playlist logo and a
        // toast confirms it.
        close(open("clear_custom_icons"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("playlist.png", logo(resolver));
        assertEquals("Custom icons cleared", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the logo column of the first channel row. Each test inserts only one channel, so this
     * is that channel.
     */
    private static String logo(ContentResolver resolver) {
        try (Cursor c = resolver.query(IptvContract.uris.channelsUri(), new String[]{"logo"},
                null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void numberBoundsComeFromTheNamedKeysElseFromTheXmlAndStopTheDpad() {
        // The preference is built from attributes with no stored value for its own key. It has an
        // XML maximum of 3 and names two further keys that can override the bounds.
        NumberPickerPreference preference = new NumberPickerPreference(activity,
                Robolectric.buildAttributeSet()
                        .addAttribute(android.R.attr.key, "number")
                        .addAttribute(R.attr.maxValue, "3")
                        .addAttribute(R.attr.maxValueKey, "number_max")
                        .addAttribute(R.attr.minValueKey, "number_min").build());
        // Adding the preference to the screen puts it in the list, so open() can click it.
        activity.getPreferenceScreen().addPreference(preference);
        AlertDialog dialog = open("number");
        // The minimum defaults to 0 here, so D-pad up at 0 stays at 0.
        assertEquals("0", press(dialog, KEYCODE_DPAD_UP));
        // Four downs from 0 stop at the XML maximum, 3.
        assertEquals("3", press(dialog, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_DOWN));
        close(dialog, AlertDialog.BUTTON_NEGATIVE);

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("number_max", 8).putInt("number_min", 7).apply();
        dialog = open("number");
        // Nothing was stored under "number", so the value shows as the minimum, 7.
        assertEquals("7", press(dialog));
        // Two downs from 7 stop at the stored maximum, 8.
        assertEquals("8", press(dialog, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN));
    }
}
