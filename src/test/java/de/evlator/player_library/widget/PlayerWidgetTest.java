package de.evlator.player_library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.JsonReader;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpServer;

import de.evlator.player_library.R;
import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.net.http.HttpClient;
import de.evlator.player_library.net.http.HttpClientTask;
import de.evlator.player_library.ui.ImageButton;
import de.evlator.player_library.util.ColorHolder;
import de.evlator.player_library.util.JSONUtils;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Drives PlayerWidget as the app does: a widget in an attached container, then setupWithUri. The
 * pit URIs go to the team's stand-in server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlayerWidgetTest {
    private HttpServer aServer;
    private Activity aActivity;
    private PlayerWidget aWidget;
    private final List<String> aEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        aServer = StubServer.start(0, Paths.get("stubs/server/data"), null, null);
        aActivity = Robolectric.buildActivity(Activity.class).setup().get();

        aWidget = newWidget();
    }

    private PlayerWidget newWidget() {
        final FrameLayout lContainer = new FrameLayout(aActivity);
        aActivity.setContentView(lContainer);
        final PlayerWidget lWidget = PlayerMaster.getPlayerInstance(new WidgetSettings.Builder().setActivity(aActivity).setWidgetContainer(lContainer).setVideoResizeMode(4).build());
        lWidget.setMediaPlayerEventListener(new IMediaPlayerEventListener() {
            public void onControllerVisibilityChanged(int visibility) {}
            public void onButtonMediaCloseClicked() {}
            public void onPlayerStart() { aEvents.add("start"); }
            public void onPlayerStop() { aEvents.add("stop"); }
            public void onPlayerResume() { aEvents.add("resume"); }
            public void onPlayerFinished() { aEvents.add("finished"); }
            public void onErrorOccurred() { aEvents.add("error"); }
        }, false);
        return lWidget;
    }

    @After
    public void tearDown() {
        aWidget.destroyAndClear();
        aServer.stop(0);
    }

    private String url(String pPath) {
        return "http://localhost:" + aServer.getAddress().getPort() + "/" + pPath;
    }

    private Uri pit(String pHash) {
        return Uri.parse(aActivity.getString(R.string.pit_media_scheme) + "://localhost:" + aServer.getAddress().getPort() + "/" + pHash);
    }

    /** Runs the main looper until the condition holds; the media handler works on its own thread. */
    private void await(BooleanSupplier pDone) throws InterruptedException {
        for (int i = 0; i < 200 && !pDone.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(pDone.getAsBoolean());
    }

    @Test
    public void theNextPlayerOfAUrlResumesAtItsLastPosition() {
        aWidget.setupWithUri(Uri.parse(url("video/promo.mp4")));
        aWidget.seekTo(1000);
        aWidget.destroyAndClear();
        aEvents.clear();

        aWidget = newWidget();
        aWidget.setupWithUri(Uri.parse(url("video/promo.mp4")));

        assertEquals(Arrays.asList("resume"), aEvents);
        assertEquals(1000L, aWidget.getCurrentPosition());
    }

    @Test
    public void pitUriGoesThroughAppDataAndTokenToPlayback() throws Exception {
        aWidget.setupWithUri(pit("7f3a9c21e0b4"));

        await(() -> aEvents.contains("start"));
        assertEquals(Color.argb(160, 16, 32, 64), ColorHolder.getBackgroundColor(aActivity));
        // the poster covers the surface until the first frame
        assertEquals(View.VISIBLE, aActivity.findViewById(R.id.pit_curtain).getVisibility());
    }

    @Test
    public void unknownHashEndsInTheTokenError() throws Exception {
        aWidget.setupWithUri(pit("000000000000"));

        await(() -> aEvents.contains("error"));
        assertEquals(aActivity.getString(R.string.pit_text_external_error_request_movie_token_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(-1L, aWidget.getDuration());
    }

    @Test
    public void encryptedItemIsRefusedItsLicence() throws Exception {
        aWidget.setupWithUri(pit("c0ffee4200d1"));

        await(() -> aEvents.contains("error"));
        assertEquals(aActivity.getString(R.string.pit_text_external_error_receiving_license_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(-1L, aWidget.getDuration());
    }

    @Test
    public void loopSetupOfANewStreamKeepsThePlayerRepeating() throws Exception {
        aWidget.setupWithUri(Uri.parse(url("video/promo.mp4")), PlayerWidget.SETUP_LOOP);

        final Field lPlayer = PlayerWidget.class.getDeclaredField("aPlayer");
        lPlayer.setAccessible(true);
        assertEquals(Player.REPEAT_MODE_ALL, ((Player) lPlayer.get(aWidget)).getRepeatMode());
    }

    @Test
    public void forcedHlsStreamWithoutExtensionPlaysAsHls() throws Exception {
        final byte[] lPlaylist = ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\n" + url("video/promo.mp4") + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8);
        aServer.createContext("/live", pExchange -> {
            pExchange.sendResponseHeaders(200, lPlaylist.length);
            pExchange.getResponseBody().write(lPlaylist);
            pExchange.close();
        });
        aWidget.setupWithUri(Uri.parse(aActivity.getString(R.string.pit_media_scheme) + ".hlsOnly://localhost:" + aServer.getAddress().getPort() + "/live"));

        // the playlist's length, known once it was read as HLS
        await(() -> aWidget.getDuration() == 2000L);
    }

    @Test
    public void failedMkdirKeepsTheFileInItsWay() throws Exception {
        final File lFile = new File(aActivity.getCacheDir(), "poster.png");
        assertTrue(lFile.createNewFile());

        assertFalse(FileManager.mkdir(new File(lFile, "sub/dir")));
        assertTrue(lFile.exists());
    }

    @Test
    public void serverTimeLocalDiffStaysTrueAsTimePasses() throws Exception {
        final HttpClientTask lTask = new HttpClientTask() {};
        HttpClient.execute(aActivity, url("pit/appdata"), lTask, null, HttpClient.FLAG_TAKE_TIME);
        await(() -> lTask.getState().isFinished());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(System.currentTimeMillis() - HttpClient.getServerTime(), HttpClient.getServerTimeLocalDiff(), 1000.0);
    }

    @Test
    public void unreadableNumbersGiveTheDefault() throws Exception {
        final JsonReader lReader = new JsonReader(new StringReader("[null, 1.5]"));
        lReader.beginArray();

        assertEquals(7, JSONUtils.getInt(lReader, 7));
        lReader.nextNull();
        assertEquals((short) 7, JSONUtils.getShort(lReader, (short) 7));
    }

    @Test
    public void imageButtonMadeWithAttributesKeepsTheThemeButtonStyle() {
        assertNotNull(new ImageButton(new ContextThemeWrapper(aActivity, androidx.appcompat.R.style.Theme_AppCompat), null).getBackground());
    }
}
