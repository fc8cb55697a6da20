/*
 * Turns ExoPlayer playback, renderer, media-source, DRM and metadata callbacks into text messages
 * and sends each one through spillItOut. Callbacks that receive an EventTime put the playback
 * position, event position and realtime in front of their message. The listener-style overloads
 * without an EventTime pass null and log only their own name. onTracksChanged and
 * onTimelineChanged build multi-line dumps, using the track selector given to the constructor and
 * reusable Window and Period holders. One StringBuilder is reused for every message and is guarded
 * by the synchronized spillItOut methods. onPlayerError, onLoadError and onAudioUnderrun log at
 * error level, and every other callback logs at debug level.
 */
package de.evlator.player_library.util;

import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.metadata.id3.ApicFrame;
import com.google.android.exoplayer2.metadata.id3.CommentFrame;
import com.google.android.exoplayer2.metadata.id3.GeobFrame;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Implements the EventTime-based AnalyticsListener and the older per-component listener interfaces
 * side by side. Each interface's callbacks build their own messages independently of the others,
 * so the same instance can be passed to every registration point that accepts one of these types.
 */
public class AnalyticsEventLogger implements AnalyticsListener, Player.EventListener, AudioRendererEventListener,
        VideoRendererEventListener, MediaSourceEventListener, DrmSessionEventListener, MetadataOutput {

    /**
     * Tag passed to every log call made from spillItOut.
     */
    private static final String TAG = "AnalyticsLogger";
    /**
     * Caps how many period lines and how many window lines one timeline dump prints. For example,
     * a timeline with 5 periods prints 3 period lines followed by a single " ..." line.
     */
    private static final int MAX_TIMELINE_ITEM_LINES = 3;
    /**
     * Shared formatter for seconds values, set up once in the static block below and used only by
     * getTimeString.
     */
    private static final NumberFormat TIME_FORMAT;

    static {
        // Locale.US keeps the decimal separator a dot whatever the device locale is. Exactly two
        // fraction digits means 1500 ms prints as "1.50".
        TIME_FORMAT = NumberFormat.getInstance(Locale.US);
        TIME_FORMAT.setMinimumFractionDigits(2);
        TIME_FORMAT.setMaximumFractionDigits(2);
        // Grouping is turned off so large values stay compact: 1234567 ms prints as "1234.57"
        // rather than "1,234.57".
        TIME_FORMAT.setGroupingUsed(false);
    }

    /**
     * Queried in onTracksChanged for the mapping of track groups onto renderers and for each
     * track's support level.
     */
    private final MappingTrackSelector trackSelector;
    /**
     * Taken from SystemClock.elapsedRealtime at construction. That clock counts since boot and is
     * not moved by wall-clock changes, so getSessionTimeString measures real time elapsed since
     * this logger was created.
     */
    private final long startTimeMs;
    /**
     * Reused out-parameter for Timeline.getWindow so no object is allocated per window. Its fields
     * are overwritten on each call and are only meaningful right after that call.
     */
    private final Timeline.Window window;
    /**
     * Reused out-parameter for Timeline.getPeriod, with the same overwrite-per-call rule as
     * window.
     */
    private final Timeline.Period period;
    /**
     * Scratch buffer shared by every spillItOut call. It is cleared at the start of each call and
     * is touched only inside the synchronized spillItOut methods.
     */
    private final StringBuilder aStringBuilder;


    /**
     * Captures the session start time, so the logger should be created when the session it
     * measures begins.
     */
    public AnalyticsEventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        this.window = new Timeline.Window();
        this.period = new Timeline.Period();
        startTimeMs = SystemClock.elapsedRealtime();
        aStringBuilder = new StringBuilder();
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {

        // Adds the seconds since construction, so state changes can be read as a session timeline
        // alongside the EventTime header.
        spillItOut(eventTime
                , "onPlayerStateChanged(), [sessionTime: " + getSessionTimeString()
                        + ", playWhenReady: " + playWhenReady
                        + ", playbackState: " + getStateString(playbackState) + "]");
    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {

        // Both counts are read up front because they decide the loop bounds and whether a " ..."
        // line follows each list.
        int periodCount = eventTime.timeline.getPeriodCount();
        int windowCount = eventTime.timeline.getWindowCount();

        // Opens a bracket that is closed by the final "]\n" below. The reason part already ends
        // with a newline, so the item lines start on lines of their own.
        StringBuilder sb = new StringBuilder("onTimeLineChanged(), sourceInfo [periodCount="
                + periodCount + ", windowCount=" + windowCount
                + ", reason: " + getTimelineChangeReasonString(reason) + "\n");

        // Math.min stops at the cap or at the real count, whichever is smaller, so an empty
        // timeline prints no period lines.
        for (int i = 0; i < Math.min(periodCount, MAX_TIMELINE_ITEM_LINES); i++) {
            // Fills the shared period holder for index i, overwriting the data from the previous
            // iteration.
            eventTime.timeline.getPeriod(i, this.period);
            sb.append("  period [" + getTimeString(this.period.getDurationMs()) + "]\n");
        }

        // Marks that some periods were left out of the dump; it is only printed when the count is
        // strictly above the cap.
        if (periodCount > MAX_TIMELINE_ITEM_LINES) {
            sb.append(" ...\n");
        }

        for (int i = 0; i < Math.min(windowCount, MAX_TIMELINE_ITEM_LINES); i++) {
            eventTime.timeline.getWindow(i, this.window);
            // Prints duration, isSeekable and isDynamic in that order without labels, for example
            // "window [12.00, true, false]".
            sb.append("  window [" + getTimeString(this.window.getDurationMs())
                    + ", " + this.window.isSeekable
                    + ", " + this.window.isDynamic + "]\n");
        }

        if (windowCount > MAX_TIMELINE_ITEM_LINES) {
            sb.append(" ...\n");
        }

        sb.append("]\n");

        spillItOut(eventTime, sb.toString());
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, int reason) {

        spillItOut(eventTime, "onPositionDiscontinuity(), reason: "
                + getDiscontinuityReasonString(reason));
    }

    @Override
    public void onSeekStarted(EventTime eventTime) {

        spillItOut(eventTime, "onSeekStarted()");
    }

    @Override
    public void onSeekProcessed(EventTime eventTime) {

        spillItOut(eventTime, "onSeekProcessed()");
    }

    @Override
    public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {

        // String.format without a Locale uses the device's default locale, so the separator here
        // may differ from TIME_FORMAT's. A speed of 1.5 prints as "1.50".
        spillItOut(eventTime, "onPlaybackParametersChanged(), params: "
                + String.format("[speed=%.2f, pitch=%.2f]", playbackParameters.speed, playbackParameters.pitch));
    }

    @Override
    public void onRepeatModeChanged(EventTime eventTime, int repeatMode) {

        spillItOut(eventTime, "onRepeatModeChanged(), repeatMode: "
                + getRepeatModeString(repeatMode));
    }

    @Override
    public void onShuffleModeChanged(EventTime eventTime, boolean shuffleModeEnabled) {

        spillItOut(eventTime, "onShuffleModeChanged(), shuffleEnabled: "
                + shuffleModeEnabled);
    }

    @Override
    public void onLoadingChanged(EventTime eventTime, boolean isLoading) {

        spillItOut(eventTime, "onLoadingChanged(), loading: " + isLoading);
    }

    @Override
    public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {

        // Error level, with the session time. If the exception has no message, string
        // concatenation prints "null".
        spillItOut(eventTime, android.util.Log.ERROR, "onPlayerError(), " + getSessionTimeString()
                + " | " + error.getMessage());
    }

    @Override
    public void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroups
                                , TrackSelectionArray trackSelections) {

        final StringBuilder sb = new StringBuilder();
        sb.append("onTracksChanged()\n");

        // Gives the renderer-to-track-group mapping. When it is null the dump is just "Tracks []".
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (mappedTrackInfo == null) {
            sb.append("Tracks []\n");
        }
        else {
            sb.append("Tracks [\n");

            // Renderer indexes are used for both the mapped info and trackSelections, so the two
            // are read as aligned by renderer index.
            for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                // May be null when the renderer has no selection. getTrackStatusString and the
                // metadata block below both check for that.
                TrackSelection trackSelection = trackSelections.get(rendererIndex);

                // Renderers that have no track groups are left out of the dump entirely.
                if (rendererTrackGroups.length > 0) {
                    sb.append("  Renderer:" + rendererIndex + " [\n");
                    for (int groupIndex = 0; groupIndex < rendererTrackGroups.length; groupIndex++) {
                        TrackGroup trackGroup = rendererTrackGroups.get(groupIndex);
                        // Passing false to getAdaptiveSupport leaves out tracks that exceed the
                        // renderer's capabilities. getAdaptiveSupportString then answers "N/A" for
                        // groups with fewer than two tracks.
                        String adaptiveSupport =
                                getAdaptiveSupportString(trackGroup.length,
                                        mappedTrackInfo.getAdaptiveSupport(rendererIndex, groupIndex, false));
                        sb.append("    Group:" + groupIndex + ", adaptive_supported="
                                + adaptiveSupport + " [\n");

                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                            // "[X]" only if this renderer's selection points at this very group
                            // and contains this track index.
                            String status = getTrackStatusString(trackSelection, trackGroup, trackIndex);
                            String formatSupport =
                                    getFormatSupportString(mappedTrackInfo.getTrackSupport(rendererIndex
                                            , groupIndex, trackIndex));
                            sb.append("      " + status
                                    + " Track:" + trackIndex + ", "
                                    + Format.toLogString(trackGroup.getFormat(trackIndex))
                                    + ", supported=" + formatSupport + "\n");
                        }

                        sb.append("    ]\n");
                    }

                    // Prints the metadata of the first selected format that has any, then stops at
                    // the break. Later formats' metadata is not shown.
                    if (trackSelection != null) {
                        for (int selectionIndex = 0; selectionIndex < trackSelection.length(); selectionIndex++) {
                            Metadata metadata = trackSelection.getFormat(selectionIndex).metadata;
                            if (metadata != null) {
                                sb.append("    Metadata [\n");
                                printMetadata(sb, metadata, "      ");
                                sb.append("    ]\n");
                                break;
                            }
                        }
                    }

                    sb.append("  ]\n");
                }
            }

            // Groups that no renderer was mapped to. They are printed under "Renderer:None".
            TrackGroupArray unassociatedTrackGroups = mappedTrackInfo.getUnmappedTrackGroups();

            if (unassociatedTrackGroups.length > 0) {
                sb.append("  Renderer:None [\n");

                for (int groupIndex = 0; groupIndex < unassociatedTrackGroups.length; groupIndex++) {
                    sb.append("    Group:" + groupIndex + " [\n");
                    TrackGroup trackGroup = unassociatedTrackGroups.get(groupIndex);

                    for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                        // Unmapped tracks cannot be selected, so they are always shown as "[ ]"
                        // with support forced to FORMAT_UNSUPPORTED_TYPE, which prints "NO".
                        String status = getTrackStatusString(false);
                        String formatSupport =
                                getFormatSupportString(RendererCapabilities.FORMAT_UNSUPPORTED_TYPE);
                        sb.append("      " + status
                                + " Track:" + trackIndex + ", "
                                + Format.toLogString(trackGroup.getFormat(trackIndex))
                                + ", supported=" + formatSupport + "\n");
                    }

                    sb.append("    ]\n");
                }

                sb.append("  ]\n");
            }

            sb.append("]\n");
        }

        // The whole multi-line dump goes out as one log message.
        spillItOut(eventTime, sb.toString());
    }

    @Override
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        // Only the callback name is logged; loadEventInfo and mediaLoadData are not used.
        spillItOut(eventTime, "onLoadStarted()");
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        spillItOut(eventTime, "onLoadCompleted()");
    }

    @Override
    public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        spillItOut(eventTime, "onLoadCanceled()");
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData
                            , IOException error, boolean wasCanceled) {

        // Error level, with the session time and the IOException's message.
        spillItOut(eventTime, android.util.Log.ERROR, "onLoadError(), info: ["
                + getSessionTimeString() + ", onLoadError, " + error.getMessage() + " ]");
    }

    @Override
    public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {

        // When mediaLoadData is null only this first line is logged.
        StringBuilder sb = new StringBuilder("onDownstreamFormatChanged()\n");

        if (mediaLoadData != null) {
            // dataType is printed as its raw int, while trackType is turned into a name. A null
            // trackFormat prints as "No Format".
            sb.append(", mediaData: [\n")
                    .append("mediaType: ").append(mediaLoadData.dataType)
                    .append("\ntrackType: ").append(getTrackTypeString(mediaLoadData.trackType))
                    .append("\nformat: ").append(mediaLoadData.trackFormat != null ? mediaLoadData.trackFormat.toString()
                            : "No Format")
                    .append("\n]\n");
        }

        spillItOut(eventTime, sb.toString());
    }

    @Override
    public void onUpstreamDiscarded(EventTime eventTime, MediaLoadData mediaLoadData) {

        spillItOut(eventTime, "onUpstreamDiscarded()");
    }

    /**
     * This and the next two EventTime methods log only their own name.
     */
    public void onMediaPeriodCreated(EventTime eventTime) {

        spillItOut(eventTime, "onMediaPeriodCreated()");
    }

    public void onMediaPeriodReleased(EventTime eventTime) {

        spillItOut(eventTime, "onMediaPeriodReleased()");
    }

    public void onReadingStarted(EventTime eventTime) {

        spillItOut(eventTime, "onReadingStarted()");
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {

        // The bandwidth figures passed in are not included in the message.
        spillItOut(eventTime, "onBandwidthEstimate()");
    }

    public void onViewportSizeChange(EventTime eventTime, int width, int height) {

        // Width and height are printed under the labels x and y.
        spillItOut(eventTime, "onViewportSizeChange(), x: " + width + " y: " + height);
    }

    public void onNetworkTypeChanged(EventTime eventTime, NetworkInfo networkInfo) {

        // A null NetworkInfo prints as "UNKNOWN"; otherwise getTypeName supplies the network type
        // name.
        spillItOut(eventTime, new StringBuilder("onNetworkTypeChanged() to: ")
                .append(networkInfo != null ? networkInfo.getTypeName() : "UNKNOWN").toString());
    }

    @Override
    public void onMetadata(EventTime eventTime, Metadata metadata) {

        // The metadata entries are not printed here; printMetadata is used only by
        // onTracksChanged.
        spillItOut(eventTime, "onMetadata()");
    }

    @Override
    public void onDecoderEnabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {

        // The track type is printed as a name through getTrackTypeString.
        spillItOut(eventTime, "onDecoderEnabled(), trackType: " + getTrackTypeString(trackType));
    }

    @Override
    public void onDecoderInitialized(EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {

        // Logs the decoder name; the initialization duration is not printed.
        spillItOut(eventTime, "onDecoderInitialized(), [decoder: " + decoderName + ", trackType: "
                + getTrackTypeString(trackType) + "]");
    }

    @Override
    public void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {

        // Format.toLogString gives a one-line summary of the new format.
        spillItOut(eventTime, "onDecoderInputFormatChanged(), [format: " + Format.toLogString(format)
                + ", trackType: " + getTrackTypeString(trackType) + "]");
    }

    @Override
    public void onDecoderDisabled(EventTime eventTime, int trackType, DecoderCounters decoderCounters) {

        spillItOut(eventTime, "onDecoderDisabled(), [trackType: " + getTrackTypeString(trackType) + "]");
    }

    public void onAudioSessionId(EventTime eventTime, int audioSessionId) {

        spillItOut(eventTime, "onAudioSessionId(), [audioSessionId: " + audioSessionId + "]");
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

        // Error level; includes the buffer size in bytes and in ms, and the ms since the sink was
        // last fed.
        spillItOut(eventTime, android.util.Log.ERROR, "onAudioUnderrun(), [bufferSize: " + bufferSize + ", bufferSizeMs: " + bufferSizeMs + ", timeSinceLastFeedMs: " + elapsedSinceLastFeedMs  + "]");
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {

        // Only the frame count is logged; elapsedMs is not used.
        spillItOut(eventTime, "onDroppedVideoFrames(), [" + droppedFrames + " Frames dropped]");
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        // The unapplied rotation is printed under the label "rotationMissing" along with the pixel
        // aspect ratio.
        spillItOut(eventTime, "onVideoSizeChanged(), [width: " + width + ", height: " + height
                + ", rotationMissing: " + unappliedRotationDegrees + ", ratio: " + pixelWidthHeightRatio + "]");
    }

    public void onRenderedFirstFrame(EventTime eventTime, Surface surface) {

        // The surface is identified by its hash code in hex so different surfaces can be told
        // apart, for example a hash of 255 prints as "ff". A null surface prints "NO SURFACE".
        spillItOut(eventTime, new StringBuilder("onRenderedFirstFrame(), [surface: ")
                .append(surface != null ? Integer.toHexString(surface.hashCode()) : "NO SURFACE")
                .append("]").toString());
    }

    @Override
    public void onDrmKeysLoaded(EventTime eventTime) {

        spillItOut(eventTime, "onDrmKeysLoaded()");
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {

        // Logged at debug level through the two-argument spillItOut, unlike the error-level player
        // and load errors.
        spillItOut(eventTime, "onDrmSessionManagerError(), [error: " + error.getMessage() + "]");
    }

    @Override
    public void onDrmKeysRestored(EventTime eventTime) {

        spillItOut(eventTime, "onDrmKeysRestored()");
    }

    @Override
    public void onDrmKeysRemoved(EventTime eventTime) {

        spillItOut(eventTime, "onDrmKeysRemoved()");
    }

    /**
     * This and the following non-EventTime overloads pass null, so their messages get the "No
     * EventTime" header. Their arguments are not logged, only the interface and method name.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        spillItOut(null, "EventListener.OnTimelineChanged()");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        spillItOut(null, "EventListener.onTracksChanged()");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

        spillItOut(null, "EventListener.onLoadingChanged()");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        spillItOut(null, "EventListener.onPlayerStateChanged()");
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

        spillItOut(null, "EventListener.onRepeatModeChanged()");
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        spillItOut(null, "EventListener.onShuffleModeEnabledChanged()");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

        spillItOut(null, "EventListener.onPlayerError()");
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

        spillItOut(null, "EventListener.onPositionDiscontinuity()");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        spillItOut(null, "EventListener.onPlaybackParameterChanged()");
    }

    @Override
    public void onSeekProcessed() {

        spillItOut(null, "EventListener.onSeekProcessed()");
    }

    /**
     * Audio renderer callbacks log only their interface and method name, with no EventTime.
     */
    @Override
    public void onAudioEnabled(DecoderCounters counters) {

        spillItOut(null, "AudioRendererEventListener.onAudioEnabled()");
    }

    public void onAudioSessionId(int sessionId) {

        spillItOut(null, "AudioRendererEventListener.onAudioSessionId()");
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        spillItOut(null, "AudioRendererEventListener.onAudioDecoderInitialized()");
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {

        spillItOut(null, "AudioRendererEventListener.onAudioInputFormatChanged()");
    }

    public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

        spillItOut(null, "AudioRendererEventListener.onAudioSinkUnderrun()");
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {

        spillItOut(null, "AudioRendererEventListener.onAudioDisabled()");
    }

    /**
     * Video renderer callbacks follow the same name-only pattern.
     */
    @Override
    public void onVideoEnabled(DecoderCounters counters) {

        spillItOut(null, "VideoRendererEventListener.onVideoEnabled()");
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        spillItOut(null, "VideoRendererEventListener.onVideoDecoderInitialized()");
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

        spillItOut(null, "VideoRendererEventListener.onVideoInputFormatChanged()");
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

        // The message names onDroppedVideoFrames even though this is the onDroppedFrames callback,
        // and count is not logged.
        spillItOut(null, "VideoRendererEventListener.onDroppedVideoFrames()");
    }

    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        spillItOut(null, "VideoRendererEventListener.onVideoSizeChanged()");
    }

    public void onRenderedFirstFrame(Surface surface) {

        spillItOut(null, "VideoRendererEventListener.onRenderedFirstFrame()");
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {

        spillItOut(null, "VideoRendererEventListener.onVideoDisabled()");
    }

    /**
     * MediaSource callbacks without EventTime log only their name; window index and period id are
     * not printed.
     */
    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

        spillItOut(null, "MediaSourceEventListener.onMediaPeriodCreated()");
    }

    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

        spillItOut(null, "MediaSourceEventListener.onMediaPeriodReleased()");
    }

    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        spillItOut(null, "MediaSourceEventListener.onLoadStarted()");
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        spillItOut(null, "MediaSourceEventListener.onLoadCompleted()");
    }

    @Override
    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

        spillItOut(null, "MediaSourceEventListener.onLoadCanceled()");
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {

        spillItOut(null, "MediaSourceEventListener.onLoadError()");
    }

    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {

        spillItOut(null, "MediaSourceEventListener.onReadingStarted()");
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

        spillItOut(null, "MediaSourceEventListener.onUpstreamDiscarded()");
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {

        spillItOut(null, "MediaSourceEventListener.onDownstreamFormatChanged()");
    }

    /**
     * DRM callbacks without EventTime log only their name; onDrmSessionManagerError does not
     * include the error message.
     */
    public void onDrmKeysLoaded() {

        spillItOut(null, "DefaultDrmSessionEventListener.onDrmKeysLoaded()");
    }

    public void onDrmSessionManagerError(Exception error) {

        spillItOut(null, "DefaultDrmSessionEventListener.onDrmSessionManagerError()");
    }

    public void onDrmKeysRestored() {

        spillItOut(null, "DefaultDrmSessionEventListener.onDrmKeysRestored()");
    }

    public void onDrmKeysRemoved() {

        spillItOut(null, "DefaultDrmSessionEventListener.onDrmKeysRemoved()");
    }

    @Override
    public void onMetadata(Metadata metadata) {

        // Logs only the name; the metadata itself is not printed by this overload.
        spillItOut(null, "MetadataOutput.onMetadata()");
    }

    /**
     * Default entry point, which logs at DEBUG. Both overloads lock this instance; the nested call
     * takes the same lock again, which Java monitors allow.
     */
    private synchronized void spillItOut(EventTime eventTime, String message) {

        spillItOut(eventTime, android.util.Log.DEBUG, message);
    }

    /* logLevel uses the android.util.Log priority values. */
    private synchronized void spillItOut(EventTime eventTime, int logLevel, String message) {

        // Clears what the previous call wrote. Because the lock is held, concurrent callbacks
        // cannot mix their text into the same buffer.
        aStringBuilder.setLength(0);

        if (eventTime != null) {
            // All three values come from the EventTime and are in milliseconds. "Event info: " is
            // followed directly by the message on the same line.
            aStringBuilder.append("Playback position: ").append(eventTime.currentPlaybackPositionMs).append("\n")
                    .append("Event position: ").append(eventTime.eventPlaybackPositionMs).append("\n")
                    .append("Event time: ").append(eventTime.realtimeMs).append("\n")
                    .append("Event info: ");
        }
        else {
            // Used by every listener overload that has no EventTime.
            aStringBuilder.append("No EventTime\n");
        }

        aStringBuilder.append(message).append("\n");

        // ASSERT and ERROR get their own Log calls. Any other priority, including WARN, INFO and
        // VERBOSE, falls to the default branch.
        switch (logLevel) {
            case android.util.Log.ASSERT: {
                Log.a(TAG, aStringBuilder.toString());
                break;
            }

            case android.util.Log.ERROR: {
                Log.e(TAG, aStringBuilder.toString());
                break;
            }

            default: {
                Log.d(TAG, aStringBuilder.toString());
                break;
            }
        }
    }

    /**
     * Appends one prefixed line for each recognized entry. The instanceof chain checks the
     * specific ID3 frame types before Id3Frame, so the generic branch only catches ID3 frames not
     * listed above it. Entries that are neither ID3 frames nor EventMessage are skipped without
     * any output.
     */
    private void printMetadata(StringBuilder sb, Metadata metadata, String prefix) {
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            // Text frames print their id and value.
            if (entry instanceof TextInformationFrame) {
                TextInformationFrame textInformationFrame = (TextInformationFrame) entry;
                sb.append(prefix + String.format("%s: value=%s", textInformationFrame.id,
                        textInformationFrame.value)).append("\n");
            } else if (entry instanceof UrlLinkFrame) {
                UrlLinkFrame urlLinkFrame = (UrlLinkFrame) entry;
                sb.append(prefix + String.format("%s: url=%s", urlLinkFrame.id,
                        urlLinkFrame.url)).append("\n");
            } else if (entry instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) entry;
                sb.append(prefix + String.format("%s: owner=%s", privFrame.id,
                        privFrame.owner)).append("\n");
            } else if (entry instanceof GeobFrame) {
                GeobFrame geobFrame = (GeobFrame) entry;
                sb.append(prefix + String.format("%s: mimeType=%s, filename=%s, description=%s",
                        geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description)).append("\n");
            } else if (entry instanceof ApicFrame) {
                ApicFrame apicFrame = (ApicFrame) entry;
                sb.append(prefix + String.format("%s: mimeType=%s, description=%s",
                        apicFrame.id, apicFrame.mimeType, apicFrame.description)).append("\n");
            } else if (entry instanceof CommentFrame) {
                CommentFrame commentFrame = (CommentFrame) entry;
                sb.append(prefix + String.format("%s: language=%s, description=%s", commentFrame.id,
                        commentFrame.language, commentFrame.description)).append("\n");
            } else if (entry instanceof Id3Frame) {
                // Fallback for other ID3 frames: only the frame id is printed.
                Id3Frame id3Frame = (Id3Frame) entry;
                sb.append(prefix + String.format("%s", id3Frame.id)).append("\n");
            } else if (entry instanceof EventMessage) {
                EventMessage eventMessage = (EventMessage) entry;
                // The EventMessage id is a long, which %d formats directly.
                sb.append(prefix + String.format("EMSG: scheme=%s, id=%d, value=%s",
                        eventMessage.schemeIdUri, eventMessage.id, eventMessage.value)).append("\n");
            }
        }
    }


    /**
     * Seconds since this logger was created. For example, 2500 ms later this gives "2.50".
     */
    private String getSessionTimeString() {
        return getTimeString(SystemClock.elapsedRealtime() - startTimeMs);
    }

    private static String getTimeString(long timeMs) {
        // C.TIME_UNSET is a sentinel for an unknown duration, so it is printed by name. Otherwise
        // the value is cast to float before dividing so the fractional seconds are kept.
        return timeMs == C.TIME_UNSET ? "TIME_UNSET"
                : TIME_FORMAT.format((float) timeMs / 1000);
    }

    private static String getTrackStatusString(TrackSelection selection, TrackGroup group
                                        , int trackIndex) {

        // Selected only if the selection exists, refers to this exact TrackGroup instance (a
        // reference comparison), and contains the track index. indexOf returns C.INDEX_UNSET when
        // the track is absent.
        boolean trackSelected = selection != null && selection.getTrackGroup() == group &&
                selection.indexOf(trackIndex) != C.INDEX_UNSET;

        return getTrackStatusString(trackSelected);
    }

    private static String getAdaptiveSupportString(int trackCount, int adaptiveSupport) {

        // With fewer than two tracks there is nothing to adapt between, so the support value is
        // not looked at.
        if (trackCount < 2) {
            return "N/A";
        }

        // Any value other than the three listed prints as "UNKNOWN".
        switch (adaptiveSupport) {
            case RendererCapabilities.ADAPTIVE_NOT_SEAMLESS:
                return "YES_NOT_SEAMLESS";
            case RendererCapabilities.ADAPTIVE_SEAMLESS:
                return "YES";
            case RendererCapabilities.ADAPTIVE_NOT_SUPPORTED:
                return "NO";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Turns a discontinuity reason into its constant name; unlisted values print as "UNKNOWN".
     */
    private static String getDiscontinuityReasonString(int discontinuityReason) {

        switch (discontinuityReason) {

            case Player.DISCONTINUITY_REASON_INTERNAL:
                return "DISCONTINUITY_REASON_INTERNAL";
            case Player.DISCONTINUITY_REASON_AUTO_TRANSITION:
                return "DISCONTINUITY_REASON_AUTO_TRANSITION";
            case Player.DISCONTINUITY_REASON_SEEK:
                return "DISCONTINUITY_REASON_SEEK";
            case Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT:
                return "DISCONTINUITY_REASON_SEEK_ADJUSTMENT";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Turns a renderer's per-track format support value into a short label; any value not listed
     * prints as "UNKNOWN".
     */
    private static String getFormatSupportString(int formatSupport) {

        switch (formatSupport) {

            case RendererCapabilities.FORMAT_EXCEEDS_CAPABILITIES:
                return "NO_EXCEEDS_CAPABILITIES";
            case RendererCapabilities.FORMAT_HANDLED:
                return "YES";
            case RendererCapabilities.FORMAT_UNSUPPORTED_DRM:
                return "NO_UNSUPPORTED_DRM";
            case RendererCapabilities.FORMAT_UNSUPPORTED_SUBTYPE:
                return "NO_UNSUPPORTED_TYPE";
            case RendererCapabilities.FORMAT_UNSUPPORTED_TYPE:
                return "NO";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Turns a repeat mode into ALL, OFF or ONE; unlisted values print as "UNKNOWN".
     */
    private static String getRepeatModeString(@Player.RepeatMode int repeatMode) {

        switch (repeatMode) {

            case Player.REPEAT_MODE_ALL:
                return "ALL";
            case Player.REPEAT_MODE_OFF:
                return "OFF";
            case Player.REPEAT_MODE_ONE:
                return "ONE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Turns the player state into its name; values outside the four known states take the default
     * branch.
     */
    private static String getStateString(int state) {

        switch (state) {

            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_ENDED:
                return "ENDED";
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_READY:
                return "READY";
            default:
                return "UNKNWON";
        }
    }

    /**
     * Turns a timeline change reason into its constant name; unlisted reasons print as "UNKNOWN".
     */
    private static String getTimelineChangeReasonString(
            @Player.TimelineChangeReason int timelineChangeReason) {

        switch (timelineChangeReason) {

            case Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED:
                return "TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED";
            case Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE:
                return "TIMELINE_CHANGE_REASON_SOURCE_UPDATE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Check-box marker used in every track line of the onTracksChanged dump.
     */
    private static String getTrackStatusString(boolean enabled) {

        return enabled ? "[X]" : "[ ]";
    }

    /**
     * Turns the named C track types into labels. Any other value at or above
     * C.TRACK_TYPE_CUSTOM_BASE prints as "CUSTOM", and all remaining values print as
     * "WRONG_TRACK_TYPE_FOUND".
     */
    private static String getTrackTypeString(int trackType) {

        switch (trackType) {

            case C.TRACK_TYPE_UNKNOWN:
                return "UNKNOWN";
            case C.TRACK_TYPE_NONE:
                return "NONE";
            case C.TRACK_TYPE_DEFAULT:
                return "DEFAULT";
            case C.TRACK_TYPE_AUDIO:
                return "AUDIO";
            case C.TRACK_TYPE_VIDEO:
                return "VIDEO";
            case C.TRACK_TYPE_TEXT:
                return "TEXT";
            case C.TRACK_TYPE_METADATA:
                return "META_DATA";
            default:
                // Custom track types are all reported as one label because only the base constant
                // is known here.
                if (trackType >= C.TRACK_TYPE_CUSTOM_BASE) {
                    return "CUSTOM";
                } else {
                    return "WRONG_TRACK_TYPE_FOUND";
                }
        }
    }
}
