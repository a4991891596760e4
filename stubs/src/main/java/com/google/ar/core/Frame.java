// Stand-in for the phone's ARCore service and camera (see README): only what UfoArPlugin and
// ArBackground call, answered from the scene in ArScene.current.
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Frame {
    private final ArScene scene;
    private final Config config;
    private final long timestamp;
    private final boolean geometryChanged;
    private final int rotation, viewW, viewH;

    Frame(ArScene scene, Config config, long timestamp, boolean geometryChanged, int rotation, int viewW, int viewH) {
        this.scene = scene;
        this.config = config;
        this.timestamp = timestamp;
        this.geometryChanged = geometryChanged;
        this.rotation = rotation;
        this.viewW = viewW;
        this.viewH = viewH;
    }

    public boolean hasDisplayGeometryChanged() { return geometryChanged; }

    public long getTimestamp() { return timestamp; }

    public Camera getCamera() { return new Camera(scene, viewW, viewH); }

    /** The mean brightness of the camera image, valid while the camera tracks. */
    public LightEstimate getLightEstimate() {
        long sum = 0;
        int n = scene.cameraW * scene.cameraH;
        for (int i = 0; i < n; i++) sum += scene.cameraYuv[i] & 0xFF;
        boolean valid = scene.tracking == TrackingState.TRACKING;
        return new LightEstimate(valid ? LightEstimate.State.VALID : LightEstimate.State.NOT_VALID, sum / 255f / n);
    }

    /**
     * Never throws NotYetAvailableException, unlike ARCore, which throws it while no depth image
     * is ready yet; here depth is there from the first frame once depth mode is set.
     */
    public Image acquireDepthImage16Bits() {
        if (config.depthMode == null) throw new IllegalStateException("depth mode is off");
        ByteBuffer b = ByteBuffer.allocate(scene.depth.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(scene.depth);
        return new SceneImage(ImageFormat.DEPTH16, scene.depthW, scene.depthH, timestamp,
            SceneImage.plane(b.array(), 0, scene.depthW * 2, 2));
    }

    public Image acquireSemanticImage() {
        if (config.semanticMode == null) throw new IllegalStateException("semantic mode is off");
        return new SceneImage(ImageFormat.Y8, scene.labelW, scene.labelH, timestamp,
            SceneImage.plane(scene.labels, 0, scene.labelW, 1));
    }

    public float getSemanticLabelFraction(SemanticLabel label) {
        if (config.semanticMode == null) throw new IllegalStateException("semantic mode is off");
        int n = 0;
        for (byte b : scene.labels) if (b == label.ordinal()) n++;
        return n / (float) scene.labels.length;
    }

    /**
     * Never throws NotYetAvailableException, unlike ARCore, which throws it when no camera image
     * is ready yet.
     */
    public Image acquireCameraImage() {
        int w = scene.cameraW, h = scene.cameraH, ys = w * h, cs = ys / 4;
        return new SceneImage(ImageFormat.YUV_420_888, w, h, timestamp,
            SceneImage.plane(scene.cameraYuv, 0, w, 1),
            SceneImage.plane(scene.cameraYuv, ys, w / 2, 1),
            SceneImage.plane(scene.cameraYuv, ys + cs, w / 2, 1));
    }

    public void transformCoordinates2d(Coordinates2d inType, float[] in, Coordinates2d outType, float[] out) {
        for (int i = 0; i + 1 < in.length; i += 2) {
            float[] p = fromView(outType, toView(inType, in[i], in[i + 1]));
            out[i] = p[0];
            out[i + 1] = p[1];
        }
    }

    public void transformCoordinates2d(Coordinates2d inType, FloatBuffer in, Coordinates2d outType, FloatBuffer out) {
        float[] a = new float[in.remaining()], b = new float[a.length];
        in.duplicate().get(a);
        transformCoordinates2d(inType, a, outType, b);
        out.duplicate().put(b);
    }

    /*
     * The sensor's image is landscape and turned a quarter clockwise from the phone's natural
     * orientation; the view shows it turned by that less the display's rotation, scaled to cover
     * the view and cropped around its centre.
     */
    private int quarterTurns() { return (5 - rotation) % 4; }

    /** How much of the turned image the view shows, across and down. */
    private float[] shown() {
        boolean across = quarterTurns() % 2 == 1;
        float iw = across ? scene.cameraH : scene.cameraW, ih = across ? scene.cameraW : scene.cameraH;
        float k = Math.max(viewW / iw, viewH / ih);
        return new float[] {viewW / (iw * k), viewH / (ih * k)};
    }

    /** A point in the given system as view-normalized coordinates. */
    private float[] toView(Coordinates2d type, float x, float y) {
        if (type == Coordinates2d.VIEW_NORMALIZED) return new float[] {x, y};
        if (type == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES) return new float[] {(x + 1) / 2, (1 - y) / 2};
        float a, b;
        switch (quarterTurns()) {
            case 1: a = 1 - y; b = x; break;
            case 2: a = 1 - x; b = 1 - y; break;
            case 3: a = y; b = 1 - x; break;
            default: a = x; b = y;
        }
        float[] s = shown();
        return new float[] {0.5f + (a - 0.5f) / s[0], 0.5f + (b - 0.5f) / s[1]};
    }

    /** A view-normalized point in the given system. */
    private float[] fromView(Coordinates2d type, float[] v) {
        if (type == Coordinates2d.VIEW_NORMALIZED) return v;
        if (type == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES) return new float[] {v[0] * 2 - 1, 1 - v[1] * 2};
        float[] s = shown();
        float a = 0.5f + (v[0] - 0.5f) * s[0], b = 0.5f + (v[1] - 0.5f) * s[1];
        switch (quarterTurns()) {
            case 1: return new float[] {b, 1 - a};
            case 2: return new float[] {1 - a, 1 - b};
            case 3: return new float[] {1 - b, a};
            default: return new float[] {a, b};
        }
    }
}
