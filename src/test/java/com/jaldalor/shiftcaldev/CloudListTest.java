/*
 * Builds a CloudList from comma-joined entries, taps or redraws it, and checks what was picked or
 * drawn. The listener writes each pick back as slot, name and owner, the same order as the
 * entries, so expected picks read like the input. Taps go through ChooseCalendarCloudTest.tap.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.jaldalor.shiftcaldev.views.CloudList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CloudListTest {

    final ArrayList<String> picked = new ArrayList<String>();
    /**
     * A 1x1 canvas is enough: in LEGACY graphics mode its shadow records the drawn text and
     * positions, which greyedRowKeepsItsOwnRowAndName reads.
     */
    final Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    // A drawn list of shared calendars, each entry "slot,name,owner"; its rows are 40 px at this density.
    private CloudList shown(String... entries) {
        CloudList list = new CloudList(RuntimeEnvironment.getApplication());
        list.setFiles(new ArrayList<String>(Arrays.asList(entries)));
        list.setFilePickedListener(new CloudList.CloudFilePickedListener() {
            public void cloudFilePicked(int slot, String owner, String name) {
                // The listener hands over owner before name; they are swapped here to match the
                // entry order.
                picked.add(slot + "," + name + "," + owner);
            }
        });
        // A pick opens the context menu through the list's parent, as on the calendar screen.
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(list);
        list.draw(canvas);
        return list;
    }

    @Test
    public void touchBelowTheLastRowPicksNothing() {
        // Two 40 px rows end at y 80, so a tap at 100 falls below them.
        ChooseCalendarCloudTest.tap(shown("1,Team,alice@example.com", "3,Days,bob@example.com"), 100);
        assertTrue(picked.isEmpty());
    }

    @Test
    public void entryWithTheFileSuffixIsReadWithoutIt() {
        ChooseCalendarCloudTest.tap(shown("2,Team,alice.shft"), 5);
        // The owner alice.shft comes back as alice, while slot and name pass through unchanged.
        assertEquals(Arrays.asList("2,Team,alice"), picked);
    }

    @Test
    public void greyedRowKeepsItsOwnRowAndName() {
        CloudList list = shown("1,Team,alice@example.com", "3,Days,bob@example.com");
        list.setDisable(0, -1);
        ShadowCanvas drawn = shadowOf(canvas);
        // Clearing the history leaves only the redraw after setDisable to be checked.
        drawn.resetCanvasHistory();
        list.draw(canvas);
        assertEquals("1. Team", drawn.getDrawnTextEvent(0).text);
        // The second text lies lower than the first, so greying did not move a row onto another.
        assertTrue(drawn.getDrawnTextEvent(1).y > drawn.getDrawnTextEvent(0).y);
    }
}
