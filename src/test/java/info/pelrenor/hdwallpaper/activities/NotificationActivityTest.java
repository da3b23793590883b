/*
 * Tests NotificationActivity's three switches, which are stored in the default shared preferences
 * under show_notification, sound and vibrate. Clicking a row flips its checkbox and writes the new
 * value. The sound and vibrate rows are hidden while notifications are off. A second instance of
 * the screen shows that the stored values are read back when the screen starts.
 */
package info.pelrenor.hdwallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import info.pelrenor.hdwallpaper.Backend;
import info.pelrenor.hdwallpaper.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    /** Each row toggles and stores its switch; sound and vibrate hide while off. */
    @Test
    public void rowsToggleStoreAndHide() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        View sound = activity.findViewById(R.id.llSound);
        View vibrate = activity.findViewById(R.id.llVibrate);
        // Notifications start switched on, so the sound row is visible.
        assertTrue(((CheckBox) activity.findViewById(R.id.cbShowNotification)).isChecked());
        assertEquals(View.VISIBLE, sound.getVisibility());

        // One click each turns sound and vibrate on, so both rows start unchecked.
        sound.performClick();
        vibrate.performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.cbSound)).isChecked());
        assertTrue(prefs.getBoolean("sound", false));
        assertTrue(prefs.getBoolean("vibrate", false));

        // Turning notifications off hides the two rows that depend on it, while their stored
        // values stay as they were.
        activity.findViewById(R.id.llShowNotification).performClick();
        assertFalse(prefs.getBoolean("show_notification", true));
        assertEquals(View.GONE, sound.getVisibility());
        assertEquals(View.GONE, vibrate.getVisibility());

        // A new screen reads the stored switches back.
        NotificationActivity again = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // The new screen reads show_notification as false and vibrate as true from the stored
        // preferences.
        assertFalse(((CheckBox) again.findViewById(R.id.cbShowNotification)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cbVibrate)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.llSound).getVisibility());

        again.findViewById(R.id.llShowNotification).performClick();
        // Turning notifications back on stores true and shows both dependent rows again.
        assertTrue(prefs.getBoolean("show_notification", false));
        assertEquals(View.VISIBLE, again.findViewById(R.id.llSound).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.llVibrate).getVisibility());
    }
}
