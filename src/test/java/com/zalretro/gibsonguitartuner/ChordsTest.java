/*
 * Checks the chords tab at three screen heights: the sectioned list with its disabled headers and
 * card backgrounds, a tap that flips to the chart sized for that screen, and both ways back to the
 * list. Each size opens its own TabScreen and resets the recorded dialogs. That way the null check
 * and the final quit-dialog check see only dialogs raised at the current size.
 */
package com.zalretro.gibsonguitartuner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChordsTest {

    @Test
    public void listOfSectionsAndChordsSlidesToTheChartForTheScreenAndBack() {
        String[] screens = { "h470dp", "h550dp", "h640dp" };
        // Paired by index with screens, so each height qualifier expects the chart resource at the
        // same position.
        int[] charts = { R.drawable.am_480, R.drawable.am, R.drawable.am_854 };
        for (int size = 0; size < screens.length; size++) {
            RuntimeEnvironment.setQualifiers(screens[size]);
            ShadowAlertDialog.reset();
            TabScreen screen = new TabScreen();
            ChordsActivity chords = screen.open(TabScreen.CHORDS);
            ListView list = (ListView) chords.findViewById(R.id.chords_list);
            ListAdapter items = list.getAdapter();
            for (int header : new int[] { 0, 20, 26 })
                assertFalse(items.isEnabled(header));
            assertEquals("Barre Chords on the 5th String",
                    ((TextView) items.getView(20, null, list).findViewById(R.id.cat_item_name)).getText());

            // Each row pairs a position with its expected background: 1 opens a section with the
            // head, 2 is a middle card, and 19 and 31 close their sections with the foot.
            int[][] cards = { { 1, R.drawable.cat_background_head }, { 2, R.drawable.cat_background_mid },
                    { 19, R.drawable.cat_background_foot }, { 31, R.drawable.cat_background_foot } };
            for (int[] row : cards)
                assertEquals(row[1], shadowOf(items.getView(row[0], null, list).getBackground()).getCreatedFromResId());

            list.performItemClick(null, 2, 2);
            ViewFlipper flipper = (ViewFlipper) chords.findViewById(R.id.flipper);
            assertEquals(1, flipper.getDisplayedChild());
            assertEquals("Am", ((TextView) chords.findViewById(R.id.chord_name)).getText());
            assertEquals(charts[size], shadowOf(((ImageView) chords.findViewById(R.id.chord_image)).getDrawable())
                    .getCreatedFromResId());

            // The smallest screen goes back with the on-screen button and the others with the
            // hardware Back key; either must return to the list without raising a dialog.
            if (size == 0) {
                chords.findViewById(R.id.btn_back).performClick();
            } else {
                chords.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            assertEquals(0, flipper.getDisplayedChild());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // A second Back, now on the list, is what raises the quit dialog.
            chords.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue("Back on the list asks to quit", ShadowAlertDialog.getLatestAlertDialog().isShowing());
            screen.close();
        }
    }
}
