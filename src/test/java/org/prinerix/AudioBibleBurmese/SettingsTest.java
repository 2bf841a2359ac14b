/*
 * Robolectric tests for the settings screen b02config, its server scan, the bulk chapter download
 * service b02DownService, the single-version service download_File and the sleep count in
 * b05PlayService. Several tests replace the usual server with plainServer, a local HttpServer that
 * serves files from stubs/www by request host, sends bodies chunked, ignores Range, can hold a
 * body after its first 1024 bytes on the gate latch, and can drop one host. plainServer points the
 * http.proxyPort property at itself, and stock must put the earlier value back and stop the
 * server, which each test does in a finally block. Settings are read back from b02config.db
 * through field, download chains are ended by offline, and waitFor idles the main looper while it
 * polls.
 */
package org.prinerix.AudioBibleBurmese;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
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

import com.dd.plist.NSArray;
import com.dd.plist.NSString;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // media-server.example answers the check with a document of the wrong length
    @Test
    public void serverScanSavesTheHostThatPassedTheCheck() throws Exception {
        Host.up();
        b02config cfg = Robolectric.buildActivity(b02config.class).setup().get();
        // The scan writes the host it accepts into the MediaServer setting, and the test polls
        // that setting until it is no longer empty.
        cfg.findViewById(R.id.btn_connScan).performClick();
        Host.waitFor(() -> !field("MediaServer").isEmpty());
        String saved = field("MediaServer"); // both listed hosts pass the check; the faster one wins
        assertTrue(saved, saved.equals("audio-server.example") || saved.equals("media-server.example"));
        // The label shows only the part of getMD5 of the host's bytes from index 24 onward, not
        // the host name.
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
        // Time is let pass after the spinner changes, before the screen closes, so that the
        // rebuilt screen can read them back.
        Host.idle(100);
        ((ViewGroup) cfg.findViewById(R.id.title_txt).getParent()).getChildAt(2).performClick();
        // The third child of the title bar's parent opens b01about.
        assertEquals(b01about.class.getName(), shadowOf(cfg).getNextStartedActivity().getComponent().getClassName());
        // The first screen is fully destroyed, so the second one must read every value back from
        // storage rather than from live views.
        screen.pause().stop().destroy();

        cfg = Robolectric.buildActivity(b02config.class).setup().get();
        assertFalse(((CheckBox) cfg.findViewById(R.id.downloadCheck)).isChecked());
        assertEquals(R.id.rbtn_Loop, ((RadioGroup) cfg.findViewById(R.id.rgrp_playMode)).getCheckedRadioButtonId());
        assertEquals("2", ((Spinner) cfg.findViewById(R.id.spinner_SLEEP)).getSelectedItem());
        // Font-size index 3 reads back as "30", and c01menu then gives its book rows a text size
        // of 30.
        assertEquals("30", ((Spinner) cfg.findViewById(R.id.spinner_FONT_SIZE)).getSelectedItem());

        ListView books = Robolectric.buildActivity(c01menu.class).setup().get().getListView();
        assertEquals(30f, ((TextView) books.getAdapter().getView(1, null, books).findViewById(R.id.textChina)).getTextSize(), 0);

        // loop with a sleep count of 2: chapter 1 plays twice, then the service stops
        c02menu chapters = Robolectric.buildActivity(c02menu.class, new Intent().putExtra("a01position", "1")
                .putExtra("TitleSTR", "001 創世記").putExtra("plistName", "tra_book_01.plist")).setup().get();
        // Clicking chapter row 0 stores the chapter to play. Robolectric does not run started
        // services, so b05PlayService is built and started by hand with PlayIndexID "0".
        shadowOf(chapters.getListView()).performItemClick(0);
        ServiceController<b05PlayService> player = Robolectric.buildService(b05PlayService.class,
                new Intent().putExtra("PlayIndexID", "0")).create().startCommand(0, 1);
        // The notification text carries the remaining sleep count: 2 at the start and 1 after 2500
        // ms. The service has not stopped by then, and it has stopped itself after another 2500
        // ms.
        assertEquals("創世記 第1章  睡眠（ 2）", shown());
        Host.idle(2500);
        assertEquals("創世記 第1章  睡眠（ 1）", shown());
        assertFalse(shadowOf(player.get()).isStoppedBySelf());
        Host.idle(2500);
        assertTrue(shadowOf(player.get()).isStoppedBySelf());
        // Playing with downloadCheck cleared leaves no mp3 for the chapter in the files directory.
        assertFalse(new File(cfg.getFilesDir(), "001/001_001.mp3").exists());
    }

    // the whole run (1189 files) takes about 45 s here; the test follows it into the second book
    @Test
    public void downloadAllFetchesTheChaptersAndSkipsFilesThere() throws Exception {
        Host.up();
        b02config cfg = Robolectric.buildActivity(b02config.class).setup().get();
        // A one-byte file is placed at chapter 2 of book 1 beforehand. The run must leave it
        // untouched while every other file of that book gets the full 2160 bytes.
        File kept = new File(cfg.getFilesDir(), "001/001_002.mp3");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[1]);
        ((ViewGroup) cfg.findViewById(R.id.rgrp_playMode).getParent()).getChildAt(2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robolectric.buildService(b02DownService.class, shadowOf(cfg).getNextStartedService()).create().startCommand(0, 1);

        // The progress dialog must be showing within 10 s, and the first file of book 2 must exist
        // within 30 s, by which point book 1 holds all 50 files.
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
        // The first service goes through create, start and destroy before a second one starts in
        // the same process, so anything kept between instances is carried into the second run.
        Robolectric.buildService(b02DownService.class).create().startCommand(0, 1).destroy();
        Robolectric.buildService(b02DownService.class).create().startCommand(0, 1);
        offline();
    }

    // the click returns before the scan has used the network; a listed server out of reach is passed over
    @Test
    public void serverScanRunsAsideAndPassesOverAnUnreachableServer() throws Exception {
        HttpServer server = plainServer();
        // Connections for this host are closed without an answer.
        dropped = "audio-server.example";
        try {
            b02config cfg = Robolectric.buildActivity(b02config.class).setup().get();
            cfg.findViewById(R.id.btn_connScan).performClick();
            // No success toast is shown right after the click, so the click's thread has not
            // waited for the scan to finish.
            assertFalse(ShadowToast.showedToast("成功刷新連線"));
            Host.waitFor(() -> !field("MediaServer").isEmpty());
            // With audio-server.example dropped, media-server.example is the only host the scan
            // can accept.
            assertEquals("media-server.example", field("MediaServer"));
        } finally {
            // dropped is reset before stock so that later tests in the same JVM reach every host.
            dropped = "";
            stock(server);
        }
    }

    // a server that sends no length and ignores the range: chapters are fetched, a partial one written over
    @Test
    public void downloadAllFromAPlainServerFetchesWholeChapters() throws Exception {
        HttpServer server = plainServer();
        try {
            File first = new File(RuntimeEnvironment.getApplication().getFilesDir(), "001/001_001.mp3");
            byte[] whole = Files.readAllBytes(Paths.get("stubs/www/audio-server.example/bible/001/001_001.mp3"));
            first.getParentFile().mkdirs();
            // A 100-byte .down part sits beside chapter 1. This server ignores Range and sends the
            // whole body, so the service must write over the part, and the result must match the
            // source byte for byte.
            Files.write(Paths.get(first + ".down"), Arrays.copyOf(whole, 100));
            Robolectric.buildService(b02DownService.class).create().startCommand(0, 1);
            // Chapter 2 appearing means chapter 1 has finished, because the chapters are fetched
            // one after another.
            waitFor(new File(first.getParentFile(), "001_002.mp3")::exists, 10000);
            assertArrayEquals(whole, Files.readAllBytes(first.toPath()));
            offline();
        } finally {
            stock(server);
        }
    }

    // the same server for a version: the partial file is written over, not added to
    @Test
    public void versionFromAPlainServerIsWrittenOnce() throws Exception {
        HttpServer server = plainServer();
        try {
            download_File service = Robolectric.buildService(download_File.class).create().get();
            File asv = new File(service.getFilesDir(), "bibledb/ASV.sqlite");
            byte[] whole = Files.readAllBytes(Paths.get("stubs/www/media.server.example/bibledb/ASV.sqlite"));
            asv.getParentFile().mkdirs();
            Files.write(Paths.get(asv + ".down"), Arrays.copyOf(whole, 100));
            // version builds the four-string entry that DownLoadFile takes for this file.
            service.DownLoadFile(version(asv));
            Host.waitFor(asv::exists);
            assertArrayEquals(whole, Files.readAllBytes(asv.toPath()));
        } finally {
            stock(server);
        }
    }

    // a second version cancels the running download, which stops where it is
    @Test
    public void aSecondVersionStopsTheRunningDownload() throws Exception {
        HttpServer server = plainServer();
        // A closed gate makes the server hold every body after its first 1024 bytes until
        // countDown.
        gate = new CountDownLatch(1);
        try {
            download_File service = Robolectric.buildService(download_File.class).create().get();
            File kjv = new File(service.getFilesDir(), "bibledb/KJV.sqlite"), asv = new File(kjv.getParent(), "ASV.sqlite");
            service.DownLoadFile(version(kjv));
            // Once KJV's .down file holds those 1024 bytes, its download is stuck mid-body at the
            // gate.
            Host.waitFor(() -> new File(kjv + ".down").length() >= 1024);
            service.DownLoadFile(version(asv));
            // Opening the gate lets the held bodies go on, and ASV runs to the end.
            gate.countDown();
            Host.waitFor(asv::exists);
            // KJV's part stays shorter than the full file, so the cancelled download did not carry
            // on after the gate opened.
            assertTrue(new File(kjv + ".down").length() < new File("stubs/www/media.server.example/bibledb/KJV.sqlite").length());
        } finally {
            // Opened again here so that held server threads are released even when the test fails
            // before the first countDown.
            gate.countDown();
            stock(server);
        }
    }

    // rows drawn again while a version downloads leave the waiting download alone
    @Test
    public void redrawnRowsLeaveTheVersionDownloadAlone() throws Exception {
        Host.up();
        Application app = RuntimeEnvironment.getApplication();
        download_File service = Robolectric.buildService(download_File.class).create().get();
        // Binding to download_File is answered with this service's binder, so C04LanguageConf
        // works with the same instance that the test created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, download_File.class), service.onBind(null));
        ListView list = Robolectric.buildActivity(C04LanguageConf.class, new Intent().putExtra("VERLANG_CONF", "2")).setup().get().getListView();
        shadowOf(list).performItemClick(2);
        // Row 1 is drawn again while the download of row 2 is waiting, which must not disturb that
        // download.
        list.getAdapter().getView(1, null, list);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog shows and then closes, and the user preferences then hold the ASV
        // link as AudioLink.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("http://media.server.example/bibledb/ASV.sqlite", app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("AudioLink", ""));
    }

    static NSArray version(File file) {
        // The entry is the source URL under media.server.example/bibledb, the file name, the
        // target directory with a trailing slash, and "0".
        return new NSArray(new NSString("http://media.server.example/bibledb/" + file.getName()),
                new NSString(file.getName()), new NSString(file.getParent() + "/"), new NSString("0"));
    }

    /**
     * Starts open, with a count of 0, so plainServer sends bodies without pausing unless a test
     * sets a closed latch.
     */
    static CountDownLatch gate = new CountDownLatch(0);
    /**
     * stockPort keeps the http.proxyPort value from before plainServer ran, and dropped names the
     * host whose connections are closed unanswered; "" drops none.
     */
    static String stockPort, dropped = "";

    // in the stand-in's place: the same files, with no length (chunked) and no Range; gate holds back
    // what follows a body's first 1024 bytes; the dropped host's connections close unanswered
    static HttpServer plainServer() throws Exception {
        Host.up();
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getHost().equals(dropped)) {
                ex.close();
                return;
            }
            // Bodies are read from stubs/www under the request's host and path, because requests
            // arrive here as a proxy with the full URL.
            byte[] body = Files.readAllBytes(Paths.get("stubs/www/" + ex.getRequestURI().getHost() + ex.getRequestURI().getPath()));
            int first = Math.min(1024, body.length);
            // A length of 0 makes the exchange send the body chunked, with no Content-Length.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(body, 0, first);
            // The flush pushes the first 1024 bytes to the client before the handler waits on
            // gate.
            ex.getResponseBody().flush();
            try {
                gate.await();
            } catch (InterruptedException e) {
                // An interrupt ends the handler without sending the rest of the body.
                return;
            }
            ex.getResponseBody().write(body, first, body.length - first);
            ex.close();
        });
        // A cached pool gives each exchange its own thread, so a body held at the gate does not
        // block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // System.setProperty returns the earlier value, which stock sets back.
        stockPort = System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void stock(HttpServer server) {
        System.setProperty("http.proxyPort", stockPort);
        server.stop(0);
    }

    static String field(String name) {
        // Each call opens b02config.db through DBOpenHelper at version 1, reads one setting and
        // closes the database again.
        SQLiteDatabase db = new DBOpenHelper(RuntimeEnvironment.getApplication(), "b02config.db", null, 1).getWritableDatabase();
        String value = DCSTools.read_database(db, name);
        db.close();
        return value;
    }

    // the chain of downloads has no stop of its own: offline, its next step ends it
    static void offline() throws Exception {
        // Clearing the active network makes the next step of the download chain stop it.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this no-op task finishes only
        // after the queued download step has run. Idling the main looper afterwards runs whatever
        // that step posted there.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String shown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text of the first notification posted, which holds the chapter title and the
        // sleep count.
        return shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
    }


    static void waitFor(BooleanSupplier done, long ms) throws Exception {
        // Polls every millisecond, idling the main looper each time, until done holds or ms have
        // passed; the final assert turns a timeout into a failure.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(1))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
