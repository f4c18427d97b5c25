/*
 * Checks StartActivity's terms screen: declining finishes the activity. Accepting stores the terms
 * value and asks for permission to write external storage; once that permission is granted, the
 * Trial Expired alert shows and no further activity is started.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void declineFinishes() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        activity.findViewById(R.id.beginDecline).performClick();
        // isFinishing turns true once finish has been called on the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptStoresTermsAndExpiredTrialShowsAlert() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        activity.findViewById(R.id.begin).performClick();
        // Accepting writes 5 under "terms" in the shiftCalSettings preferences; the default of 0
        // makes a missing key fail the check.
        assertEquals(5, activity.getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE).getInt("terms", 0));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded, then the result is delivered by hand with request code 100, as
        // the system would deliver it.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Trial Expired", shadowOf(alert).getTitle().toString());
        // The first call takes one started activity off the queue; the second call then returning
        // null shows that no more than one was started.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
