/*
 * Robolectric tests for the screens around the audio Bible: about, more apps, the bundled web
 * page, hymn images and lyrics, the song video list with its VideoSample player, and the older
 * a01menu/a02menu audio menu. Each test calls Host.up, builds a screen, acts through its list or
 * buttons, and builds the next screen from the intent that was recorded. Two tests use a local
 * HttpServer or a list that does not exist to check edge cases: screens that open empty, and a
 * video fetched whole from a server that sends no length and ignores Range.
 */
package org.prinerix.AudioBibleBurmese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SideTest {

    @Test
    public void aboutLinksGoToTheHost() throws Exception {
        Host.up();
        b01about about = Robolectric.buildActivity(b01about.class).setup().get();
        // The about buttons are the children of the first view under the content root, taken by
        // index.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://audio-app.example/android/", site.getDataString());
        buttons.getChildAt(1).performClick();
        // Button 1 shows this toast before it opens the page.
        assertEquals("若不能成功播放，請改由電腦觀看。", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().endsWith("bible_chn3.html"));
    }

    @Test
    public void moreAppsRefreshFromTheServerAndOpenTheLink() throws Exception {
        Host.up();
        D04moreapps apps = Robolectric.buildActivity(D04moreapps.class).setup().get();
        ListView list = apps.getListView();
        // The list fills only after its refresh from the server, so the test waits for three rows.
        Host.waitFor(() -> list.getAdapter().getCount() == 3);
        StringBuilder shown = new StringBuilder();
        Start.show(list, shown);
        // Each row is shown with its two-digit number before the name.
        assertTrue(shown.toString(), shown.toString().contains("03  範例應用三"));
        // Row index 2 starts a view intent for that app's link.
        shadowOf(list).performItemClick(2);
        assertEquals("http://apps.example/app3", shadowOf(apps).getNextStartedActivity().getDataString());
    }

    @Test
    public void webPageShowsTheBundledPage() throws Exception {
        Host.up();
        d03webpage page = Robolectric.buildActivity(d03webpage.class).setup().get();
        WebView web = page.findViewById(R.id.WebView01);
        // The page is loaded as data with a base URL, and the check looks for a phrase inside that
        // data.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("神愛世人"));
    }

    @Test
    public void hymnShowsItsImageThenItsLyrics() throws Exception {
        Host.up();
        c10menu hymns = Robolectric.buildActivity(c10menu.class).setup().get();
        // In the starting mode a hymn row opens its image in c12menu.
        shadowOf(hymns.getListView()).performItemClick(0);
        c12menu image = Robolectric.buildActivity(c12menu.class, shadowOf(hymns).getNextStartedActivity()).setup().get();
        assertNotNull(((ImageView) image.findViewById(R.id.hymns_png)).getDrawable());

        // After btn_text_play, the same kind of row click opens the lyrics in c11menu instead.
        hymns.findViewById(R.id.btn_text_play).performClick();
        shadowOf(hymns.getListView()).performItemClick(1);
        c11menu lyrics = Robolectric.buildActivity(c11menu.class, shadowOf(hymns).getNextStartedActivity()).setup().get();
        assertEquals("Joy to the World", ((TextView) lyrics.findViewById(R.id.title_txt)).getText().toString());
        StringBuilder shown = new StringBuilder();
        Start.show(lyrics.getListView(), shown);
        assertTrue(shown.toString(), shown.toString().contains("Joy to the world, the Lord is come!"));
    }

    @Test
    public void videoRowDownloadsAndPlaysThenMovesOn() throws Exception {
        Host.up();
        E01menu songs = Robolectric.buildActivity(E01menu.class).setup().get();
        shadowOf(songs.getListView()).performItemClick(0);
        E02menu groups = Robolectric.buildActivity(E02menu.class, shadowOf(songs).getNextStartedActivity()).setup().get();
        shadowOf(groups.getListView()).performItemClick(0);
        E03menu videos = Robolectric.buildActivity(E03menu.class, shadowOf(groups).getNextStartedActivity()).setup().get();
        assertEquals("敬拜詩歌", ((TextView) videos.findViewById(R.id.title_txt)).getText().toString());

        // Each click on row 0 opens something different: the video's web link, then VideoSample,
        // then b03player. btn_menu between the clicks moves to the next choice, so the array
        // follows that order.
        Class<?>[] opens = {null, VideoSample.class, b03player.class};
        Intent play = null;
        for (Class<?> screen : opens) {
            shadowOf(videos.getListView()).performItemClick(0);
            Intent next = shadowOf(videos).getNextStartedActivity();
            if (screen == null) assertEquals("https://www.youtube.com/watch?v=examplec0101", next.getDataString());
            else assertEquals(screen.getName(), next.getComponent().getClassName());
            if (screen == VideoSample.class) play = next;
            videos.findViewById(R.id.btn_menu).performClick();
        }
        VideoSample video = Robolectric.buildActivity(VideoSample.class, play).setup().get();
        SurfaceView surface = video.findViewById(R.id.surfaceViewFrame);
        // The fake surface holder has no real surface, so the surfaceCreated callbacks are fired
        // by hand to let the screen go on.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        TextView length = video.findViewById(R.id.textViewLength);
        // The length label fills once the first video has been downloaded, and its file must match
        // the stub byte count; the two-second clip shows as "0:00:02".
        Host.waitFor(() -> length.getText().length() > 0);
        File first = new File(video.getFilesDir(), "c01/c01_01.mp4");
        assertEquals(new File("stubs/www/media-server.example/video/c01/c01_01.mp4").length(), first.length());
        assertEquals("0:00:02", length.getText().toString());

        // the end of the item moves on to the next row (F:playMode 0), which downloads too
        Host.idle(3000);
        // The toast with the next row's title shows that the player moved on, and that row's file
        // is downloaded too.
        Host.waitFor(() -> "普世歡騰".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(video.getFilesDir(), "c01/c01_02.mp4").exists());
        surface.performClick();
        // Two taps on the surface leave the video paused, with the pause indicator visible.
        surface.performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.imageViewPauseIndicator).getVisibility());
    }

    @Test
    public void songAndHymnScreensOpenEmptyWhenTheirListIsMissing() throws Exception {
        Host.up();
        Intent menu = new Intent().putExtra("TitleSTR", "敬拜詩歌").putExtra("plistXML",
                new NSArray(new NSString("http://media.example/none.plist"), new NSString("none.plist")).toXMLPropertyList());
        E03menu videos = Robolectric.buildActivity(E03menu.class, menu).setup().get();
        assertEquals(0, videos.getListView().getAdapter().getCount());
        // c12menu and c11menu built with no intent extras also open with no image and no rows.
        c12menu image = Robolectric.buildActivity(c12menu.class).setup().get();
        assertNull(((ImageView) image.findViewById(R.id.hymns_png)).getDrawable());
        assertEquals(0, Robolectric.buildActivity(c11menu.class).setup().get().getListView().getAdapter().getCount());
    }

    @Test
    public void videoFromAServerWithoutLengthOrRangesDownloadsWholeAndASecondSurfaceReleasesTheOldPlayer() throws Exception {
        Host.up();
        byte[] mp4 = Files.readAllBytes(new File("stubs/www/media-server.example/video/c01/c01_01.mp4").toPath());
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets the whole file with status 200, sent chunked, whatever Range it asked
        // for.
        chunked.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(mp4);
            ex.close();
        });
        chunked.start();
        // The link points at the local server on the port it was given.
        String url = "wgethttp://127.0.0.1:" + chunked.getAddress().getPort() + "/v.mp4";
        // The single row holds a title, the link, and "c02,v.mp4", which names the folder and file
        // the download is saved under.
        NSArray rows = new NSArray(new NSArray(new NSString("0001影片"), new NSString(url), new NSString("c02,v.mp4")));
        Intent play = new Intent().putExtra("plistXML", rows.toXMLPropertyList()).putExtra("position", 0);
        VideoSample video = Robolectric.buildActivity(VideoSample.class, play).setup().get();
        // a part left by an earlier try, which this server (answering 200 to a Range) sends again whole
        new File(video.getFilesDir(), "c02").mkdirs();
        Files.write(new File(video.getFilesDir(), "c02/v.mp4.down").toPath(), new byte[100]);
        SurfaceView surface = video.findViewById(R.id.surfaceViewFrame);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        TextView length = video.findViewById(R.id.textViewLength);
        Host.waitFor(() -> length.getText().length() > 0);
        chunked.stop(0);
        // The saved length equals the source length, so the 100-byte part was written over, not
        // appended to.
        assertEquals(mp4.length, new File(video.getFilesDir(), "c02/v.mp4").length());

        // The private player field is read by reflection so that the old player can be checked
        // after the next surface.
        MediaPlayer first = ReflectionHelpers.getField(video, "player");
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        // A second surfaceCreated must release the earlier player, which leaves its shadow in the
        // END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void olderAudioMenuReachesThePlayer() throws Exception {
        Host.up();
        a01menu menu = Robolectric.buildActivity(a01menu.class).setup().get();
        // Row index 1 opens the chapters of the first book and passes the list along as plistXML.
        shadowOf(menu.getListView()).performItemClick(1);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals("001_創世記", next.getStringExtra("TitleSTR"));
        a02menu chapters = Robolectric.buildActivity(a02menu.class, next).setup().get();
        shadowOf(chapters.getListView()).performItemClick(2);
        assertEquals(b03player.class.getName(), shadowOf(chapters).getNextStartedActivity().getComponent().getClassName());
        // The plistXML passed on must parse to the same list that a01menu wrote, as read back by
        // DailyTest.listWritten.
        assertEquals(PropertyListParser.parse(next.getStringExtra("plistXML").getBytes()), DailyTest.listWritten(menu));
        SQLiteDatabase db = menu.openOrCreateDatabase("b02config.db", Context.MODE_PRIVATE, null);
        assertEquals("001_創世記", DCSTools.read_database(db, "PlayTitleSTR"));
        // The chapter row index 2 is stored as PlayIndexID "2", alongside the book title.
        assertEquals("2", DCSTools.read_database(db, "PlayIndexID"));
        db.close();
    }


}
