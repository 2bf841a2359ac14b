/*
 * Robolectric tests that drive bookmarks (b07booknote), A-B marks (B09mark), the bookmark list in
 * a04book and a03menu's reading of a01toa02.plist through real clicks. Every player test goes
 * through play(), which binds a freshly built b05PlayService to the application so the screen gets
 * that service's binder, then starts the service with the intent the screen asked for. The
 * navigation helpers build whatever activity the previous click started, so each step depends on
 * the click before it. leave() pauses the last player after each test.
 */
package org.prinerix.AudioBibleBurmese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dd.plist.NSDictionary;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    @Test
    public void bookmarkSavedInThePlayerListsAndOpensThePlayerOnItsRow() throws Exception {
        // Host.up routes HTTP to the stub server and gives MediaPlayer durations read from the
        // files, so downloads and playback can run.
        Host.up();
        b03player player = play(chapterOne());
        b07booknote note = open(player, R.id.btn_bookmark, b07booknote.class);
        ((EditText) note.findViewById(R.id.editText_BookMark)).setText("起初");
        click(note, "儲存");
        click(player, "<");

        // bookmarks() taps row 4 of the main menu and builds the a04book screen that this tap
        // starts.
        a04book book = bookmarks();
        String shown = Host.shown(book.getListView());
        assertTrue(shown, shown.contains("創世記 第1章") && shown.contains("起初"));
        // The chapter audio downloads on another thread, so the save icon on row 0 is checked only
        // once the file exists.
        Host.waitFor(new File(book.getFilesDir(), "001/001_001.mp3")::exists);
        assertEquals(R.mipmap.icon_save, PlayerTest.icon(book.getListView(), 0));
        Robolectric.buildActivity(b02config.class).setup(); // it saves its own storage path
        // The list is built again after b02config has run, and the icon must still be icon_save.
        assertEquals(R.mipmap.icon_save, PlayerTest.icon(bookmarks().getListView(), 0));
        // Tapping the bookmark row reopens the player with the title bar reading 書籤, and its note
        // screen loads the saved text 起初.
        shadowOf(book.getListView()).performItemClick(0);
        b03player again = play(shadowOf(book).getNextStartedActivity());
        assertEquals("書籤", ((TextView) again.findViewById(R.id.title_txt)).getText().toString());
        Host.waitFor(() -> ((TextView) again.findViewById(R.id.str_title)).getText().toString().contains("第1章"));
        note = open(again, R.id.btn_bookmark, b07booknote.class);
        assertEquals("起初", ((EditText) note.findViewById(R.id.editText_BookMark)).getText().toString());
        ((EditText) note.findViewById(R.id.editText_BookMark)).setText("起初神創造天地");
        click(note, "儲存");
        // After the edited note is saved, the list shows the new text.
        assertTrue(Host.shown(bookmarks().getListView()).contains("起初神創造天地"));

        // After Host.pay, the text path is taken: the text button of d00menu, then the bookmark
        // row opens b04ShowText, and the test ends once its mark button has built B09mark.
        Host.pay();
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        menu.findViewById(R.id.btn_text_play).performClick();
        book = bookmarks();
        shadowOf(book.getListView()).performItemClick(0);
        b04ShowText text = Robolectric.buildActivity(b04ShowText.class, shadowOf(book).getNextStartedActivity()).setup().get();
        open(text, R.id.btn_mark_pt, B09mark.class);
    }

    @Test
    public void markPairSavedInB09markListsWithItsTimesAndATapSeeksToItsStart() throws Exception {
        Host.up();
        Host.pay();
        b03player player = play(chapterOne());
        B09mark mark = open(player, R.id.btn_mark_pt, B09mark.class);
        SeekBar bar = mark.findViewById(R.id.seekBar);
        // A is set only after playback has moved the bar past 0, so start is a real position.
        Host.waitFor(() -> bar.getProgress() > 0);
        click(mark, "A");
        int start = bar.getProgress();
        // Waiting for progress 1000 puts B about a second after A; the list then shows the times
        // 00:00 and 00:01.
        Host.waitFor(() -> bar.getProgress() >= 1000);
        click(mark, "B");
        mark.findViewById(R.id.btn_mark_add).performClick();
        popup().dismiss(); // Back or a tap outside
        mark.findViewById(R.id.btn_mark_add).performClick();
        ((EditText) popup().getContentView().findViewById(R.id.AVI_SUBJECT)).setText("要有光");
        // click on a view returns true only when a button with that exact text was found and
        // clicked, so this asserts that the popup has a 儲存 button.
        assertTrue(click(popup().getContentView(), "儲存"));
        String shown = Host.shown(mark.getListView());
        assertTrue(shown, shown.contains("要有光") && shown.contains("00:00") && shown.contains("00:01"));
        mark.findViewById(R.id.btn_mark_add).performClick(); // the same A again
        assertEquals("要有光", ((EditText) popup().getContentView().findViewById(R.id.AVI_SUBJECT)).getText().toString());
        popup().dismiss();

        // Playback is first let run past 1500, so the seek back to start shows as progress
        // dropping below 1000.
        Host.waitFor(() -> bar.getProgress() > 1500);
        shadowOf(mark.getListView()).performItemClick(0);
        // Tapping the mark row hands its A position to the service as conf_mark_stat.
        assertEquals(start, b05PlayService.conf_mark_stat);
        Host.waitFor(() -> bar.getProgress() < 1000);
        mark.findViewById(R.id.btn_mark_play).performClick();
        // Three seconds idle with mark play on; the list still having one row shows that the
        // screen stayed on chapter 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, mark.getListView().getCount()); // still on chapter 1

        longPress(mark.getListView(), 0);
        // Item 0 of the long-press dialog opens the edit popup for that mark.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listExample)).performItemClick(0);
        ((EditText) popup().getContentView().findViewById(R.id.AVI_SUBJECT)).setText("稱光為晝");
        assertTrue(click(popup().getContentView(), "儲存"));
        assertTrue(Host.shown(mark.getListView()).contains("稱光為晝"));
    }

    @Test
    public void bookmarksAndMarksAreRemoved() throws Exception {
        Host.up();
        Host.pay();
        b03player player = play(chapterOne());
        // Opening the note screen twice, saving once and then deleting, must leave the list empty.
        click(open(player, R.id.btn_bookmark, b07booknote.class), "儲存");
        click(open(player, R.id.btn_bookmark, b07booknote.class), "刪除");
        assertEquals(0, bookmarks().getListView().getCount());

        click(open(player, R.id.btn_bookmark, b07booknote.class), "儲存");
        a04book book = bookmarks();
        assertEquals(1, book.getListView().getCount());
        longPress(book.getListView(), 0);
        // In the bookmark list's long-press dialog, item 0 deletes the row.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listExample)).performItemClick(0);
        assertEquals(0, book.getListView().getCount());

        B09mark mark = open(player, R.id.btn_mark_pt, B09mark.class);
        mark.findViewById(R.id.btn_mark_add).performClick();
        // Saving with no subject typed still adds one row.
        assertTrue(click(popup().getContentView(), "儲存"));
        assertEquals(1, mark.getListView().getCount());
        longPress(mark.getListView(), 0);
        // In the mark list's long-press dialog the delete item is at index 1, since index 0 opens
        // the edit popup.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listExample)).performItemClick(1);
        assertEquals(0, mark.getListView().getCount());
    }

    @Test
    public void a03menuListsTheKeyCountsOfTheA01toa02File() throws Exception {
        Intent intent = new Intent().putExtra("plistXML", "");
        assertEquals(0, Robolectric.buildActivity(a03menu.class, intent).setup().get().getListView().getCount()); // no file yet
        NSDictionary two = new NSDictionary();
        two.put("1", "a");
        two.put("2", "b");
        NSDictionary root = new NSDictionary();
        root.put("A", two);
        root.put("B", new NSDictionary());
        DCSTools.write_file(RuntimeEnvironment.getApplication(), "a01toa02.plist", root.toXMLPropertyList());
        // Each row shows a top-level index and that entry's key count: A holds 2 keys and B none,
        // giving "[0] 2\n[1] 0\n".
        assertEquals("[0] 2\n[1] 0\n", Host.shown(Robolectric.buildActivity(a03menu.class, intent).setup().get().getListView()));
    }

    /**
     * Kept in fields so that play() can destroy the previous service and leave() can pause the
     * last player.
     */
    ServiceController<b05PlayService> service;
    ActivityController<b03player> player;

    @After
    public void leave() {
        if (player != null) player.pause(); // b03player keeps its receivers' state in statics
    }

    b03player play(Intent intent) {
        if (service != null) service.destroy(); // what the screens' stopService does
        service = Robolectric.buildService(b05PlayService.class);
        // Any bind to b05PlayService gets this service's IBinder, so the screen talks to the
        // service built here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), b05PlayService.class), service.get().IBinder);
        player = Robolectric.buildActivity(b03player.class, intent).setup();
        // The service is created with the intent the player started and then given one start with
        // flags 0 and start id 1.
        service.withIntent(shadowOf(player.get()).getNextStartedService()).create().startCommand(0, 1);
        return player.get();
    }

    static Intent chapterOne() {
        // Row 1 of the book list, then row 0 of its chapters; the returned intent is the one
        // c02menu started for the player.
        c01menu books = Robolectric.buildActivity(c01menu.class).setup().get();
        shadowOf(books.getListView()).performItemClick(1);
        c02menu chapters = Robolectric.buildActivity(c02menu.class, shadowOf(books).getNextStartedActivity()).setup().get();
        shadowOf(chapters.getListView()).performItemClick(0);
        return shadowOf(chapters).getNextStartedActivity();
    }

    static a04book bookmarks() {
        d00menu menu = Robolectric.buildActivity(d00menu.class).setup().get();
        shadowOf(menu.getListView()).performItemClick(4);
        return Robolectric.buildActivity(a04book.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicks the button and builds the activity that the click started.
     */
    static <T extends Activity> T open(Activity from, int button, Class<T> next) {
        from.findViewById(button).performClick();
        return Robolectric.buildActivity(next, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void longPress(ListView list, int row) {
        // Calls the long-click listener directly with the child view at that row, passing the row
        // as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
    }

    static boolean click(View view, String text) {
        // Depth-first search of the view tree; the first button whose text matches exactly is
        // clicked, and its result is returned.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static void click(Activity activity, String text) {
        // Fails with the button text as the message when no such button is found in the window.
        assertTrue(text, click(activity.getWindow().getDecorView(), text));
    }


}
