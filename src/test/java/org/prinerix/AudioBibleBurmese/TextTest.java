package org.prinerix.AudioBibleBurmese;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextTest {

    /**
     * Genesis 1:1 as the KJV and the ASV word it; they differ only in heaven/heavens, which lets
     * the assertions tell the two versions' rows apart.
     */
    static final String KJV_1 = "In the beginning God created the heaven and the earth.";
    static final String ASV_1 = "In the beginning God created the heavens and the earth.";

    @Test
    public void textScreenShowsGenesis1InTwoVersionsAndCopies() throws Exception {
        // VERLANG_2 set to 2 picks the ASV as second version; the settings test shows list row 2
        // is the ASV.
        b04ShowText text = open(chapters(1), "VERLANG_2", "2");
        // Genesis 1 has 31 verses and each shows once per version, KJV row then ASV row, so 62
        // rows.
        assertEquals(31 + 31, text.getListAdapter().getCount());
        String shown = Host.shown(text.getListView());
        assertTrue(shown, shown.contains("[0] 1  " + KJV_1 + "\n[1] 1  " + ASV_1));

        // Menu item 0 copies the pressed row alone: heading "創世記 第1章1節" (Genesis chapter 1 verse
        // 1), then \r\n and the ASV text.
        longPress(text, 1, 0);
        assertEquals("創世記 第1章1節\r\n" + ASV_1, clip());
        // Item 1 copies the verse in both versions, heading ended by \n and each text by \r\n.
        longPress(text, 0, 1);
        assertEquals("創世記 第1章1節\n" + KJV_1 + "\r\n" + ASV_1 + "\r\n", clip());
        // Item 2 copies the whole chapter: each verse opens with \r\n and its heading, and a blank
        // line separates verses through verse 31.
        longPress(text, 0, 2);
        assertTrue(clip().startsWith("\r\n創世記 第1章1節\r\n" + KJV_1 + "\r\n" + ASV_1 + "\r\n\r\n創世記 第1章2節"));
        assertTrue(clip().contains("31節"));

        b04ShowText three = open(new NSArray(chapters(1).objectAtIndex(2)), "VERLANG_2", "2"); // ASV lacks Genesis 3
        // Genesis 3 has 24 verses; with no ASV rows each verse shows once, 24 rows rather than 48,
        // the last being [23].
        assertEquals(24, three.getListAdapter().getCount());
        assertTrue(Host.shown(three.getListView()).contains("[23] 24  So he drove out the man"));
    }

    @Test
    public void savedNotesShowInB10noteWhichCopiesOpensAndDeletes() throws Exception {
        b04ShowText text = open(chapters(1), "VERLANG_2", "2");
        // Menu items 3 and 4, pressed on the KJV rows of verses 1 and 2, store notes; together
        // they leave the three entries checked below.
        longPress(text, 0, 3);
        longPress(text, 2, 4);
        // the settings screen's storage choice must not move the notes list away
        field("store_extsd_path", text.getCacheDir().getPath());
        // The intent this starts is kept to rebuild the notes screen at the end and show that the
        // deletion was stored.
        text.findViewById(R.id.btn_verse_note).performClick();
        Intent open = shadowOf(text).getNextStartedActivity();
        B10note notes = Robolectric.buildActivity(B10note.class, open).setup().get();
        String shown = Host.shown(notes.getListView());
        assertEquals(shown, 3, notes.getListAdapter().getCount());
        assertTrue(shown, shown.contains("創世記 第1章1節") && shown.contains(KJV_1) && shown.contains("創世記 第1章2節"));

        longPress(notes, 0, 0);
        assertEquals("創世記 第1章1節\n" + KJV_1, clip());
        longPress(notes, 0, 1);
        // Copy-all gives two lines per note, heading and text, so six lines divide to 3 notes.
        assertEquals(3, clip().split("\n").length / 2);
        // Item 2 reopens the chapter: the text screen at verse "1,1" with PlayIndexID 0.
        longPress(notes, 0, 2);
        Intent chapter = shadowOf(notes).getNextStartedActivity();
        assertEquals(b04ShowText.class.getName(), chapter.getComponent().getClassName());
        assertEquals("1,1", chapter.getStringExtra("CHAP_VERS"));
        assertEquals(0, chapter.getIntExtra("PlayIndexID", -1));

        // Item 3 deletes just the pressed note, 3 rows to 2.
        longPress(notes, 0, 3);
        assertEquals(2, notes.getListAdapter().getCount());
        longPress(notes, 0, 4);
        // Item 4 asks first; the negative button keeps the notes and the screen, the positive one
        // empties the list and finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the click handling posted to the main looper before isFinishing is read.
        shadowOf(getMainLooper()).idle();
        assertFalse(notes.isFinishing());
        longPress(notes, 0, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(notes.isFinishing());
        assertEquals(0, Robolectric.buildActivity(B10note.class, open).setup().get().getListAdapter().getCount());
    }

    @Test
    public void settingsSetFontSizeDownloadAVersionAndPickAStyle() throws Exception {
        Host.up();
        Application app = RuntimeEnvironment.getApplication();
        // The download service is built directly and its binder registered, so a bindService call
        // from the settings screens connects to this instance.
        download_File service = Robolectric.buildService(download_File.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, download_File.class), service.onBind(null));
        C03LangFour four = Robolectric.buildActivity(C03LangFour.class).setup().get();
        assertTrue(Host.shown(four.getListView()).contains("[1] 　　F01, King James Version"));
        four.findViewById(R.id.btn_sizeDEC).performClick();
        four.findViewById(R.id.btn_sizeDEC).performClick();
        // Two decreases land on 15; the middle button resets FONT_SIZE to 30.
        assertEquals("15", field("FONT_SIZE", null));
        four.findViewById(R.id.btn_sizeMID).performClick();
        assertEquals("30", field("FONT_SIZE", null));
        for (int i = 0; i < 20; i++) four.findViewById(R.id.btn_sizeADD).performClick();
        // Twenty presses up from 30 must end at 120, so the screen is expected to stop there
        // rather than keep growing.
        assertEquals("120", field("FONT_SIZE", null));

        // Row 3 opens the version screen, which on creation starts download_File.
        shadowOf(four.getListView()).performItemClick(3);
        C04LanguageConf conf = Robolectric.buildActivity(C04LanguageConf.class, shadowOf(four).getNextStartedActivity()).setup().get();
        assertEquals(download_File.class.getName(), shadowOf(conf).getNextStartedService().getComponent().getClassName());
        ListView list = conf.getListView();
        assertTrue(Host.shown(list).contains("[2] 02.American Standard Version | 美國標準譯本 (ASV)"));
        File asv = new File(conf.getFilesDir(), "bibledb/ASV.sqlite");
        // Picking the ASV stores VERLANG_2 as "2" and, with no ASV.sqlite yet, downloads it
        // through the stub server behind a progress dialog; the two waits cover its showing and
        // closing.
        shadowOf(list).performItemClick(2);
        assertEquals("2", field("VERLANG_2", null));
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The placed file must match the served one byte for byte in length.
        assertEquals(new File("stubs/www/media.server.example/bibledb/ASV.sqlite").length(), asv.length());
        ImageView icon = list.getAdapter().getView(2, null, list).findViewById(R.id.icon);
        // Once the file exists the row's icon switches to icon_save.
        assertEquals(R.mipmap.icon_save, shadowOf(icon.getDrawable()).getCreatedFromResId());

        conf.findViewById(R.id.btn_fontConfig).performClick();
        C05StyleConf style = Robolectric.buildActivity(C05StyleConf.class, shadowOf(conf).getNextStartedActivity()).setup().get();
        // Style row 3 stores FONTSTYLE_2 as "3" and closes the style screen.
        shadowOf(style.getListView()).performItemClick(3);
        assertEquals("3", field("FONTSTYLE_2", null));
        assertTrue(style.isFinishing());
        // a version already placed is picked without a download
        shadowOf(list).performItemClick(2);
        assertTrue(conf.isFinishing());

        four.btn_config(null);
        conf = Robolectric.buildActivity(C04LanguageConf.class, shadowOf(four).getNextStartedActivity()).setup().get();
        // Reached through btn_config, the version screen is expected to list just 2 rows.
        assertEquals(2, conf.getListAdapter().getCount());
    }

    @Test
    public void prevAndNextKeepToBooks1And40UntilPaid() throws Exception {
        // Only the first chapters of books 1, 2 and 40 are given, so paging crosses Genesis,
        // Exodus and Matthew in that order.
        NSArray rows = new NSArray(chapters(1).objectAtIndex(0), chapters(2).objectAtIndex(0), chapters(40).objectAtIndex(0));
        b04ShowText text = open(rows);
        TextView title = text.findViewById(R.id.title_txt);
        // Unpaid, the first Next leaves the title on Genesis 1 and shows the demo toast; the
        // second reaches Matthew 1.
        text.findViewById(R.id.btn_Next).performClick();
        assertEquals("創世記 第1章", title.getText().toString());
        assertEquals(text.getString(R.string.str_b03_demo), ShadowToast.getTextOfLatestToast());
        text.findViewById(R.id.btn_Next).performClick();
        assertEquals("馬太福音 第1章", title.getText().toString());
        assertTrue(Host.shown(text.getListView()).contains("The book of the generation of Jesus Christ"));

        Host.pay();
        // After payment, Prev from Matthew lands on Exodus, the book refused before.
        text.findViewById(R.id.btn_Prev).performClick();
        assertEquals("出埃及記 第1章", title.getText().toString());
    }

    static NSArray chapters(int book) throws Exception {
        // The book number is zero-padded to two digits (book 1 gives tra_book_01.plist); entry i
        // of the array is chapter i+1, so Genesis 3 is index 2.
        return (NSArray) PropertyListParser.parse(RuntimeEnvironment.getApplication().getAssets().open(String.format("tra_book_%02d.plist", book)));
    }

    // as c02menu opens the text screen on a list's first row, after setting F:fields
    static b04ShowText open(NSArray rows, String... fields) throws Exception {
        Host.up();
        Application app = RuntimeEnvironment.getApplication();
        // fields is read as name/value pairs; an odd count throws on the missing value.
        for (int i = 0; i < fields.length; i += 2) field(fields[i], fields[i + 1]);
        // The whole rows list goes to the file named by a01toa02_plist, and the intent's
        // PlayIndexID 0 picks its first row.
        DCSTools.write_file(app, app.getString(R.string.a01toa02_plist), rows.toXMLPropertyList());
        NSArray row = (NSArray) rows.objectAtIndex(0);
        NSDictionary out = new NSDictionary();
        out.put("PlayIndexID", row);
        // Row index 0 gives CHAP_NAME with its first four characters cut off; index 3 gives
        // CHAP_VERS.
        Intent intent = new Intent(app, b04ShowText.class).putExtra("CHAP_NAME", row.objectAtIndex(0).toString().substring(4))
                .putExtra("CHAP_VERS", row.objectAtIndex(3).toString()).putExtra("PlayIndexID", 0).putExtra("OutDict", out.toXMLPropertyList());
        b04ShowText text = Robolectric.buildActivity(b04ShowText.class, intent).setup().get();
        // The adapter can appear only after setup returns, so the helper polls for it before any
        // test reads rows.
        Host.waitFor(() -> text.getListAdapter() != null);
        return text;
    }

    // sets F:name when value is given; answers F:name
    static String field(String name, String value) {
        // Each call opens b02config.db at version 1 and closes it before returning, so calls share
        // no open handle.
        SQLiteDatabase db = new DBOpenHelper(RuntimeEnvironment.getApplication(), "b02config.db", null, 1).getWritableDatabase();
        if (value != null) DCSTools.update_database(db, name, value);
        String data = DCSTools.read_database(db, name);
        db.close();
        return data;
    }

    static void longPress(ListActivity screen, int row, int item) {
        ListView list = screen.getListView();
        // The listener is called directly with no view and with position and id both equal to row,
        // as a real long press on that row would pass.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listExample)).performItemClick(item);
        // Idling lets the chosen action finish before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    static String clip() {
        ClipboardManager clp = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip; before anything is copied getPrimaryClip is null and
        // this throws.
        return clp.getPrimaryClip().getItemAt(0).getText().toString();
    }


}
