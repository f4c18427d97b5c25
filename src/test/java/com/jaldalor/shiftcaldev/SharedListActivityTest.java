/*
 * Checks, against the cloud server the tests start, that deleting two shared-list rows in quick
 * succession leaves only the third entry.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SharedListActivityTest {

    static final String ALICE = ChooseCalendarCloudTest.ALICE;

    @Before
    public void connect() {
        // Runs before each test so that the register and post calls below have a server to answer
        // them.
        ChooseCalendarCloudTest.startCloud();
    }

    /** Each row fades for a second before it goes; two rows deleted in that time take just their own names. */
    @Test
    public void deletingTwoRowsAtOnceRemovesThoseTwo() throws Exception {
        ChooseCalendarCloudTest.register(ALICE);
        // Stores the three entries a, b and c in slot 1 of the owner's shared list; the activity
        // below is opened on the same owner and slot.
        ChooseCalendarCloudTest.post("sharedlist-server.example", "/setsharedlist2", "token", "idtoken:" + ALICE,
                "slot", "1", "sharedlist", ";a;b;c");
        SharedListActivity share = Robolectric.buildActivity(SharedListActivity.class,
                new Intent().putExtra("owner", ALICE).putExtra("slot", 1)).setup().get();
        // Lets the list load so that listView has rows to click.
        ChooseCalendarCloudTest.settle();
        share.listView.getChildAt(0).findViewById(R.id.listViewButton).performClick();
        // Row 1 is still b at this point, since row 0 is only fading and has not yet been removed.
        share.listView.getChildAt(1).findViewById(R.id.listViewButton).performClick();
        // Two seconds outlast the one-second fade of both rows, so both removals have run before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("c"), share.list);
    }
}
