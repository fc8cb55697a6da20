/*
 * Builds the player's renderers through the default factory, but replaces its text renderers with
 * one TextRenderer whose decoders come from SubtitleDecoderFactoryImpl, so SRT is decoded
 * alongside the default subtitle formats. The constructors pass the context, extension renderer
 * mode and video joining time to the superclass, and none of them keep the DRM session manager.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.text.SubtitleDecoderFactoryImpl;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;

import java.util.ArrayList;

public class RenderersFactoryImpl extends DefaultRenderersFactory {
    public RenderersFactoryImpl(Context context) {
        super(context);
    }

    // ExoPlayer 2.14 takes the DRM session manager on the media source, not on the renderers, so
    // the manager passed here is not used.
    public RenderersFactoryImpl(Context context, DrmSessionManager drmSessionManager) {
        super(context);
    }

    public RenderersFactoryImpl(Context context, DrmSessionManager drmSessionManager, int extensionRendererMode) {
        super(context, extensionRendererMode);
    }

    public RenderersFactoryImpl(Context context, DrmSessionManager drmSessionManager, int extensionRendererMode, long allowedVideoJoiningTimeMs) {
        super(context, extensionRendererMode, allowedVideoJoiningTimeMs);
    }

    /**
     * Replaces the superclass method without calling it, so the default text renderers are never
     * added and extensionRendererMode has no effect on text.
     */
    @Override
    protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper, int extensionRendererMode, ArrayList<Renderer> out) {
        out.add(new TextRenderer(output, outputLooper, new SubtitleDecoderFactoryImpl()));
    }
}
