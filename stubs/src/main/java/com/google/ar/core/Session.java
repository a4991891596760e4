// Stand-in for the phone's ARCore service and camera (see README): only what UfoArPlugin and
// ArBackground call, answered from the scene in ArScene.current.
package com.google.ar.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Session {
    /** A camera frame every 1/30 s, in nanoseconds. */
    private static final long FRAME_NS = 33_333_333L;
    private Config config = new Config();
    private boolean resumed;
    private boolean geometryChanged;
    private int rotation, viewW = 1, viewH = 1;
    private long timestamp;

    public Session(Context context) { }

    public Config getConfig() { return config; }

    public void configure(Config config) { this.config = config; }

    public boolean isDepthModeSupported(Config.DepthMode mode) { return ArScene.current.depthSupported; }

    public boolean isSemanticModeSupported(Config.SemanticMode mode) { return ArScene.current.semanticsSupported; }

    public void resume() { resumed = true; }

    public void pause() { resumed = false; }

    public void close() { resumed = false; }

    /** The stand-in's camera draws into no texture. */
    public void setCameraTextureName(int textureId) { }

    public void setDisplayGeometry(int rotation, int width, int height) {
        this.rotation = rotation;
        viewW = width;
        viewH = height;
        geometryChanged = true;
    }

    public Frame update() {
        if (!resumed) throw new IllegalStateException("session paused");
        timestamp += FRAME_NS;
        Frame f = new Frame(ArScene.current, config, timestamp, geometryChanged, rotation, viewW, viewH);
        geometryChanged = false;
        return f;
    }

    public <T> Collection<T> getAllTrackables(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Plane p : ArScene.current.planes) if (type.isInstance(p)) out.add(type.cast(p));
        return out;
    }
}
