/*
 * Wraps a SimpleExoPlayer inside an inflated layout and drives its lifecycle from the visibility
 * changes that a SpyFrameLayout root view reports. initialize must run first; setupWithUri then
 * turns a URI into media data on a PlayerHandler and hooks it, and setStreamData supplies the
 * StreamData that preparePlayer turns into a media source. Visibility states map to handleStart,
 * handleResume, handlePause and handleStop, which record their progress as bits in aFlags; for
 * encrypted streams, playback waits for an asynchronous license answer from MediaHandler. Player
 * callbacks update the progress view, the retry button, the audio and subtitle controls and the
 * saved resume position, and forward start, resume, stop, finish and error events to an optional
 * IMediaPlayerEventListener.
 */
package de.evlator.player_library.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactoryImpl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.SubtitleDecoderFactoryImpl;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PitExoPlayerView;
import com.google.android.exoplayer2.ui.PitTrackSelectionAssist;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import de.evlator.player_library.R;
import de.evlator.player_library.util.AnalyticsEventLogger;
import de.evlator.player_library.util.ErrorCode;
import de.evlator.player_library.util.Log;
import de.evlator.player_library.util.Options;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * The same instance is registered as click listener, player listener, license callback and
 * visibility listener, so all four kinds of events change one shared set of fields.
 */
public class PlayerWidget implements View.OnClickListener, Player.EventListener, MediaHandler.GetLicenseListener, SpyFrameLayout.IVisibilityStateListener {
    /**
     * Marks ints that hold one of the TYPE_* values; with source retention it has no runtime
     * effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackType {

    }

    /**
     * onClick picks TYPE_AUDIO or TYPE_TEXT from the clicked view and passes it to the track
     * selection dialog; TYPE_NONE means no dialog is shown.
     */
    public static final int TYPE_NONE = 0x00, TYPE_TEXT = 0x01, TYPE_AUDIO = 0x02, TYPE_VIDEO = 0x03;

    /**
     * Bit values that callers may combine, e.g. SETUP_FORCE_HTTPS | SETUP_LOOP gives 0x0006, which
     * forces https and turns on looping.
     */
    public static final int SETUP_FORCE_HTTP = 0x0001, SETUP_FORCE_HTTPS = 0x0002, SETUP_LOOP = 0x0004;

    @Retention(RetentionPolicy.SOURCE)
    public @interface SetupFlags {

    }

    private static final String TAG = "PlayerWidget";
    /**
     * Static, so every PlayerWidget in the process shares one bandwidth meter.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * These are bit flags in aFlags. handleResetPlayer keeps only FLAG_INITIALIZED and
     * FLAG_LOOP_ENABLED, and destroyAndClear drops them all.
     */
    private static final int FLAG_INITIALIZED = 0x0001,
            FLAG_PLAYER_WIDGET_STARTED = 0x0002,
            FLAG_PLAYER_WIDGET_START_HANDLED = 0x0004,
            FLAG_PLAYER_WIDGET_RESUMED = 0x0008,
            FLAG_PLAYER_WIDGET_RESUME_HANDLED = 0x0010,
            FLAG_PLAYER_WIDGET_STATE_ERROR = 0x0020,
            FLAG_PLAYER_WIDGET_LICENSE_OK = 0x0040,
            FLAG_LOOP_ENABLED = 0x0080;

    private int aTrackSelectionDialogRes;
    private StreamData aStreamData;
    private ViewGroup aRootLayout;
    private PlayerHandler aPlayerHandler;
    /**
     * Last state handled by onVisibilityStateChanged; a repeated report of the same state is
     * ignored.
     */
    private int aVisibilityState = SpyFrameLayout.VIS_STATE_UNSET;
    private Context aContext;
    private DataSource.Factory aMediaDataSourceFactory;
    private int aFlags;
    private DefaultTrackSelector aTrackSelector;
    private SimpleExoPlayer aPlayer;
    /**
     * True after a new player is built, after release and after a playback error; preparePlayer
     * calls prepare only while it is set, then clears it.
     */
    private boolean aPlayerNeedsPrepare;
    /**
     * Filled from the StreamData in preparePlayer and copied back into it by updateResumePosition;
     * clearResumePosition resets both to the unset markers.
     */
    private int aResumeWindow;
    private long aResumePosition;
    /**
     * Set by onPlayerError and cleared at the end of preparePlayer; it shows the retry button. It
     * is separate from the FLAG_PLAYER_WIDGET_STATE_ERROR bit, which handler, license and URL
     * encoding failures set.
     */
    private boolean aInErrorState;
    private Handler aMainHandler;
    private AnalyticsEventLogger aAnalyticsEventLogger;
    /**
     * Compared by reference in onTracksChanged, so the support checks run once for each new track
     * group array.
     */
    private TrackGroupArray aLastSeenTrackGroupArray;
    private boolean aUseRetryButton;
    private Button aRetryButton;
    /**
     * Passed to setPlayWhenReady after prepare. releasePlayer copies the player's current value
     * here, so a widget paused before a stop stays paused when it is rebuilt; handleResetPlayer
     * sets it back to true.
     */
    private boolean aShouldAutoPlay;
    private View aViewPlayerStateProgress;
    private IMediaPlayerEventListener aMediaPlayerEventListener;
    /**
     * Starts at -1, so before the first state callback updateResumePosition treats the stream as
     * not ended.
     */
    private int aCurrentPlaybackState = -1;
    /**
     * URL actually handed to the media source: the stream URL itself, or for encrypted streams the
     * result of PlayerMaster.encodeUrl.
     */
    private String aEncodedUrl;
    /**
     * Kept here as well as on the view, so values set before initialize are applied when the view
     * is found.
     */
    private boolean aMute;
    private PitExoPlayerView aExoPlayerView;
    private boolean aEnableMediaCloseButton;

    /**
     * Package-private; a widget is unusable until initialize has run.
     */
    PlayerWidget() {
    }

    void initialize(final WidgetSettings settings) {
        // A second call is a no-op, so settings cannot be changed by initializing again.
        if ((FLAG_INITIALIZED & aFlags) == FLAG_INITIALIZED) {
            return;
        }
        aTrackSelectionDialogRes = settings.trackSelectionDialogRes;
        aContext = settings.activity;
        // A layout resource of 0 selects the default layout. Because the container is passed as
        // root, the inflated views are attached to it, and LayoutInflater then returns the
        // container rather than the inflated view.
        aRootLayout = (ViewGroup) LayoutInflater.from(aContext).inflate(settings.playerLayoutRes == 0 ? R.layout.pit_player_layout : settings.playerLayoutRes,
                settings.container);

        aPlayerHandler = new PlayerHandler(this);

        aShouldAutoPlay = true;
        clearResumePosition();
        // This factory, with the shared bandwidth meter, loads media data and subtitles;
        // getMediaSource builds a separate factory without the meter for DASH and SmoothStreaming
        // manifests.
        aMediaDataSourceFactory = buildDataSourceFactory(true);
        // Created on the calling thread's looper; media source events for the analytics logger are
        // delivered through it.
        aMainHandler = new Handler();

        aRetryButton = aRootLayout.findViewById(R.id.pit_button_retry);
        if (aRetryButton != null) {
            aRetryButton.setOnClickListener(this);
        }
        aUseRetryButton = true;

        aExoPlayerView = aRootLayout.findViewById(R.id.pit_player_view);
        // Reapplies mute and listener values that may have been stored by setMute or
        // setMediaPlayerEventListener before initialize.
        aExoPlayerView.setMute(aMute);
        aExoPlayerView.setUseController(settings.useController);
        aExoPlayerView.setControlSystemUi(settings.controlSystemUi);
        aExoPlayerView.setUseExtendedPlayerControls(settings.useExtendedPlayerControls);
        aExoPlayerView.setResizeMode(settings.videoResizeMode);
        aExoPlayerView.requestFocus();
        aExoPlayerView.setMediaPlayerEventListener(aMediaPlayerEventListener, aEnableMediaCloseButton);

        final View vRoot = aRootLayout.findViewById(R.id.pit_root_layout);
        vRoot.setOnClickListener(this);
        // Playback only starts from visibility callbacks, so a root view that cannot report them
        // makes the widget unusable, and initialization fails at once.
        if (vRoot instanceof SpyFrameLayout) {
            ((SpyFrameLayout) vRoot).setVisibilityStateListener(this);
        } else {
            MessageHandler.resolveErrorCode(aContext, TAG, ErrorCode.ERROR_CODE_I_0002, null);
            throw new IllegalStateException("Missing parent layout to watch over visibility changes");
        }
        aViewPlayerStateProgress = vRoot.findViewById(R.id.pit_player_state_progress);

        // Set last, so if the root view check throws, the widget stays uninitialized and
        // setupWithUri will reject calls.
        aFlags |= FLAG_INITIALIZED;
    }

    public void setupWithUri(final Uri pUrl) {
        // No flags means neither scheme is forced and looping is turned off.
        setupWithUri(pUrl, 0);
    }

    public void setupWithUri(final Uri pUrl, final @SetupFlags int pFlags) {
        // Without initialize, aPlayerHandler and the views are null, so the call is rejected.
        if ((FLAG_INITIALIZED & aFlags) != FLAG_INITIALIZED) {
            MessageHandler.resolveErrorCode(aContext, TAG, ErrorCode.ERROR_CODE_I_0001, null);
            throw new IllegalStateException("PlayerWidget must be initialized first");
        }

        if (aRetryButton != null) {
            aRetryButton.setVisibility(View.GONE);
        }

        // A null or empty URI reports E_0001, hides the progress view and returns before the
        // handler is hooked.
        if (pUrl == null || TextUtils.isEmpty(pUrl.toString())) {
            onErrorOccurred(ErrorCode.ERROR_CODE_E_0001, null);
            showProgress(false);
            return;
        }

        // A missing storage permission is only reported; setup goes on.
        if (Util.isLocalFileUri(pUrl) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final boolean lPermissionAvailable = aContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!lPermissionAvailable) {
                MessageHandler.resolveErrorCode(aContext, TAG, ErrorCode.ERROR_CODE_I_0003, null);
            }
        }

        // The loop bit is rewritten on every setup and takes effect when preparePlayer next builds
        // a player.
        if ((pFlags & PlayerWidget.SETUP_LOOP) != 0) {
            aFlags |= FLAG_LOOP_ENABLED;
        } else {
            aFlags &= ~FLAG_LOOP_ENABLED;
        }

        final String lScheme = pUrl.getScheme();
        final String lSchemeMedia = aContext.getString(R.string.pit_media_scheme);
        if (TextUtils.equals(lSchemeMedia, lScheme)
                || !(TextUtils.equals(lSchemeMedia + ".local", lScheme) && hasDefaultSupportedForMediaFileExtension(pUrl))) {
            if (TextUtils.equals(lSchemeMedia, lScheme)
                    || TextUtils.equals(lSchemeMedia + ".hlsOnly", lScheme)
                    || TextUtils.equals(lSchemeMedia + ".direct", lScheme)
                    || !hasDefaultSupportedForMediaFileExtension(pUrl)) {

                final boolean lIsForceFlagSet = (pFlags & (PlayerWidget.SETUP_FORCE_HTTP | PlayerWidget.SETUP_FORCE_HTTPS)) != 0;
                // false when neither a force flag nor the manifest meta data decides the scheme
                boolean lIsMetaFlagSet = true;
                final boolean lPreferStrictHttps;
                // If both force flags are set, the https check wins.
                if (lIsForceFlagSet) {
                    lPreferStrictHttps = (pFlags & PlayerWidget.SETUP_FORCE_HTTPS) != 0;
                } else {
                    boolean lTempPrefer;
                    try {
                        // Reads the boolean pit_player_use_https from the application meta-data; a
                        // missing key or any exception falls back to https further down, because
                        // lIsMetaFlagSet becomes false.
                        Bundle lMetaData = aContext.getPackageManager().getApplicationInfo(aContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
                        if (lMetaData != null && lMetaData.containsKey("pit_player_use_https")) {
                            lTempPrefer = lMetaData.getBoolean("pit_player_use_https");
                        } else {
                            lTempPrefer = false;
                            lIsMetaFlagSet = false;
                        }
                    } catch (Throwable tException) {
                        lTempPrefer = false;
                        lIsMetaFlagSet = false;
                    }
                    lPreferStrictHttps = lTempPrefer;
                }

                final String lHost = pUrl.getAuthority();

                final boolean lIsHlsOnly = lScheme.endsWith(".hlsOnly");
                final boolean lIsDirect = lScheme.endsWith(".direct");
                if (lIsHlsOnly || lIsDirect) {
                    // http is used only when a force flag or the meta-data asked for it:
                    // SETUP_FORCE_HTTP gives http, SETUP_FORCE_HTTPS gives https, no flag and no
                    // meta key gives https, and a meta value of false gives http.
                    final String lUsedScheme = (lIsMetaFlagSet && !lPreferStrictHttps) ? "http" : "https";
                    if (aPlayerHandler.setMediaData(pUrl.buildUpon().scheme(lUsedScheme).toString(), lIsHlsOnly, lIsDirect)) {
                        handleResetPlayer();
                    }
                } else {
                    final List<String> lPathSegments = pUrl.getPathSegments();
                    // A plain S URI needs at least one path segment, because the first one is
                    // taken as the media hash.
                    if (lPathSegments == null || lPathSegments.size() <= 0) {
                        onErrorOccurred(ErrorCode.ERROR_CODE_E_0002, null);
                        showProgress(false);
                        return;
                    }

                    final String lMovieHash = lPathSegments.get(0);
                    // The player is reset only when the handler reports true for the new value.
                    if (aPlayerHandler.setVideoHash(lMovieHash)) {
                        handleResetPlayer();
                    }
                }

                if (lHost != null) {
                    // Runs after the media data is set and only for the S, hlsOnly and direct
                    // schemes, so other URIs leave the MediaHandler base URL unchanged.
                    MediaHandler.buildBaseUrl(lHost);
                }
            } else {
                // The URI is kept as given and marked direct.
                if (aPlayerHandler.setMediaData(pUrl.toString(), false, true)) {
                    handleResetPlayer();
                }
            }
        } else {
            if (aPlayerHandler.setMediaData(pUrl.buildUpon().scheme("file").toString(), false, true)) {
                handleResetPlayer();
            }
        }

        // Reached on every path that did not return early, after any player reset.
        aPlayerHandler.hook(aContext);
    }

    private void handleResetPlayer() {
        // Only FLAG_INITIALIZED and the loop bit set by setupWithUri are kept. The started, resumed,
        // license and error bits are all cleared, so the next start runs the license check again.
        aFlags &= FLAG_INITIALIZED | FLAG_LOOP_ENABLED;
        // releasePlayer saves the current position into the StreamData before clearResumePosition
        // wipes it and its stored copy, so new media starts from the beginning.
        releasePlayer();
        // Overrides the play-when-ready value that releasePlayer just copied from the old player.
        aShouldAutoPlay = true;
        clearResumePosition();
    }

    private void handlePause() {
        // The player is kept, so a later resume continues from the same position without preparing
        // again.
        aFlags &= ~(FLAG_PLAYER_WIDGET_RESUMED | FLAG_PLAYER_WIDGET_RESUME_HANDLED);
        if (aPlayer != null) {
            aPlayer.setPlayWhenReady(false);
            trackAction("Stop");
        }
    }

    private void handleStop() {
        // Clearing the started bits means the next handleStart evaluates the stream again,
        // including a new license check for encrypted streams.
        aFlags &= ~(FLAG_PLAYER_WIDGET_STARTED | FLAG_PLAYER_WIDGET_START_HANDLED);
        releasePlayer();
    }

    public void destroyAndClear() {
        // Drops every bit, FLAG_INITIALIZED included, so initialize would run its setup again.
        aFlags = 0;
        releasePlayer();
    }

    /*package*/ boolean handleStart() {
        // Returns true while a license check is still pending, but handleResume then does nothing
        // because FLAG_PLAYER_WIDGET_START_HANDLED is not yet set.
        if ((aFlags & FLAG_PLAYER_WIDGET_STARTED) == FLAG_PLAYER_WIDGET_STARTED) {
            return true;
        }

        aFlags |= FLAG_PLAYER_WIDGET_STARTED;
        if (aStreamData != null) {
            // A stream already in the error bit state skips the license check and counts as
            // handled.
            if (!aStreamData.isEncrypted || isInErrorState()) {
                aFlags |= FLAG_PLAYER_WIDGET_START_HANDLED;
                return true;
            } else {
                // The answer comes later through onGetLicenseSuccess or onGetLicenseFailure, which
                // set FLAG_PLAYER_WIDGET_START_HANDLED themselves.
                MediaHandler.checkLicense(aStreamData.contentId, aStreamData.movieHash, this);
                return false;
            }
        }

        // Without stream data the started bit stays set; setStreamData clears it through
        // handleStop when data arrives, so the next start sees the new stream.
        return false;
    }

    /*package*/ void handleResume() {
        // The resumed bit is recorded even when start is not yet handled, so a later license
        // success that calls this method again can continue.
        aFlags |= FLAG_PLAYER_WIDGET_RESUMED;

        if (((FLAG_PLAYER_WIDGET_START_HANDLED & aFlags) == FLAG_PLAYER_WIDGET_START_HANDLED) && aStreamData != null) {
            showProgress(true);
            prepareOrStartPlayerIfNeeded();
            aFlags |= FLAG_PLAYER_WIDGET_RESUME_HANDLED;
        }
    }

    private void handlePlayerStart() {
        // The resume step runs only when start finished synchronously; for encrypted streams,
        // onGetLicenseSuccess performs it.
        if (handleStart()) {
            handleResume();
        }
    }

    private void prepareOrStartPlayerIfNeeded() {
        // Unencrypted streams and missing stream data pass; encrypted streams need the license
        // bit, so after a license failure nothing is played.
        if (!(aStreamData != null && aStreamData.isEncrypted) || isLicenseOK()) {
            if (aPlayer == null) {
                preparePlayer();
            } else {
                // An existing player is only told to play; its position and prepared state are
                // kept.
                aPlayer.setPlayWhenReady(true);
                trackAction("Start");
            }
        }
    }

    private void preparePlayer() {
        final String lStreamUrl = aStreamData != null ? aStreamData.streamUrl : null;

        // Also covers null stream data, so aStreamData is non-null for the rest of the method.
        if (TextUtils.isEmpty(lStreamUrl)) {
            return;
        }

        if (aPlayer == null) {
            if (aStreamData.isEncrypted) {
                aEncodedUrl = PlayerMaster.encodeUrl(aContext, lStreamUrl);
                if (aEncodedUrl == null) {
                    aFlags |= FLAG_PLAYER_WIDGET_STATE_ERROR;
                    // The code -1 is not resolved by onErrorOccurred because it is not positive;
                    // only the listener is told.
                    onErrorOccurred(-1, null);
                }
            } else {
                aEncodedUrl = lStreamUrl;
            }

            if (TextUtils.isEmpty(aEncodedUrl)) {
                return;
            }
            Log.v(TAG, "playerUrl: " + lStreamUrl);
            // A fresh selector, with the last-seen track groups reset, makes onTracksChanged
            // repeat its support checks for this player.
            aTrackSelector = new DefaultTrackSelector();
            aLastSeenTrackGroupArray = null;

            // Extension renderers are turned off, so only the factory's built-in renderers are
            // used.
            aPlayer = new SimpleExoPlayer.Builder(aContext, new RenderersFactoryImpl(aContext, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)).setTrackSelector(aTrackSelector).build();
            aPlayer.addListener(this);

            aAnalyticsEventLogger = new AnalyticsEventLogger(aTrackSelector);
            aPlayer.addListener(aAnalyticsEventLogger);
            aPlayer.addMetadataOutput(aAnalyticsEventLogger);
            aPlayer.addAnalyticsListener(aAnalyticsEventLogger);

            // Only REPEAT_MODE_ALL is set here; a new player otherwise keeps the library default.
            if ((FLAG_LOOP_ENABLED & aFlags) != 0) {
                aPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
            }

            aExoPlayerView.setPlayer(aPlayer);
            aPlayerNeedsPrepare = true;
        }

        // Example: resumePosition 30000 with resumeWindow unset seeks to 30000 in the current
        // window, sets haveResumePosition, prepares without resetting the position and reports
        // "Resume".
        aResumePosition = aStreamData != null && aStreamData.resumePosition != C.TIME_UNSET ? aStreamData.resumePosition : 0L;
        aResumeWindow = aStreamData != null ? aStreamData.resumeWindow : C.INDEX_UNSET;
        boolean haveResumePosition = aResumeWindow != C.INDEX_UNSET;
        // A known window always seeks, even to position 0 when the stored position was unset.
        if (haveResumePosition) {
            aPlayer.seekTo(aResumeWindow, aResumePosition);
        } else if (aResumePosition > 0) {
            aPlayer.seekTo(aResumePosition);
            haveResumePosition = true;
        }
        if (aPlayerNeedsPrepare) {
            final MediaSource lMediaSource = getMediaSource();
            if (aStreamData.subtitles != null && aStreamData.subtitles.length > 0) {
                final List<MediaSource> lMediaSources = new ArrayList<>();
                lMediaSources.add(lMediaSource);
                for (SubTitleInfo si : aStreamData.subtitles) {
                    final Uri lUri = Uri.parse(si.aFilePath);
                    // Each subtitle file is treated as SRT, using its language as both the format
                    // id and the language.
                    final Format lTextFormat = Format.createTextSampleFormat(si.aLanguage, SubtitleDecoderFactoryImpl.TEXT_SRT, Format.NO_VALUE, si.aLanguage);
                    final SingleSampleMediaSource lSubTitleMediaSource = new SingleSampleMediaSource.Factory(aMediaDataSourceFactory).createMediaSource(lUri, lTextFormat, C.TIME_UNSET);
                    lMediaSources.add(lSubTitleMediaSource);
                }
                // The main source comes first, followed by one single-sample source per subtitle,
                // all played in parallel.
                final MergingMediaSource lMergingMediaSource = new MergingMediaSource(lMediaSources.toArray(new MediaSource[lMediaSources.size()]));
                // The position is reset only when no resume point was applied; resetState is
                // false, so the player state is otherwise kept.
                aPlayer.prepare(lMergingMediaSource, !haveResumePosition, false);
            } else {
                aPlayer.prepare(lMediaSource, !haveResumePosition, false);
            }
            aPlayerNeedsPrepare = false;
        }
        aPlayer.setPlayWhenReady(aShouldAutoPlay);
        trackAction(haveResumePosition ? "Resume" : "Start");
        // Clears the playback error state after a new prepare or a retry, which hides the retry
        // button in the next line.
        aInErrorState = false;
        updateButtonVisibilities();
    }

    /*package*/ void setStreamData(final StreamData pStreamData) {
        // Equal data keeps the current player and position; different data stops and releases the
        // player before the replacement is stored.
        if (!StreamData.equals(aStreamData, pStreamData)) {
            handleStop();
            aStreamData = pStreamData;
        }
    }

    /*package*/ void setCurtainFromPath(final String pFilePath) {
        if (aExoPlayerView != null) {
            aExoPlayerView.setCurtainFromPath(pFilePath);
        }
    }

    @Override
    public void onClick(final View pView) {
        // The retry button re-runs preparePlayer, which prepares again because onPlayerError set
        // aPlayerNeedsPrepare.
        if (pView == aRetryButton && aRetryButton != null && aUseRetryButton) {
            preparePlayer();
            return;
        }

        // The dialog needs an Activity, so other contexts ignore clicks on the track controls.
        if (pView == null || !(aContext instanceof Activity)) {
            return;
        }

        // Without a player or track info there is nothing to choose from, so the click is ignored.
        final MappingTrackSelector.MappedTrackInfo lMappedTrackInfo = aTrackSelector == null ? null : aTrackSelector.getCurrentMappedTrackInfo();
        if (lMappedTrackInfo != null) {
            final @TrackType int lTrackType = pView.getId() == R.id.pit_audio_control ? TYPE_AUDIO :
                    (pView.getId() == R.id.pit_subTitle_control ? TYPE_TEXT : TYPE_NONE);
            if (lTrackType != TYPE_NONE) {
                // The view's tag is read as an Integer and passed to the dialog along with
                // hashCode(), the key this widget also uses with PitTrackSelectionAssist and
                // Options.
                PitTrackSelectionAssist.getDialog((Activity) aContext, hashCode(), null,
                        aTrackSelector, (Integer) pView.getTag(), lTrackType, aTrackSelectionDialogRes).first.show();
            }
        }
    }

    private boolean hasDefaultSupportedForMediaFileExtension(final Uri pUri) {
        if (pUri != null) {
            // Any result among these four content types counts as supported; a null URI does not.
            final int lType = Util.inferContentType(pUri);
            return (lType == C.TYPE_OTHER || lType == C.TYPE_SS || lType == C.TYPE_HLS || lType == C.TYPE_DASH);
        }
        return false;
    }

    private MediaSource getMediaSource() {
        if (!TextUtils.isEmpty(aEncodedUrl)) {
            final Uri lUri = Uri.parse(aEncodedUrl);
            final int lType = Util.inferContentType(lUri);
            final MediaSource lSource;

            switch (lType) {
                // The bandwidth-metered factory loads chunks, while a separate factory without the
                // meter loads the manifest.
                case C.TYPE_DASH: {
                    // This is the MediaSource representing the media to be played.
                    lSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(aMediaDataSourceFactory), buildDataSourceFactory(false)).createMediaSource(lUri);
                    if (aMainHandler != null && aAnalyticsEventLogger != null) {
                        lSource.addEventListener(aMainHandler, aAnalyticsEventLogger);
                    }
                    break;
                }
                case C.TYPE_SS: {
                    // Same data-source split between chunks and manifest as the DASH case.
                    lSource = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(aMediaDataSourceFactory), buildDataSourceFactory(false)).createMediaSource(lUri);
                    if (aMainHandler != null && aAnalyticsEventLogger != null) {
                        lSource.addEventListener(aMainHandler, aAnalyticsEventLogger);
                    }
                    break;
                }
                case C.TYPE_HLS: {
                    final HlsMediaSource.Factory lFactory = new HlsMediaSource.Factory(aMediaDataSourceFactory);
                    lFactory.setExtractorFactory(HlsExtractorFactory.DEFAULT);
                    // The policy raises the minimum number of retries for failed loads to 5.
                    lFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(5));
                    lSource = lFactory.createMediaSource(lUri);
                    if (aMainHandler != null && aAnalyticsEventLogger != null) {
                        lSource.addEventListener(aMainHandler, aAnalyticsEventLogger);
                    }
                    break;
                }
                case C.TYPE_OTHER: {
                    // Plain URLs use the progressive source; encrypted or forceHls streams fall
                    // through to the default case and are loaded as HLS.
                    if (aStreamData == null || !(aStreamData.isEncrypted || aStreamData.forceHls)) {
                        // ProgressiveMediaSource.Factory: for other formats like mp4, flac
                        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(aMediaDataSourceFactory);
                        factory.setExtractorsFactory(new DefaultExtractorsFactory());
                        lSource = factory.createMediaSource(lUri);
                        if (aMainHandler != null && aAnalyticsEventLogger != null) {
                            lSource.addEventListener(aMainHandler, aAnalyticsEventLogger);
                        }
                        break;
                    }
                    // encrypted or forceHls streams go on to the default branch
                }
                default: {
                    // Encrypted or forceHls streams without a DASH, SmoothStreaming or HLS
                    // extension are forced to HLS whatever the URL looks like.
                    if (aStreamData != null && (aStreamData.isEncrypted || aStreamData.forceHls)) {
                        // enforce usage of HLS media source
                        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(aMediaDataSourceFactory);
                        factory.setExtractorFactory(HlsExtractorFactory.DEFAULT);
                        lSource = factory.createMediaSource(Uri.parse(aEncodedUrl));
                    } else {
                        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(aMediaDataSourceFactory);
                        factory.setExtractorsFactory(new DefaultExtractorsFactory());
                        lSource = factory.createMediaSource(Uri.parse(aEncodedUrl));
                    }
                    if (aMainHandler != null && aAnalyticsEventLogger != null) {
                        lSource.addEventListener(aMainHandler, aAnalyticsEventLogger);
                    }
                    break;
                }
            }

            return lSource;
        } else {
            // An empty encoded URL reports E_0003 and yields null.
            onErrorOccurred(ErrorCode.ERROR_CODE_E_0003, null);
        }
        return null;
    }

    private void releasePlayer() {
        if (aPlayer != null) {
            // Play-when-ready and the position must be read before release, while the player still
            // exists.
            aShouldAutoPlay = aPlayer.getPlayWhenReady();
            updateResumePosition();
            aPlayer.release();
            aPlayer = null;
            aTrackSelector = null;
            aAnalyticsEventLogger = null;
            aPlayerNeedsPrepare = true;
            // Resets the per-widget entry keyed by hashCode(), the same key passed to
            // PitTrackSelectionAssist.
            Options.setUserTrackSelection(hashCode(), false);
            trackAction("Stop");
        }
        // Cleared whether or not a player existed, so a stop or reset lifts a previous handler or
        // license error bit.
        aFlags &= ~FLAG_PLAYER_WIDGET_STATE_ERROR;
        if (aPlayerHandler != null) {
            // Called even when no player was built.
            aPlayerHandler.unhook();
        }
    }

    private void updateResumePosition() {
        // Callers must ensure aPlayer is non-null.
        aResumeWindow = aPlayer.getCurrentWindowIndex();
        // A negative content position is stored as 0.
        aResumePosition = Math.max(0, aPlayer.getContentPosition());
        if (aStreamData != null) {
            aStreamData.resumeWindow = aResumeWindow;
            aStreamData.resumePosition = aResumePosition;
            // After STATE_ENDED the stream is not saved, so a finished stream does not reopen at
            // its end.
            if (aCurrentPlaybackState != Player.STATE_ENDED) {
                PlayerMaster.saveStreamInfo(aContext, aStreamData);
            }
        }
    }

    private void clearResumePosition() {
        aResumeWindow = C.INDEX_UNSET;
        aResumePosition = C.TIME_UNSET;
        if (aStreamData != null) {
            aStreamData.resumeWindow = C.INDEX_UNSET;
            aStreamData.resumePosition = C.TIME_UNSET;
            // Also removes the stored copy of the stream info.
            PlayerMaster.clearStreamInfo(aContext, aStreamData);
        }
    }

    /**
     * Returns a new DataSource factory.
     *
     * @param pUseBandwidthMeter Whether to set {@link #BANDWIDTH_METER} as a listener to the new DataSource factory.
     * @return A new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory(final boolean pUseBandwidthMeter) {
        // Passing null leaves the new factory without a bandwidth listener.
        return PlayerMaster.buildDataSourceFactory(aContext, pUseBandwidthMeter ? BANDWIDTH_METER : null);
    }

    private void showProgress(final boolean pOnOff) {
        if (aViewPlayerStateProgress != null) {
            aViewPlayerStateProgress.setVisibility(pOnOff ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The spinner shows only while buffering and the error bit is clear; every other state
        // hides it.
        if (!isInErrorState() && playbackState == Player.STATE_BUFFERING) {
            showProgress(true);
        } else {
            showProgress(false);
        }

        if (playbackState == Player.STATE_ENDED) {
            if (aStreamData != null) {
                // A finished stream's stored position is removed before the listener hears of the
                // end.
                PlayerMaster.clearStreamInfo(aContext, aStreamData);
            }

            if (aMediaPlayerEventListener != null) {
                aMediaPlayerEventListener.onPlayerFinished();
            }
        }
        updateButtonVisibilities();

        // Stored after the handling above, so updateResumePosition sees STATE_ENDED only after
        // this callback.
        aCurrentPlaybackState = playbackState;
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        if (aInErrorState) {
            // Keep the resume position current while in the error state, so that a retry
            // resumes playback from there.
            updateResumePosition();
        }
    }

    /*package*/ void onPlayerHandlerError(final int pErrorCode, final String pDescription) {
        // Setting the bit first means handleStart treats the stream as handled without a license
        // check, and the spinner stays hidden.
        aFlags |= FLAG_PLAYER_WIDGET_STATE_ERROR;
        onErrorOccurred(pErrorCode, pDescription);
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        String errorString = null;
        // A message is built only for decoder initialization failures; every other error is
        // reported with a null description.
        if (e.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = e.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = aContext.getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString =
                                aContext.getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                    } else {
                        errorString = aContext.getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = aContext.getString(R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
                }
            }
        }
        // E_0004 is reported before the error state is set, so the listener sees the error before
        // the retry button shows.
        onErrorOccurred(ErrorCode.ERROR_CODE_E_0004, errorString);
        aInErrorState = true;
        aPlayerNeedsPrepare = true;
        // Falling behind a live window restarts at the default position straight away, which
        // clears aInErrorState again inside preparePlayer; other errors keep the position and wait
        // for the retry button.
        if (isBehindLiveWindow(e)) {
            clearResumePosition();
            preparePlayer();
        } else {
            updateResumePosition();
            updateButtonVisibilities();
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        updateButtonVisibilities();

        // Unsupported video and audio are each reported once per new track group array, not on
        // every callback.
        if (trackGroups != aLastSeenTrackGroupArray) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = aTrackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    onErrorOccurred(ErrorCode.ERROR_CODE_E_0005, null);
                }
                if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    onErrorOccurred(ErrorCode.ERROR_CODE_E_0006, null);
                }
            }
            aLastSeenTrackGroupArray = trackGroups;
        }

        // Runs on every callback, after the button update.
        PitTrackSelectionAssist.setDefaultSelectionOnMediaStart(aTrackSelector, trackSelections, hashCode());
    }

    private void updateButtonVisibilities() {
        if (aRetryButton != null) {
            aRetryButton.setVisibility(aInErrorState && aUseRetryButton ? View.VISIBLE : View.GONE);
        }

        if (aPlayer == null || aContext == null) {
            return;
        }

        // aTrackSelector is set and cleared together with aPlayer, so it is non-null once the
        // check above has passed.
        final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = aTrackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        int lAudioRendererIndex = -1;
        int lSubTitleRendererIndex = -1;

        // When several renderers share a type, the last one with tracks decides the index,
        // including resetting it to -1.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            if (trackGroups.length != 0) {
                switch (aPlayer.getRendererType(i)) {
                    case C.TRACK_TYPE_AUDIO:
                        // An audio selector is offered only when there are at least two audio
                        // track groups to choose between.
                        if (trackGroups.length > 1) {
                            lAudioRendererIndex = i;
                        } else {
                            lAudioRendererIndex = -1;
                        }
                        break;
                    case C.TRACK_TYPE_TEXT:
                        if (getSupportedTextTrackCount(trackGroups) > 0) {
                            lSubTitleRendererIndex = i;
                        } else {
                            lSubTitleRendererIndex = -1;
                        }
                        break;
                }
            }
        }

        if (aExoPlayerView != null) {
            // A renderer index of -1 hides the control; otherwise this widget is passed as the
            // click handler together with the index.
            aExoPlayerView.setAudioControlsAvailable(lAudioRendererIndex > -1, this, lAudioRendererIndex);
            aExoPlayerView.setSubTitleControlsAvailable(lSubTitleRendererIndex > -1, this, lSubTitleRendererIndex);
        }
    }

    private int getSupportedTextTrackCount(TrackGroupArray pTrackGroupArray) {
        int lNum = 0;
        // Counts groups whose first format is not CEA-608, e.g. [CEA-608, SRT en, SRT de] gives 2.
        for (int i = 0, l = pTrackGroupArray.length; i < l; i++) {
            TrackGroup lTrackGroup = pTrackGroupArray.get(i);
            if (lTrackGroup != null && lTrackGroup.length > 0) {
                Format lFormat = lTrackGroup.getFormat(0);
                if (lFormat != null && !TextUtils.equals(MimeTypes.APPLICATION_CEA608, lFormat.sampleMimeType)) {
                    lNum += 1;
                }
            }
        }
        return lNum;
    }

    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // Only source errors are inspected; the whole cause chain is searched for
        // BehindLiveWindowException.
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /*package*/ boolean isResumed() {
        // This check also writes: VIS_STATE_VISIBLE sets FLAG_PLAYER_WIDGET_RESUMED even if
        // handleResume never ran.
        if (aVisibilityState == SpyFrameLayout.VIS_STATE_VISIBLE) {
            // a resumed visibility state also marks the widget as resumed
            aFlags |= FLAG_PLAYER_WIDGET_RESUMED;
        }
        return (FLAG_PLAYER_WIDGET_RESUMED & aFlags) == FLAG_PLAYER_WIDGET_RESUMED;
    }

    /*package*/ boolean hasResumedHandled() {
        return (FLAG_PLAYER_WIDGET_RESUME_HANDLED & aFlags) == FLAG_PLAYER_WIDGET_RESUME_HANDLED;
    }

    private boolean isInErrorState() {
        return (FLAG_PLAYER_WIDGET_STATE_ERROR & aFlags) == FLAG_PLAYER_WIDGET_STATE_ERROR;
    }

    private boolean isLicenseOK() {
        return (FLAG_PLAYER_WIDGET_LICENSE_OK & aFlags) == FLAG_PLAYER_WIDGET_LICENSE_OK;
    }

    @Override
    public void onVisibilityStateChanged(int pState) {
        // Repeated reports of the current state are ignored, so each transition runs its handler
        // once.
        if (aVisibilityState == pState) {
            return;
        }

        switch (pState) {
            case SpyFrameLayout.VIS_STATE_UNSET: {
                // nothing to do for this state
                break;
            }
            case SpyFrameLayout.VIS_STATE_ATTACHED: {
                handleStart();
                break;
            }
            // Both states release the player completely; handleStart followed by handleResume
            // rebuilds it later.
            case SpyFrameLayout.VIS_STATE_DETACHED:
            case SpyFrameLayout.VIS_STATE_GONE: {
                handleStop();
                break;
            }
            case SpyFrameLayout.VIS_STATE_INVISIBLE: {
                // Going from VISIBLE to INVISIBLE pauses. Reaching INVISIBLE from any other state
                // only starts.
                if (aVisibilityState == SpyFrameLayout.VIS_STATE_VISIBLE) {
                    handlePause();
                } else {
                    handleStart();
                }
                break;
            }
            case SpyFrameLayout.VIS_STATE_VISIBLE: {
                // Start and resume together, so going from ATTACHED straight to VISIBLE starts
                // playback.
                handlePlayerStart();
                break;
            }
            default: {
                // An unknown state throws before aVisibilityState is updated, so the previous
                // state remains current.
                throw new IllegalStateException("Unknown state '" + pState + "'");
            }
        }

        aVisibilityState = pState;
    }

    public void setMediaPlayerEventListener(IMediaPlayerEventListener pInterface, boolean pAllowCloseMediaButton) {
        // Stored so that initialize can pass these values to the view when they are set before it.
        aMediaPlayerEventListener = pInterface;
        aEnableMediaCloseButton = pAllowCloseMediaButton;
        if (aExoPlayerView != null) {
            aExoPlayerView.setMediaPlayerEventListener(pInterface, pAllowCloseMediaButton);
        }
    }

    public void setUseRetryButton(boolean pUseRetryButton) {
        if (aUseRetryButton != pUseRetryButton) {
            aUseRetryButton = pUseRetryButton;
            if (aRetryButton != null) {
                // The button appears only while the playback error state is set.
                aRetryButton.setVisibility(aInErrorState && aUseRetryButton ? View.VISIBLE : View.GONE);
            }
        }
    }

    public String getTitle() {
        // Falls back to the stream URL when the title is empty, and returns null without stream
        // data.
        return aStreamData != null ? (!TextUtils.isEmpty(aStreamData.title) ? aStreamData.title : aStreamData.streamUrl) : null;
    }

    public long getPosition() {
        // -1 means no player exists.
        return aPlayer != null ? aPlayer.getCurrentPosition() : -1L;
    }

    public long getDuration() {
        return aPlayer != null ? aPlayer.getDuration() : -1L;
    }

    private void onErrorOccurred(final int pErrorCode, final String pDescription) {
        // Codes of 0 or below are not resolved through MessageHandler, but the listener is still
        // notified.
        if (pErrorCode > 0) {
            MessageHandler.resolveErrorCode(aContext, TAG, pErrorCode, pDescription);
        }

        if (aMediaPlayerEventListener != null) {
            aMediaPlayerEventListener.onErrorOccurred();
        }
    }

    private void trackAction(final String pAction) {
        if (TextUtils.isEmpty(pAction) || aMediaPlayerEventListener == null) {
            return;
        }

        // Only "Start", "Resume" and "Stop" reach the listener; any other text is ignored.
        if (TextUtils.equals("Start", pAction)) {
            aMediaPlayerEventListener.onPlayerStart();
        } else if (TextUtils.equals("Resume", pAction)) {
            aMediaPlayerEventListener.onPlayerResume();
        } else if (TextUtils.equals("Stop", pAction)) {
            aMediaPlayerEventListener.onPlayerStop();
        }
    }

    public void pingExternalUiAction() {
        if (aExoPlayerView != null) {
            aExoPlayerView.pingExternalUiAction();
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing.
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Do nothing.
    }

    @Override
    public void onSeekProcessed() {
        // Do nothing.
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Do nothing.
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // Do nothing.
    }

    @Override
    public void onGetLicenseSuccess(String pErrorMessage) {
        // Marks start as handled and licensed, then runs the resume step; the license message
        // argument is not used here.
        aFlags |= (FLAG_PLAYER_WIDGET_START_HANDLED | FLAG_PLAYER_WIDGET_LICENSE_OK);
        handleResume();
    }

    @Override
    public void onGetLicenseFailure(String pErrorMessage) {
        // Start counts as handled but the license bit stays clear, so prepareOrStartPlayerIfNeeded
        // plays nothing for this encrypted stream.
        aFlags |= (FLAG_PLAYER_WIDGET_START_HANDLED | FLAG_PLAYER_WIDGET_STATE_ERROR);
        onErrorOccurred(10101, pErrorMessage);
    }

    public void setMute(final boolean pMute) {
        if (aMute != pMute) {
            aMute = pMute;
            if (aExoPlayerView != null) {
                aExoPlayerView.setMute(pMute);
            }
        }
    }

    public long getCurrentPosition() {
        // Without a player this returns the stored resume position, which can be the unset marker
        // after clearResumePosition.
        return aPlayer == null ? aResumePosition : aPlayer.getCurrentPosition();
    }

    public void seekTo(final long pPosition) {
        if (aPlayer == null) {
            // Without a player the position is only stored in aResumePosition.
            aResumePosition = pPosition;
        } else {
            aPlayer.seekTo(pPosition);
        }
    }

    public void showBar() {
        if (aExoPlayerView != null) {
            aExoPlayerView.showController();
        }
    }

    public void setLoop(final boolean pEnable) {
        // Acts only on a change: the loop bit clear and pEnable true, or the bit set and pEnable
        // false; e.g. setLoop(true) while looping changes nothing.
        if ((aFlags & FLAG_LOOP_ENABLED) == 0 == pEnable) {
            aFlags &= ~FLAG_LOOP_ENABLED;
            aFlags |= (pEnable ? FLAG_LOOP_ENABLED : 0);

            if (aPlayer != null) {
                aPlayer.setRepeatMode(pEnable ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
            }
        }
    }

    public void play() {
        if (aPlayer != null) {
            aPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (aPlayer != null) {
            aPlayer.setPlayWhenReady(false);
        }
    }

    public boolean isPlaying() {
        // Reports the play-when-ready request rather than actual playback, so a buffering player
        // that will play also counts as playing.
        return aPlayer != null ? aPlayer.getPlayWhenReady() : false;
    }
}
