/*
 * Checks that flipping the 24-hour switch in SettingsActivity and pressing Done returns both
 * settings, with the untouched event-alarm flag kept as it came in.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void turningOn24HourKeepsEventAlarms() {
        // Both settings start off, so only the 24-hour one should change.
        Intent intent = new Intent().putExtra("notifyEvent", false).putExtra("is24hour", false);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((Switch) activity.findViewById(R.id.settings24Hour)).setChecked(true);
        activity.findViewById(R.id.settingsDone).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        // Each default passed to getBooleanExtra is the opposite of the expected value, so a
        // missing extra fails the check.
        assertTrue(result.getBooleanExtra("is24hour", false));
        assertFalse(result.getBooleanExtra("notifyEvent", true));
    }
}
