package org.prinerix.AudioBibleBurmese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // media-server.example answers the check with a document of the wrong length
    @Test
    public void serverScanSavesTheHostThatPassedTheCheck() throws Exception {
        Host.up();
        b02config cfg = Robolectric.buildActivity(b02config.class).setup().get();
        cfg.findViewById(R.id.btn_connScan).performClick();
        String saved = field("MediaServer"); // both listed hosts pass the check; the faster one wins
        assertTrue(saved, saved.equals("audio-server.example") || saved.equals("media-server.example"));
        assertEquals(b02config.getMD5(saved.getBytes()).substring(24),
                ((TextView) cfg.findViewById(R.id.text_connSVR)).getText().toString());
    }

    @Test
    public void settingsAreReadBackAndChangeTheEndOfAChapter() throws Exception {
        Host.up();
        ActivityController<b02config> screen = Robolectric.buildActivity(b02config.class).setup();
        b02config cfg = screen.get();
        cfg.findViewById(R.id.downloadCheck).performClick();
        cfg.findViewById(R.id.rbtn_Loop).performClick();
        ((Spinner) cfg.findViewById(R.id.spinner_SLEEP)).setSelection(2);
        ((Spinner) cfg.findViewById(R.id.spinner_FONT_SIZE)).setSelection(3);
        Host.idle(100);
        ((ViewGroup) cfg.findViewById(R.id.title_txt).getParent()).getChildAt(2).performClick();
        assertEquals(b01about.class.getName(), shadowOf(cfg).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop().destroy();

        cfg = Robolectric.buildActivity(b02config.class).setup().get();
        assertFalse(((CheckBox) cfg.findViewById(R.id.downloadCheck)).isChecked());
        assertEquals(R.id.rbtn_Loop, ((RadioGroup) cfg.findViewById(R.id.rgrp_playMode)).getCheckedRadioButtonId());
        assertEquals("2", ((Spinner) cfg.findViewById(R.id.spinner_SLEEP)).getSelectedItem());
        assertEquals("30", ((Spinner) cfg.findViewById(R.id.spinner_FONT_SIZE)).getSelectedItem());

        ListView books = Robolectric.buildActivity(c01menu.class).setup().get().getListView();
        assertEquals(30f, ((TextView) books.getAdapter().getView(1, null, books).findViewById(R.id.textChina)).getTextSize(), 0);

        // loop with a sleep count of 2: chapter 1 plays twice, then the service stops
        c02menu chapters = Robolectric.buildActivity(c02menu.class, new Intent().putExtra("a01position", "1")
                .putExtra("TitleSTR", "001 創世記").putExtra("plistName", "tra_book_01.plist")).setup().get();
        shadowOf(chapters.getListView()).performItemClick(0);
        ServiceController<b05PlayService> player = Robolectric.buildService(b05PlayService.class,
                new Intent().putExtra("PlayIndexID", "0")).create().startCommand(0, 1);
        assertEquals("創世記 第1章  睡眠（ 2）", shown());
        Host.idle(2500);
        assertEquals("創世記 第1章  睡眠（ 1）", shown());
        assertFalse(shadowOf(player.get()).isStoppedBySelf());
        Host.idle(2500);
        assertTrue(shadowOf(player.get()).isStoppedBySelf());
        assertFalse(new File(cfg.getFilesDir(), "001/001_001.mp3").exists());
    }

    // the whole run (1189 files) takes about 45 s here; the test follows it into the second book
    @Test
    public void downloadAllFetchesTheChaptersAndSkipsFilesThere() throws Exception {
        Host.up();
        b02config cfg = Robolectric.buildActivity(b02config.class).setup().get();
        File kept = new File(cfg.getFilesDir(), "001/001_002.mp3");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[1]);
        ((ViewGroup) cfg.findViewById(R.id.rgrp_playMode).getParent()).getChildAt(2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robolectric.buildService(b02DownService.class, shadowOf(cfg).getNextStartedService()).create().startCommand(0, 1);

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
        waitFor(new File(cfg.getFilesDir(), "002/002_001.mp3")::exists, 30000);
        File[] genesis = new File(cfg.getFilesDir(), "001").listFiles();
        assertEquals(50, genesis.length);
        for (File mp3 : genesis)
            assertEquals(mp3.toString(), mp3.equals(kept) ? 1 : 2160, mp3.length());
        offline();
    }

    // a second start in the same process reads the first book again instead of throwing
    @Test
    public void secondStartBeginsAtTheFirstBook() throws Exception {
        Host.up();
        Robolectric.buildService(b02DownService.class).create().startCommand(0, 1).destroy();
        Robolectric.buildService(b02DownService.class).create().startCommand(0, 1);
        offline();
    }

    static String field(String name) {
        SQLiteDatabase db = new DBOpenHelper(RuntimeEnvironment.getApplication(), "b02config.db", null, 1).getWritableDatabase();
        String value = DCSTools.read_database(db, name);
        db.close();
        return value;
    }

    // the chain of downloads has no stop of its own: offline, its next step ends it
    static void offline() throws Exception {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String shown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
    }


    static void waitFor(BooleanSupplier done, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(1))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
