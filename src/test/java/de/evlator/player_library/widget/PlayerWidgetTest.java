package de.evlator.player_library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import de.evlator.player_library.R;
import de.evlator.player_library.util.ColorHolder;

import java.nio.file.Paths;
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
}
