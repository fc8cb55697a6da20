/*
 * Shows a SimpleExoPlayer's video in an aspect-ratio frame, with subtitles, a shutter and an
 * optional poster over the surface, a PlayerControlView, and an overlay bar of audio, subtitle and
 * close buttons. The constructor reads the XML attributes, inflates the layout and adds a
 * SurfaceView or TextureView under the other children of the content frame. setPlayer moves that
 * surface and one shared ComponentListener from the old player to the new one, and resets the
 * shutter and poster. ComponentListener then adapts the frame to the video size, removes the
 * covers on the first frame, forwards cues, and mirrors the controller's visibility onto the
 * overlay, the system bars and the event listener.
 */
package com.google.android.exoplayer2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.video.VideoSize;

import de.evlator.player_library.R;
import de.evlator.player_library.ui.util.SystemUiHiderBase;
import de.evlator.player_library.ui.util.SystemUiHiderHoneycomb;
import de.evlator.player_library.widget.IMediaPlayerEventListener;

import java.util.List;

/**
 * The library's player view: the video surface inside an AspectRatioFrameLayout with subtitles, a
 * poster curtain that covers it until the first frame, ExoPlayer's PlayerControlView as the
 * controller, and a bar with the audio, subtitle and close controls that shows with the controller.
 */
public class PitExoPlayerView extends FrameLayout {
    /**
     * Values of the surface_type attribute; a value other than 0 or 2 also gets a SurfaceView (see
     * the ternary below).
     */
    private static final int SURFACE_TYPE_NONE = 0, SURFACE_TYPE_SURFACE_VIEW = 1, SURFACE_TYPE_TEXTURE_VIEW = 2;

    private final AspectRatioFrameLayout aContentFrame;
    private final View aShutter;
    private final View aSurfaceView;
    private final SubtitleView aSubtitleView;
    private final ImageView aCurtain;
    private final PlayerControlView aController;
    private final View aOverlay;
    private final View aAudioControl;
    private final View aSubTitleControl;
    private final View aClosePlayer;
    /**
     * One object serves as player listener, controller visibility listener and close-button click
     * listener; setPlayer registers it on each new player and removes it from the old one.
     */
    private final ComponentListener aComponentListener = new ComponentListener();
    private final boolean aHideOnTouch;
    private final boolean aAutoShow;
    /**
     * Null until setPlayer; while null, touches and showController leave the controller hidden.
     */
    private SimpleExoPlayer aPlayer;
    private boolean aUseController;
    private boolean aUseExtendedPlayerControls;
    /**
     * Kept so that a player attached later gets the same volume in setPlayer.
     */
    private boolean aMute;
    /**
     * Set by onRenderedFirstFrame and cleared by setPlayer; setCurtainFromPath checks it so that a
     * poster set after the first frame stays hidden.
     */
    private boolean aFirstFrameRendered;
    /**
     * Null unless setControlSystemUi(true) was called with an Activity context; onVisibilityChange
     * skips the system bars while it is null.
     */
    private SystemUiHiderBase aSystemUiHider;
    private IMediaPlayerEventListener aMediaPlayerEventListener;

    public PitExoPlayerView(Context context) {
        this(context, null);
    }

    public PitExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PitExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int lPlayerLayoutId = R.layout.pit_exo_player_view;
        int lSurfaceType = SURFACE_TYPE_SURFACE_VIEW;
        int lResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
        int lShowTimeoutMs = PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS;
        boolean lUseController = true, lHideOnTouch = true, lAutoShow = true;
        // A view created from code has no attributes, so the defaults above stay.
        if (attrs != null) {
            // The TypedArray is recycled in the finally block, so an exception while reading still
            // releases it.
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PitExoPlayerView, defStyleAttr, 0);
            try {
                lPlayerLayoutId = a.getResourceId(R.styleable.PitExoPlayerView_player_layout_id, lPlayerLayoutId);
                lSurfaceType = a.getInt(R.styleable.PitExoPlayerView_surface_type, lSurfaceType);
                lResizeMode = a.getInt(R.styleable.PitExoPlayerView_resize_mode, lResizeMode);
                lShowTimeoutMs = a.getInt(R.styleable.PitExoPlayerView_show_timeout, lShowTimeoutMs);
                lUseController = a.getBoolean(R.styleable.PitExoPlayerView_use_controller, lUseController);
                lHideOnTouch = a.getBoolean(R.styleable.PitExoPlayerView_hide_on_touch, lHideOnTouch);
                lAutoShow = a.getBoolean(R.styleable.PitExoPlayerView_auto_show, lAutoShow);
            } finally {
                a.recycle();
            }
        }
        // Inflating with this view as root adds the layout's children here; the findViewById calls
        // below need every one of these ids in the layout, including a custom player_layout_id.
        inflate(context, lPlayerLayoutId, this);

        aContentFrame = findViewById(R.id.pit_content_frame);
        aContentFrame.setResizeMode(lResizeMode);
        aShutter = findViewById(R.id.pit_shutter);
        aSubtitleView = findViewById(R.id.pit_subtitles);
        aCurtain = findViewById(R.id.pit_curtain);
        aOverlay = findViewById(R.id.pit_overlay);
        aAudioControl = findViewById(R.id.pit_audio_control);
        aSubTitleControl = findViewById(R.id.pit_subTitle_control);
        aClosePlayer = findViewById(R.id.pit_close_player);
        aClosePlayer.setOnClickListener(aComponentListener);

        if (lSurfaceType != SURFACE_TYPE_NONE) {
            // For example, surface_type 2 gives a TextureView, while 1 or 5 gives a SurfaceView.
            aSurfaceView = lSurfaceType == SURFACE_TYPE_TEXTURE_VIEW ? new TextureView(context) : new SurfaceView(context);
            aSurfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Index 0 makes the surface the first child, so it is drawn under the shutter,
            // subtitles and poster in the same frame.
            aContentFrame.addView(aSurfaceView, 0);
        } else {
            aSurfaceView = null;
        }

        aController = findViewById(R.id.pit_controller);
        aController.setShowTimeoutMs(lShowTimeoutMs);
        aController.addVisibilityListener(aComponentListener);
        aHideOnTouch = lHideOnTouch;
        aAutoShow = lAutoShow;
        aUseController = lUseController;
        // The controller starts hidden; setPlayer shows it only when use_controller and auto_show
        // are both true.
        aController.hide();
    }

    public void setPlayer(SimpleExoPlayer pPlayer) {
        // Passing the same player again returns early, so the listener is not registered a second
        // time.
        if (aPlayer == pPlayer) {
            return;
        }
        // The old player loses the listener and the surface first, so it no longer renders into or
        // calls back to this view.
        if (aPlayer != null) {
            aPlayer.removeListener(aComponentListener);
            if (aSurfaceView instanceof TextureView) {
                aPlayer.clearVideoTextureView((TextureView) aSurfaceView);
            } else if (aSurfaceView instanceof SurfaceView) {
                aPlayer.clearVideoSurfaceView((SurfaceView) aSurfaceView);
            }
        }
        aPlayer = pPlayer;
        aController.setPlayer(pPlayer);
        // Clears the previous player's subtitles.
        aSubtitleView.setCues(null);
        // The shutter and the poster cover the surface again until the new player renders.
        aFirstFrameRendered = false;
        aShutter.setVisibility(VISIBLE);
        // The poster only comes back if an image was set through setCurtainFromPath.
        aCurtain.setVisibility(aCurtain.getDrawable() != null ? VISIBLE : GONE);
        if (pPlayer != null) {
            if (aSurfaceView instanceof TextureView) {
                pPlayer.setVideoTextureView((TextureView) aSurfaceView);
            } else if (aSurfaceView instanceof SurfaceView) {
                pPlayer.setVideoSurfaceView((SurfaceView) aSurfaceView);
            }
            pPlayer.addListener(aComponentListener);
            // Full volume or silence; there is no level in between.
            pPlayer.setVolume(aMute ? 0f : 1f);
            if (aUseController && aAutoShow) {
                aController.show();
            }
        } else {
            // Without a player there is nothing to control.
            aController.hide();
        }
    }

    public void setMute(boolean pMute) {
        aMute = pMute;
        if (aPlayer != null) {
            // Without a player the value is only stored, and setPlayer applies it.
            aPlayer.setVolume(pMute ? 0f : 1f);
        }
    }

    public void setResizeMode(int pResizeMode) {
        aContentFrame.setResizeMode(pResizeMode);
    }

    public void setUseController(boolean pUseController) {
        aUseController = pUseController;
        // Turning the controller back on does not show it; the next touch or showController does.
        if (!pUseController) {
            aController.hide();
        }
    }

    /**
     * With this on, the system bars hide and show together with the controller.
     */
    public void setControlSystemUi(boolean pControlSystemUi) {
        // With a context that is not an Activity, or with false, the hider becomes null. A later
        // call with false therefore stops the controller from driving the system bars.
        aSystemUiHider = pControlSystemUi && getContext() instanceof Activity
                ? new SystemUiHiderHoneycomb((Activity) getContext(), this, 0) {} : null;
        if (aSystemUiHider != null) {
            aSystemUiHider.setup();
        }
    }

    /**
     * Extended controls are the audio and subtitle track buttons, shown with the controller when
     * the media offers a choice.
     */
    public void setUseExtendedPlayerControls(boolean pUse) {
        aUseExtendedPlayerControls = pUse;
        // Turning the controls on shows no button by itself; the next setAudioControlsAvailable or
        // setSubTitleControlsAvailable call decides.
        if (!pUse) {
            aAudioControl.setVisibility(GONE);
            aSubTitleControl.setVisibility(GONE);
        }
    }

    public void setMediaPlayerEventListener(IMediaPlayerEventListener pListener, boolean pAllowCloseMediaButton) {
        aMediaPlayerEventListener = pListener;
        // The close button is shown only when there is a listener to receive the click and closing
        // is allowed.
        aClosePlayer.setVisibility(pListener != null && pAllowCloseMediaButton ? VISIBLE : GONE);
    }

    /**
     * The button's tag holds the renderer index, which the click listener reads.
     */
    public void setAudioControlsAvailable(boolean pAvailable, OnClickListener pListener, int pRendererIndex) {
        setControlAvailable(aAudioControl, pAvailable, pListener, pRendererIndex);
    }

    public void setSubTitleControlsAvailable(boolean pAvailable, OnClickListener pListener, int pRendererIndex) {
        setControlAvailable(aSubTitleControl, pAvailable, pListener, pRendererIndex);
    }

    private void setControlAvailable(View pControl, boolean pAvailable, OnClickListener pListener, int pRendererIndex) {
        pControl.setOnClickListener(pListener);
        // The int is boxed into an Integer tag.
        pControl.setTag(pRendererIndex);
        // A control becomes visible only if extended controls were already enabled when this is
        // called.
        pControl.setVisibility(pAvailable && aUseExtendedPlayerControls ? VISIBLE : GONE);
    }

    /**
     * The poster shows over the surface until the first frame is rendered. A null or unreadable
     * path removes it.
     */
    public void setCurtainFromPath(String pFilePath) {
        // An empty path skips decoding; a file that BitmapFactory cannot decode also yields null,
        // which clears the image.
        final Bitmap lBitmap = TextUtils.isEmpty(pFilePath) ? null : BitmapFactory.decodeFile(pFilePath);
        aCurtain.setImageBitmap(lBitmap);
        // Once a frame has rendered, a new poster is stored but stays hidden until the next
        // setPlayer.
        aCurtain.setVisibility(lBitmap != null && !aFirstFrameRendered ? VISIBLE : GONE);
    }

    /**
     * An action in the host's own UI counts as user activity: a visible controller stays up for
     * another timeout.
     */
    public void pingExternalUiAction() {
        // A hidden controller stays hidden; only one that is already showing gets shown again.
        if (aUseController && aController.isVisible()) {
            aController.show();
        }
    }

    public void showController() {
        // Does nothing without a player or while the controller is disabled.
        if (aUseController && aPlayer != null) {
            aController.show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent pEvent) {
        // Returning false lets the touch go to the parent views.
        if (!aUseController || aPlayer == null) {
            return false;
        }
        // Every action is consumed, so the view keeps receiving the gesture, but only ACTION_UP
        // toggles the controller.
        if (pEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            // With hide_on_touch false, a tap on a visible controller shows it again instead of
            // hiding it.
            if (aController.isVisible() && aHideOnTouch) {
                aController.hide();
            } else {
                aController.show();
            }
        }
        return true;
    }

    private final class ComponentListener implements Player.Listener, PlayerControlView.VisibilityListener, OnClickListener {

        @Override
        public void onVideoSizeChanged(VideoSize pVideoSize) {
            // Display aspect is width times pixel aspect over height. For example, 1920x1080 at
            // ratio 1 gives about 1.78, and 720x576 at ratio 16/11 gives about 1.82; a zero
            // dimension passes 0.
            aContentFrame.setAspectRatio(pVideoSize.height == 0 || pVideoSize.width == 0 ? 0f
                    : pVideoSize.width * pVideoSize.pixelWidthHeightRatio / pVideoSize.height);
        }

        @Override
        public void onRenderedFirstFrame() {
            // Both covers stay hidden until setPlayer attaches a player again.
            aFirstFrameRendered = true;
            aShutter.setVisibility(GONE);
            aCurtain.setVisibility(GONE);
        }

        @Override
        public void onCues(List<Cue> pCues) {
            // Passes the player's cues to the SubtitleView for rendering.
            aSubtitleView.onCues(pCues);
        }

        @Override
        public void onVisibilityChange(int pVisibility) {
            // The overlay bar takes the controller's exact visibility value.
            aOverlay.setVisibility(pVisibility);
            if (aSystemUiHider != null) {
                // Any value other than VISIBLE hides the system bars.
                if (pVisibility == VISIBLE) {
                    aSystemUiHider.show();
                } else {
                    aSystemUiHider.hide();
                }
            }
            if (aMediaPlayerEventListener != null) {
                aMediaPlayerEventListener.onControllerVisibilityChanged(pVisibility);
            }
        }

        @Override
        public void onClick(View pView) {
            // Without a listener the click does nothing; setMediaPlayerEventListener also hides
            // the button in that case.
            if (aMediaPlayerEventListener != null) {
                aMediaPlayerEventListener.onButtonMediaCloseClicked();
            }
        }
    }
}
