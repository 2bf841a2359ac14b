package org.prinerix.AudioBibleBurmese;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/*
 * The host's part under Robolectric, for the start and the tests: the stand-in server behind
 * Java's HTTP proxy settings, and MediaPlayer's media info taken from the real files.
 */
public class Host {

    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    // Robolectric's MediaPlayer keeps no playback speed, and restarts its clock on start() while
    // playing or seeking; registered in robolectric.properties
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        static float speed;

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return new PlaybackParams();
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            speed = params.getSpeed();
        }

        @Implementation
        protected void start() {
            if (getState() != State.STARTED) super.start();
        }

        @Override
        public void doStart() {
            if (getPendingSeek() < 0) super.doStart();
        }
    }

    public static void up() throws Exception {
        if (System.getProperty("http.proxyPort") == null) {
            // stubs/server/StubServer.java sits in the unnamed package
            Object port = Class.forName("StubServer").getMethod("start", File.class).invoke(null, new File("stubs/www"));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
    }

    // the purchase made through the purchase screen, with a store that answers paid (tests only)
    public static void pay() {
        BillingStandIn.store = new BillingStandIn() {
            public boolean purchase(Activity activity, String sku) {
                return true;
            }
        };
        Robolectric.buildActivity(B06BuyShowText.class).setup();
        BillingStandIn.store = new BillingStandIn();
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // idles the main looper until done, while downloads and tasks run on their own threads
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    static String shown(View view) {
        StringBuilder out = new StringBuilder();
        Start.show(view, out);
        return out.toString();
    }

    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String path = (String) field.get(source);
            File file = new File(path.startsWith("http") ? "stubs/www/" + path.replaceFirst("^https?://", "") : path);
            return file.isFile() ? new ShadowMediaPlayer.MediaInfo(durationMs(file), 0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // mp4: the mvhd box; mp3 (plain constant-bitrate frames): size over bitrate
    static int durationMs(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".mp4")) {
            int i = new String(b, "ISO-8859-1").indexOf("mvhd") + 4;
            ByteBuffer buf = ByteBuffer.wrap(b);
            return b[i] == 0 ? (int) (buf.getInt(i + 16) * 1000L / buf.getInt(i + 12))
                    : (int) (buf.getLong(i + 24) * 1000L / buf.getInt(i + 20));
        }
        int kbps = (((b[1] >> 3) & 3) == 3 ? MPEG1_KBPS : MPEG2_KBPS)[(b[2] >> 4) & 15];
        return (int) (b.length * 8L / kbps);
    }
}
