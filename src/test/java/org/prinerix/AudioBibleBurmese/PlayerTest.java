/*
 * Robolectric tests of b03player and b05PlayService together. open() goes book list, Genesis,
 * chapter 1, and play() binds a freshly built service, starts it with the screen's intent and
 * clears the recorded starts. The tests watch the service through its mediaPlayer field read by
 * reflection, the title text, Host.Player.speed and broadcasts whose buffering extra is "3",
 * counted by failures(). set() writes settings straight into b02config.db, and the service reads
 * the play mode every 300 ms, so tests idle after changing it. close() tears down the last screen
 * after each test.
 */
package org.prinerix.AudioBibleBurmese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    ActivityController<b03player> screen;
    ServiceController<b05PlayService> service;
    b03player player;

    @Test
    public void genesisOnePlaysAndNextMovesOn() throws Exception {
        open();
        File mp3 = new File(player.getFilesDir(), "001/001_001.mp3");
        // The downloaded chapter must match the stub file's size, and no toast may have been
        // shown.
        assertEquals(new File("stubs/www/audio-server.example/bible/001/001_001.mp3").length(), mp3.length());
        assertNull(ShadowToast.getLatestToast());
        click(R.id.btn_Next);
        Host.waitFor(() -> title().equals("創世記 第2章"));
    }

    @Test
    public void controlsActOnTheService() throws Exception {
        open();
        // btn_Play toggles: the first press pauses the chapter that is already playing, the second
        // resumes it.
        click(R.id.btn_Play);
        assertFalse(playing());
        click(R.id.btn_Play);
        assertTrue(playing());

        // One press of SPDINC shows the speed row and sets 1.1; two presses of SPDDEC then give
        // 0.9, so each step is 0.1.
        click(R.id.btn_SPDINC);
        assertEquals(View.VISIBLE, player.findViewById(R.id.linearLayoutSpeed).getVisibility());
        assertEquals("Speed: 1.1", text(R.id.text_SPEED));
        assertEquals(1.1f, Host.Player.speed, 0);
        click(R.id.btn_SPDDEC);
        click(R.id.btn_SPDDEC);
        assertEquals(0.9f, Host.Player.speed, 0);

        click(R.id.btn_Stop);
        assertFalse(playing());
        click(R.id.btn_Play);
        // A second start command arriving after Stop and Play must still leave the player playing.
        service.startCommand(0, 2);
        Host.idle(300);
        assertTrue(playing());
        // Zeroing the recorded speed shows that the move to chapter 2 applies 0.9 again.
        Host.Player.speed = 0;
        click(R.id.btn_Next);
        Host.waitFor(() -> title().equals("創世記 第2章"));
        assertEquals(0.9f, Host.Player.speed, 0);
        click(R.id.btn_Prev);
        Host.waitFor(() -> title().equals("創世記 第1章"));
    }

    @Test
    public void playModesAtTheEndOfAChapter() throws Exception {
        open();
        set("playMode", "1");
        Host.idle(300); // the service reads the mode every 300 ms
        seekToEnd();
        assertEquals("創世記 第1章", title());
        assertTrue(playing());
        set("playMode", "0");
        Host.idle(300);
        seekToEnd();
        Host.waitFor(() -> title().equals("創世記 第2章"));
        set("playMode", "2");
        Host.idle(300);
        seekToEnd();
        Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void sleepCountStopsAfterThatManyChapters() throws Exception {
        open();
        set("playMode", "0"); // the service keeps the last mode it read
        // The timer starts at 50 and, while it is shown, SPDDEC lowers it: 50 − 48 = 2.
        click(R.id.btn_TIMER);
        assertEquals("50", text(R.id.text_TIMER));
        for (int i = 0; i < 48; i++) click(R.id.btn_SPDDEC);
        assertEquals("2", text(R.id.text_TIMER));
        Host.idle(300);
        assertEquals("創世記 第1章  睡眠（ 2）", title());
        seekToEnd();
        // Each chapter end lowers the count by one, so at 1 the next end stops the service.
        Host.waitFor(() -> title().equals("創世記 第2章  睡眠（ 1）"));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        seekToEnd();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void callsAfterStopAndARestartBySystem() throws Exception {
        open();
        service.startCommand(0, 2); // a second play request
        // EMULATE makes calls made in an invalid state behave as they do on a device instead of
        // throwing.
        shadowOf(mediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        service.destroy();
        // A ringing call is set before the new service starts, and the service restarted without
        // an intent must still end up playing.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        service = Robolectric.buildService(b05PlayService.class).create();
        service.get().onStartCommand(null, 0, 1); // the sticky service restarted without an intent
        Host.idle(0);
        assertTrue(playing());
    }

    @Test
    public void offlineOrMissingAudioFails() throws Exception {
        Host.up();
        // The list has one entry, for file 999_001.mp3, which the stub server lacks; its label
        // 0001標籤 appears as 標籤 in str_daymonth.
        DCSTools.write_file(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(R.string.a01toa02_plist),
                "<plist><array><array><string>0001缺少</string><string>0001http://SERVERIP2/bible/999/999_001.mp3</string>"
                        + "<string>999,999_001.mp3</string><string></string><string>0001標籤</string></array></array></plist>");
        set("PlayTitleSTR", "001 缺少");
        set("PlayIndexID", "0");
        ShadowConnectivityManager net = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // The mobile network info is kept so it can be put back for the online half.
        NetworkInfo mobile = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        ActivityController<b03player> offline = Robolectric.buildActivity(b03player.class).setup();
        // With no network the screen shows str_offline and starts no service.
        assertEquals(offline.get().getString(R.string.str_offline), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline.get()).getNextStartedService());
        offline.pause().stop().destroy();

        net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(false);
        play(new Intent());
        // Eleven seconds of idling let the play and download attempts give up; no file is written.
        Host.idle(11000);
        File mp3 = new File(player.getFilesDir(), "999/999_001.mp3");
        assertFalse(mp3.exists());
        assertEquals("標籤", text(R.id.str_daymonth));
        Host.waitFor(() -> failures() == 2); // the download gives up too
    }

    @Test
    public void aStoredChapterPlaysWithNoFailureTold() throws Exception {
        // The chapter is copied in before the screen opens, so it plays from storage and no
        // failure broadcast is sent in 11 s.
        File mp3 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "001/001_001.mp3");
        mp3.getParentFile().mkdirs();
        Files.copy(new File("stubs/www/audio-server.example/bible/001/001_001.mp3").toPath(), mp3.toPath());
        open();
        click(R.id.btn_Play);
        Host.idle(11000);
        assertEquals(0, failures());
    }

    @Test
    public void chapterListMarksDownloadsAndGatesTextMode() throws Exception {
        Host.up();
        File mp3 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "001/001_001.mp3");
        mp3.getParentFile().mkdirs();
        Files.copy(new File("stubs/www/audio-server.example/bible/001/001_001.mp3").toPath(), mp3.toPath());
        c01menu books = Robolectric.buildActivity(c01menu.class).setup().get();
        c02menu genesis = chapters(books, 1);
        ListView list = genesis.getListView();
        // icon_save marks a stored chapter (row 0) and icon_right one not stored (row 1).
        assertEquals(R.mipmap.icon_save, icon(list, 0));
        assertEquals(R.mipmap.icon_right, icon(list, 1));
        // Long-pressing row 0 and confirming deletes the file, and the row's icon goes back to
        // icon_right.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertFalse(mp3.exists());
        assertEquals(R.mipmap.icon_right, icon(genesis.getListView(), 0));

        // Text mode is shown unpaid for rows 1 and 41 of the book list but hidden for row 2 until
        // Host.pay.
        assertEquals(View.VISIBLE, genesis.findViewById(R.id.btn_text_play).getVisibility());
        assertEquals(View.VISIBLE, chapters(books, 41).findViewById(R.id.btn_text_play).getVisibility());
        assertEquals(View.INVISIBLE, chapters(books, 2).findViewById(R.id.btn_text_play).getVisibility());
        Host.pay();
        assertEquals(View.VISIBLE, chapters(books, 2).findViewById(R.id.btn_text_play).getVisibility());
    }

    @Test
    public void textButtonWhileUnpaidOffersThePurchaseWhichStaysUnpaid() throws Exception {
        Host.up();
        c01menu books = Robolectric.buildActivity(c01menu.class).setup().get();
        c02menu exodus = chapters(books, 2);
        shadowOf(exodus.getListView()).performItemClick(0);
        play(shadowOf(exodus).getNextStartedActivity());
        Host.waitFor(() -> title().startsWith("出埃及記 第1章"));
        // Unpaid, btn_Advr shows the demo toast and a dialog whose positive button starts
        // B06BuyShowText and nothing more.
        click(R.id.btn_Advr);
        assertEquals(player.getString(R.string.str_b03_demo), ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        Intent buy = shadowOf(player).getNextStartedActivity();
        assertEquals(B06BuyShowText.class.getName(), buy.getComponent().getClassName());
        assertNull(shadowOf(player).getNextStartedActivity());
        ShadowToast.reset();
        // With the store left as it is, the purchase screen finishes during creation and shows the
        // demo toast again.
        assertTrue(Robolectric.buildActivity(B06BuyShowText.class, buy).setup().get().isFinishing());
        assertEquals(player.getString(R.string.str_b03_demo), ShadowToast.getTextOfLatestToast());
        // Re-reading purchase_info leaves isBuyTEXT empty, so no paid record was written.
        b03player.purchase_info(player.getFilesDir().getPath());
        assertEquals("", b03player.isBuyTEXT);
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    c02menu chapters(c01menu books, int row) {
        shadowOf(books.getListView()).performItemClick(row);
        return Robolectric.buildActivity(c02menu.class, shadowOf(books).getNextStartedActivity()).setup().get();
    }

    static int icon(ListView list, int row) {
        // Builds the row's view and reads which resource its icon drawable was created from.
        ImageView icon = list.getAdapter().getView(row, null, list).findViewById(R.id.icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    // book list -> Genesis -> chapter 1 -> player and its service
    void open() throws Exception {
        Host.up();
        c01menu books = Robolectric.buildActivity(c01menu.class).setup().get();
        c02menu genesis = chapters(books, 1);
        shadowOf(genesis.getListView()).performItemClick(0);
        play(shadowOf(genesis).getNextStartedActivity());
        Host.waitFor(() -> title().startsWith("創世記 第1章"));
    }

    void play(Intent intent) {
        service = Robolectric.buildService(b05PlayService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), b05PlayService.class), service.get().IBinder);
        screen = Robolectric.buildActivity(b03player.class, intent).setup();
        player = screen.get();
        service.withIntent(shadowOf(player).getNextStartedService()).create().startCommand(0, 1);
        // isMyServiceRunning() is false under Robolectric; on a device the running service gets no second start
        shadowOf(player).clearStartedServices();
    }

    static int failures() {
        int failed = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("3".equals(sent.getStringExtra("buffering"))) failed++;
        return failed;
    }

    boolean playing() throws Exception {
        return mediaPlayer().isPlaying();
    }

    MediaPlayer mediaPlayer() throws Exception {
        // mediaPlayer is private in b05PlayService, so it is read by reflection from the service
        // built in play().
        Field field = b05PlayService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service.get());
    }

    void seekToEnd() throws Exception {
        SeekBar bar = player.findViewById(R.id.seekBar);
        // Moves the bar to 2000 and reports it as a change made by the user so the screen seeks,
        // then idles 1 s for the service to act.
        bar.setProgress(2000);
        player.onProgressChanged(bar, 2000, true);
        Host.idle(1000);
    }

    void click(int id) {
        player.findViewById(id).performClick();
        // idle(0) runs the tasks already posted to the main looper, so the click's effects are in
        // place before the next check.
        Host.idle(0);
    }

    String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    String title() {
        return text(R.id.str_title);
    }

    static void set(String name, String value) {
        // Opens b02config.db through DBOpenHelper at version 1 and writes one FIELDS row,
        // replacing any earlier value under that name.
        SQLiteDatabase db = new DBOpenHelper(RuntimeEnvironment.getApplication(), "b02config.db", null, 1).getWritableDatabase();
        DCSTools.update_database(db, name, value);
        db.close();
    }


}
