/*
 * Robolectric tests that the daily-reading entries write the chosen day's list to the file named
 * by R.string.a01toa02_plist and start b03player. The expected list is parsed from the same
 * monthly tra_daily_MM.plist asset, so each test checks that the right day's entry was copied
 * rather than comparing fixed content.
 */
package org.prinerix.AudioBibleBurmese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyTest {

    @Test
    public void todaysReadingOpensThePlayerAndDateButtonsMoveIt() throws Exception {
        Host.up();
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        // Row 2 of the main menu is today's reading.
        shadowOf(menu.getListView()).performItemClick(2);

        Date now = new Date();
        NSDictionary month = (NSDictionary) PropertyListParser.parse(menu.getAssets().open(
                "tra_daily_" + new SimpleDateFormat("MM").format(now) + ".plist"));
        // Days index the keys in allKeys order: the 5th of the month uses the key at index 4.
        String key = month.allKeys()[Integer.parseInt(new SimpleDateFormat("dd").format(now)) - 1];
        assertEquals(month.objectForKey(key), listWritten(menu));
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(b03player.class.getName(), next.getComponent().getClassName());
        SQLiteDatabase db = menu.openOrCreateDatabase("b02config.db", Context.MODE_PRIVATE, null);
        // The chosen day's key is also saved as PlayTitleSTR in b02config.db.
        assertEquals(key, DCSTools.read_database(db, "PlayTitleSTR"));
        db.close();

        // btn_date_pre moves one day back; row 2 is rendered again and must show yesterday's
        // MM-dd, taken as now minus 86400000 ms (24 hours).
        menu.findViewById(R.id.btn_date_pre).performClick();
        StringBuilder row = new StringBuilder();
        Start.show(menu.getListView().getAdapter().getView(2, null, menu.getListView()), row);
        String yesterday = new SimpleDateFormat("MM-dd").format(new Date(now.getTime() - 86400000L));
        assertTrue(row.toString(), row.toString().contains(yesterday));
    }

    @Test
    public void aDayOfTheMonthlyPlanWritesThatDaysList() throws Exception {
        Host.up();
        d01menu months = Robolectric.buildActivity(d01menu.class).setup().get();
        shadowOf(months.getListView()).performItemClick(2);
        d02menu days = Robolectric.buildActivity(d02menu.class, shadowOf(months).getNextStartedActivity()).setup().get();
        // Row 2 of d01menu leads to the tra_daily_03 plan, and row 3 of d02menu picks the key at
        // index 3.
        shadowOf(days.getListView()).performItemClick(3);

        NSDictionary march = (NSDictionary) PropertyListParser.parse(days.getAssets().open("tra_daily_03.plist"));
        assertEquals(march.objectForKey(march.allKeys()[3]), listWritten(days));
        assertEquals(b03player.class.getName(), shadowOf(days).getNextStartedActivity().getComponent().getClassName());
    }

    static Object listWritten(android.content.Context context) throws Exception {
        // Parses the written file back into a plist object, so equality compares contents rather
        // than XML text.
        return PropertyListParser.parse(new File(context.getFilesDir(), context.getString(R.string.a01toa02_plist)));
    }
}
