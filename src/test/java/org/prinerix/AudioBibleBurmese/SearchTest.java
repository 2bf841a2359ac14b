/*
 * Robolectric tests that drive the search screen s00search through its range screen, its
 * saved-search list and the chapter text screen. They check which verses a keyword search lists,
 * the count line, and what a long press on a result does. Each test starts from openSearch, and
 * the static helpers at the end click views the way a user would and read the result list back as
 * one "book chapter : verse|" entry per row. Robolectric only records the activities a click
 * starts, so every step that opens a screen builds that screen by hand from the recorded intent.
 */
package org.prinerix.AudioBibleBurmese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    // the first three verses with "brought forth": all that an unpaid search lists
    static final String BROUGHT_FORTH = "創世記  1 : 12|創世記  1 : 21|創世記  14 : 18|";

    @Test
    public void twoWordsOverOneBookListOnlyThatBooksVerses() throws Exception {
        ActivityController<s00search> search = openSearch();
        // open clicks btn_config and builds s01range from the intent that the click started, so
        // range choices made there apply to the live search screen.
        s01range range = open(search.get(), R.id.btn_config, s01range.class);
        // Picking row 0 narrows the search to one book, and the selection label shows that book as
        // a two-digit number.
        click(range.mainListView, 0);
        assertEquals("01", ((TextView) range.findViewById(R.id.str_SeleVars)).getText().toString());
        // Only three rows are listed, although the info line counts 11 matches inside the one
        // chosen book.
        assertEquals(BROUGHT_FORTH, rows(search.get(), "brought forth"));
        assertEquals("11 records had found.", found(search.get()));

        // Picks the second entry of the dialog for result row 1, which copies the reference and
        // the verse text, joined by a newline.
        longPress(search.get(), 1, 1);
        ClipboardManager clip = (ClipboardManager) search.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("創世記  1 : 21\nAnd God created great whales, and every living creature that moveth, which the waters brought forth abundantly, after their kind, and every winged fowl after his kind: and God saw that it was good.",
                clip.getPrimaryClip().getItemAt(0).getText().toString());
        // The first entry of the same dialog opens the chapter text screen instead, and the intent
        // it records is then used to build that screen.
        longPress(search.get(), 1, 0);
        Intent text = shadowOf(search.get()).getNextStartedActivity();
        assertEquals(b04ShowText.class.getName(), text.getComponent().getClassName());
        assertEquals("1,1", text.getStringExtra("CHAP_VERS"));
        assertEquals(9999, text.getIntExtra("PlayIndexID", 0));
        b04ShowText chapter = Robolectric.buildActivity(b04ShowText.class, text).setup().get();
        // The chapter list is read only after its adapter is set, which the test waits for.
        Host.waitFor(() -> chapter.getListAdapter() != null);
        assertTrue(Host.shown(chapter.getListView()).contains("great whales"));
        // Position 20 is the chapter's 21st row, and the clipboard check proves it holds the
        // "great whales" verse that the search found as 1 : 21.
        chapter.getListView().getOnItemLongClickListener().onItemLongClick(chapter.getListView(), null, 20, 20);
        click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listExample), 0);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString().contains("great whales"));
    }

    @Test
    public void unpaidListsOnlyTheFirstThreeResults() throws Exception {
        ActivityController<s00search> search = openSearch();
        // With no book chosen, the unpaid list still stops at three rows while the info line
        // counts 19 matches.
        assertEquals("創世記  1 : 11|創世記  1 : 20|創世記  1 : 24|", rows(search.get(), "bring forth"));
        assertEquals("19 records had found.", found(search.get()));
        // Once paid, the same search lists all 19 rows: 8 from the first book and 11 from the
        // second.
        Host.pay();
        assertEquals("創世記  1 : 11|創世記  1 : 20|創世記  1 : 24|創世記  3 : 16|創世記  3 : 18|創世記  8 : 17|創世記  9 : 7|創世記  38 : 24|"
                + "馬太福音  1 : 21|馬太福音  1 : 23|馬太福音  3 : 8|馬太福音  3 : 10|馬太福音  7 : 17|馬太福音  7 : 18|馬太福音  7 : 19|"
                + "馬太福音  12 : 35|馬太福音  13 : 23|馬太福音  13 : 52|馬太福音  21 : 43|", rows(search.get(), "bring forth"));
    }

    @Test
    public void groupModeLimitsTheSearchToTheGroupsBooks() throws Exception {
        ActivityController<s00search> search = openSearch();
        s01range range = open(search.get(), R.id.btn_config, s01range.class);
        // modeSwitch turns the range list from single books into three groups.
        range.findViewById(R.id.modeSwitch).performClick();
        StringBuilder shown = new StringBuilder();
        Start.show(range.mainListView, shown);
        assertEquals("[0] 1.律法書 | Law\n[1] 2.福音書 | Gospels\n[2] 3.保羅書信 | Pauline Epistles\n", shown.toString());
        // Choosing group row 1 limits the search to that group's books, so "brought forth" now
        // finds verses only there.
        click(range.mainListView, 1);
        assertEquals("馬太福音  1 : 25|馬太福音  13 : 8|馬太福音  13 : 26|", rows(search.get(), "brought forth"));

        // Only the intent that the range screen's own btn_config records is checked; the language
        // screen itself is not built.
        range.findViewById(R.id.btn_config).performClick();
        Intent conf = shadowOf(range).getNextStartedActivity();
        assertEquals(C04LanguageConf.class.getName(), conf.getComponent().getClassName());
        assertEquals("5", conf.getStringExtra("VERLANG_CONF"));
    }

    @Test
    public void aSavedSearchBringsBackKeywordAndRangeAndCanBeDeleted() throws Exception {
        ActivityController<s00search> search = openSearch();
        click(open(search.get(), R.id.btn_config, s01range.class).mainListView, 0);
        rows(search.get(), "brought forth");
        // BookMarkBtn saves the current keyword together with the chosen one-book range.
        search.get().findViewById(R.id.BookMarkBtn).performClick();

        s01range range = open(search.get(), R.id.btn_config, s01range.class);
        // btn_reset clears the range, so the count rises from 11 to 14 while the list still shows
        // three rows.
        range.btn_reset(null);
        assertEquals(BROUGHT_FORTH, rows(search.get(), "brought forth"));
        assertEquals("14 records had found.", found(search.get()));
        // A different keyword is searched so that bringing back the saved search has something to
        // change.
        rows(search.get(), "other");

        search.get().btn_s02marksearch(null);
        s02MarkSearch marks = Robolectric.buildActivity(s02MarkSearch.class, shadowOf(search.get()).getNextStartedActivity()).setup().get();
        StringBuilder shown = new StringBuilder();
        Start.show(marks.mainListView, shown);
        assertTrue(shown.toString(), shown.toString().contains("brought forth | King James Version | Books: 01"));
        // Clicking a saved row closes the list, and the search screen takes up the saved keyword
        // and range again when it comes back to the front.
        click(marks.mainListView, 0);
        assertTrue(marks.isFinishing());
        search.pause().stop().restart().resume();
        assertEquals("brought forth", ((EditText) search.get().findViewById(R.id.searchText)).getText().toString());
        assertEquals(BROUGHT_FORTH, rows(search.get(), "brought forth"));
        // The count returns to 11, which shows that the one-book range was restored as well as the
        // keyword.
        assertEquals("11 records had found.", found(search.get()));

        // A new list screen where btn_bookmark, then a row click, marks row 0 and btn_mark_pt
        // removes it; afterwards neither a row nor any digits-only .plist file in the files
        // directory may remain.
        marks = Robolectric.buildActivity(s02MarkSearch.class).setup().get();
        marks.findViewById(R.id.btn_bookmark).performClick();
        click(marks.mainListView, 0);
        marks.findViewById(R.id.btn_mark_pt).performClick();
        assertEquals(0, marks.mainListView.getAdapter().getCount());
        assertEquals(0, marks.getFilesDir().list((dir, name) -> name.matches("\\d+\\.plist")).length);
    }

    @Test
    public void aMarkedSavedSearchKeepsItsMarkWhenItsRowViewIsReused() throws Exception {
        ActivityController<s00search> search = openSearch();
        rows(search.get(), "brought forth");
        search.get().findViewById(R.id.BookMarkBtn).performClick();
        rows(search.get(), "other");
        search.get().findViewById(R.id.BookMarkBtn).performClick();
        s02MarkSearch marks = Robolectric.buildActivity(s02MarkSearch.class).setup().get();
        marks.findViewById(R.id.btn_bookmark).performClick();
        ListView list = marks.mainListView;
        // getView with a null convertView builds a new row, and clicking it marks saved search 0.
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        // Passing row 0's view back as convertView makes the adapter reuse it for row 1, and the
        // icon it sets must be icon_right whatever the reused view showed before.
        ImageView icon = list.getAdapter().getView(1, row, list).findViewById(R.id.icon);
        assertEquals(R.mipmap.icon_right, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    static ActivityController<s00search> openSearch() throws Exception {
        Host.up();
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        SQLiteDatabase db = menu.openOrCreateDatabase("b02config.db", Context.MODE_PRIVATE, null);
        // The static mode that this comment refers to is the group mode one test turns on;
        // resetting it in storage keeps it from carrying into the next test.
        DCSTools.update_database(db, "modeSwitch", "0"); // s00search's static mode outlives a test in the sandbox
        db.close();
        // Row index 3 of d00menu starts the search screen, and the controller is returned so that
        // tests can pause and resume it.
        shadowOf(menu.getListView()).performItemClick(3);
        return Robolectric.buildActivity(s00search.class, shadowOf(menu).getNextStartedActivity()).setup();
    }

    static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        // setup runs the activity through create, start and resume before the test touches its
        // views.
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    static void longPress(s00search search, int row, int item) {
        ListView list = search.mainListView;
        // Calls the long-click listener directly, with the row as both position and id, then
        // clicks item in the newest dialog, which the long press must have opened.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listExample), item);
    }

    static void click(ListView list, int row) {
        // Builds the row's view from the adapter so that the click listener gets a real view, and
        // passes the position again as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static String found(s00search search) {
        return ((TextView) search.findViewById(R.id.search_Info)).getText().toString();
    }

    // book and verse of each listed result
    static String rows(s00search search, String words) {
        ((EditText) search.findViewById(R.id.searchText)).setText(words);
        // The list is read right after the click, so the search must already have filled the
        // adapter.
        search.findViewById(R.id.SearchRunBtn).performClick();
        StringBuilder out = new StringBuilder();
        // Rows come from the adapter rather than from the ListView's children, so rows that are
        // not laid out on screen still count; an empty result gives "".
        for (int i = 0; i < search.mainListView.getAdapter().getCount(); i++) {
            View row = search.mainListView.getAdapter().getView(i, null, search.mainListView);
            out.append(((TextView) row.findViewById(R.id.labBOOK)).getText()).append("|");
        }
        return out.toString();
    }
}
