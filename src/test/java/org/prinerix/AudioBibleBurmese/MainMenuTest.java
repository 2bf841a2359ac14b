/*
 * Checks that d00menu shows eight rows, one of them 聖經目錄, and that rows 0 to 6 start the screens
 * listed in screens, in that order, while row 7 starts an ACTION_VIEW intent.
 */
package org.prinerix.AudioBibleBurmese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void menuRowsOpenTheirScreens() throws Exception {
        Host.up();
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        ListView list = menu.getListView();
        assertEquals(8, list.getAdapter().getCount());
        StringBuilder shown = new StringBuilder();
        Start.show(list, shown);
        assertTrue(shown.toString(), shown.toString().contains("聖經目錄"));

        Class<?>[] screens = {c01menu.class, d01menu.class, b03player.class, s00search.class, a04book.class, B10note.class, D04moreapps.class};
        for (int row = 0; row < screens.length; row++) {
            shadowOf(list).performItemClick(row);
            // getNextStartedActivity takes each recorded intent off the list, so every pass reads
            // the one from its own click.
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[row].getName(), next.getComponent().getClassName());
        }
        shadowOf(list).performItemClick(7);
        assertEquals(Intent.ACTION_VIEW, shadowOf(menu).getNextStartedActivity().getAction());
    }
}
