/*
 * Bridges ARCore to a Capacitor web layer. JS calls check, start, stop, setScan, snapshot and the
 * upd* methods, while a GLSurfaceView placed behind the WebView runs this class as its renderer.
 * Each onDrawFrame updates the session, draws the camera background and emits a "pose" event. On
 * timers it also emits "scan", built by a single worker thread from copied depth, semantic and
 * camera data, and "planes" every 500 ms. Volatile flags carry state between the main, GL and
 * worker threads, and snapCall is guarded by synchronized(this). Frames are only processed after
 * start succeeds, because onDrawFrame returns early while session is null or running is false.
 */
package ru.quaberex.ufo;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.LightEstimate;
import com.google.ar.core.Plane;
import com.google.ar.core.SemanticLabel;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * ARCore bridge: owns a GLSurfaceView underneath the Capacitor WebView that
 * draws the live camera. Streams the view/projection matrices, depth and
 * semantic-label grids (base64), detected planes and snapshots back to the
 * JS layer.
 *
 * The GL layer is inserted at index 0 of the WebView's parent.
 */
@CapacitorPlugin(
    name = "UfoAr",
    permissions = {
        @Permission(strings = { Manifest.permission.CAMERA }, alias = "camera")
    }
)
public class UfoArPlugin extends Plugin implements GLSurfaceView.Renderer, DisplayManager.DisplayListener {

    // ── OTA plumbing ─────────────────────────────────────────────────────
    static final String UPD_PREFS = "ufo_upd";

    // Rejects unless both path and ver are given and path contains an index.html. It then stores
    // ver as "pending" with path in UPD_PREFS and writes path as serverBasePath in the
    // CapWebViewSettings prefs. The call is resolved before the bridge's base path is switched, so
    // JS gets its answer first.
    @PluginMethod
    public void updApply(PluginCall c) {
        String path = c.getString("path");
        String ver = c.getString("ver");
        if (path == null || ver == null || !new File(path, "index.html").exists()) {
            c.reject("no files");
            return;
        }
        getContext().getSharedPreferences(UPD_PREFS, Context.MODE_PRIVATE)
            .edit().putString("pending", ver).putString("path", path).apply();
        getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            .edit().putString("serverBasePath", path).apply();
        c.resolve();
        // setServerBasePath acts on the WebView, so it is posted to the main looper rather than
        // run on the plugin call thread.
        main.post(() -> getBridge().setServerBasePath(path));
    }

    // Stores ver as "ok" only when it is given. It always returns the serverBasePath held in
    // CapWebViewSettings, or "" when none is stored.
    @PluginMethod
    public void updOk(PluginCall c) {
        String ver = c.getString("ver");
        if (ver != null) {
            getContext().getSharedPreferences(UPD_PREFS, Context.MODE_PRIVATE)
                .edit().putString("ok", ver).apply();
        }
        JSObject o = new JSObject();
        o.put("path", getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            .getString("serverBasePath", ""));
        c.resolve(o);
    }

    // Clearing is delegated to MainActivity.resetWebUpdate. After resolving, the bridge is pointed
    // back at the bundled "public" asset folder on the main thread.
    @PluginMethod
    public void updReset(PluginCall c) {
        MainActivity.resetWebUpdate(getContext());
        c.resolve();
        main.post(() -> getBridge().setServerAssetPath("public"));
    }

    // Width in cells of the depth and label grids sent with "scan"; the grid height is derived
    // from the view aspect in scan.
    private static final int GRID_W = 96;
    // Output width in pixels of the scan JPEG; its height also follows the view aspect.
    private static final int JPEG_W = 384;

    private GLSurfaceView gl;
    private Session session;
    private final ArBackground bg = new ArBackground();
    // A single thread, so only one scan or snapshot encode runs at a time and tasks run in the
    // order submitted.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    // running gates frame processing. texSet and geomDirty tell the render thread to re-send the
    // texture id or the display geometry. busy blocks new scans while the worker encodes one.
    // wantJpeg and wantSnap are requests read by the render thread.
    private volatile boolean running = false;
    private volatile boolean texSet = false;
    private volatile boolean geomDirty = true;
    private volatile boolean busy = false;
    private volatile boolean wantJpeg = false;
    private volatile boolean wantSnap = false;
    private volatile boolean depthOn = false;
    private volatile boolean semOn = false;
    // Minimum milliseconds between scans; setScan never sets it below 120.
    private volatile int scanMs = 280;

    // Starting at 1 keeps the aspect divisions in scan and jpegForView finite before
    // onSurfaceChanged has run.
    private int viewW = 1, viewH = 1;
    // Millisecond wall-clock marks that throttle scans, plane reports and "lost" events.
    private long lastScan = 0, lastPlanes = 0, lastLost = 0;
    // Camera timestamp of the last frame processed; -1 lets the first real frame through.
    private long lastFrameTs = -1;
    // Once set, later requestInstall calls pass false as userRequestedInstall; only the first call
    // passes true.
    private boolean installRequested = false;
    // The start call parked while the install flow runs; handleOnResume picks it up.
    private PluginCall pendingStart;

    // Written by the render thread on each tracked frame; scan clones them before handing them to
    // the worker.
    private final float[] view = new float[16];
    private final float[] proj = new float[16];
    // Guarded by synchronized(this), because snapshot, stop and grabSnapshot swap it from
    // different threads.
    private PluginCall snapCall;

    @PluginMethod
    public void check(PluginCall call) {
        checkLoop(call, 0);
    }

    // Polls while the answer is transient, up to 20 retries 150 ms apart, about 3 s in all.
    // SUPPORTED_INSTALLED maps to "supported" and other supported states to "install". Everything
    // else maps to "unsupported", including a state still transient after the last try.
    private void checkLoop(PluginCall call, int tries) {
        ArCoreApk.Availability a = ArCoreApk.getInstance().checkAvailability(getContext());
        if (a.isTransient() && tries < 20) {
            // The answer may still be pending; poll briefly until a verdict.
            main.postDelayed(() -> checkLoop(call, tries + 1), 150);
            return;
        }
        JSObject o = new JSObject();
        o.put("status",
            a == ArCoreApk.Availability.SUPPORTED_INSTALLED ? "supported" :
            a.isSupported() ? "install" : "unsupported");
        call.resolve(o);
    }

    // Without camera permission the request is routed to camPerm; otherwise doStart runs on the
    // main thread.
    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "camPerm");
            return;
        }
        main.post(() -> doStart(call));
    }

    @PermissionCallback
    private void camPerm(PluginCall call) {
        // Re-checks the state after the dialog and rejects with code "camera" on denial.
        if (getPermissionState("camera") == PermissionState.GRANTED) main.post(() -> doStart(call));
        else call.reject("camera", "camera");
    }

    // The session is built only once. On INSTALL_REQUESTED the call is saved and parked, the
    // install UI takes over, and handleOnResume reruns doStart. LATEST_CAMERA_IMAGE makes update
    // return at once with the newest image, which can repeat; onDrawFrame filters those repeats by
    // timestamp. Depth and semantics are enabled only where supported and reported back as "depth"
    // and "semantics".
    private void doStart(PluginCall call) {
        try {
            if (session == null) {
                ArCoreApk.InstallStatus st = ArCoreApk.getInstance()
                    .requestInstall(getActivity(), !installRequested);
                if (st == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
                    installRequested = true;
                    pendingStart = call;
                    getBridge().saveCall(call);
                    return;
                }
                session = new Session(getContext());
                Config cfg = session.getConfig();
                cfg.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                cfg.setFocusMode(Config.FocusMode.AUTO);
                cfg.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL);
                cfg.setLightEstimationMode(Config.LightEstimationMode.AMBIENT_INTENSITY);
                depthOn = session.isDepthModeSupported(Config.DepthMode.AUTOMATIC);
                if (depthOn) cfg.setDepthMode(Config.DepthMode.AUTOMATIC);
                semOn = session.isSemanticModeSupported(Config.SemanticMode.ENABLED);
                if (semOn) cfg.setSemanticMode(Config.SemanticMode.ENABLED);
                session.configure(cfg);
                // Forces the next frame to hand the camera texture id to the new session.
                texSet = false;
            }
            // The view must exist before gl.onResume restarts its render thread. geomDirty makes
            // the first frame send the display geometry.
            ensureView();
            session.resume();
            gl.onResume();
            running = true;
            geomDirty = true;
            JSObject o = new JSObject();
            o.put("ok", true);
            o.put("depth", depthOn);
            o.put("semantics", semOn);
            call.resolve(o);
        } catch (UnavailableUserDeclinedInstallationException e) {
            call.reject("declined", "declined");
        } catch (Exception e) {
            nlog("start: " + e);
            closeSession();
            if (gl != null) { gl.onPause(); gl.setVisibility(View.GONE); }
            call.reject(String.valueOf(e.getMessage()), e.getClass().getSimpleName());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // running is cleared first so the render thread stops processing. An outstanding snapshot
        // is rejected with "stopped". The session is paused, not closed, so a later start reuses
        // it with its existing config.
        main.post(() -> {
            running = false;
            PluginCall p;
            synchronized (this) { p = snapCall; snapCall = null; wantSnap = false; }
            if (p != null) { p.reject("stopped"); getBridge().releaseCall(p); }
            if (gl != null) { gl.onPause(); gl.setVisibility(View.GONE); }
            if (session != null) session.pause();
            call.resolve();
        });
    }

    @PluginMethod
    public void setScan(PluginCall call) {
        // The floor means, for example, ms 50 becomes 120, while the default stays 280.
        wantJpeg = Boolean.TRUE.equals(call.getBoolean("jpeg", false));
        scanMs = Math.max(120, call.getInt("ms", 280));
        call.resolve();
    }

    @PluginMethod
    public void snapshot(PluginCall call) {
        // Any older pending snapshot is rejected with "superseded". The render thread sees
        // wantSnap and reads back the next drawn frame.
        if (!running) { call.reject("not running"); return; }
        getBridge().saveCall(call);
        PluginCall old;
        synchronized (this) { old = snapCall; snapCall = call; wantSnap = true; }
        if (old != null) { old.reject("superseded"); getBridge().releaseCall(old); }
    }

    // The first call builds a GLES 2 surface with RGBA8888 colour, 16-bit depth and continuous
    // rendering. It is inserted under the WebView and the WebView background is made transparent
    // so the camera shows through. A display listener is registered so rotations mark the geometry
    // dirty. Later calls only make the view visible again.
    private void ensureView() {
        if (gl != null) { gl.setVisibility(View.VISIBLE); return; }
        WebView wv = getBridge().getWebView();
        ViewGroup vg = (ViewGroup) wv.getParent();
        gl = new GLSurfaceView(getContext());
        // Keep the EGL context (and the camera texture) across pause.
        gl.setPreserveEGLContextOnPause(true);
        gl.setEGLContextClientVersion(2);
        gl.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        gl.setRenderer(this);
        gl.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        gl.setWillNotDraw(false);
        vg.addView(gl, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wv.setBackgroundColor(Color.TRANSPARENT);
        DisplayManager dm = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) dm.registerDisplayListener(this, main);
        gl.setVisibility(View.VISIBLE);
    }

    // After the install flow, the parked call is released and doStart is rerun with it. Otherwise
    // an active session is resumed; a failure is reported as a "lost" event with reason "resume".
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        if (pendingStart != null) {
            PluginCall c = pendingStart;
            pendingStart = null;
            getBridge().releaseCall(c);
            doStart(c);
        } else if (running && session != null) {
            try { session.resume(); gl.onResume(); geomDirty = true; }
            catch (Exception e) { nlog("resume: " + e); notifyLost("resume"); }
        }
    }

    // gl is paused only while running, because stop has already paused it otherwise. The session
    // is paused in either case.
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        if (gl != null && running) gl.onPause();
        if (session != null) session.pause();
    }

    // shutdownNow interrupts a running worker task, and queued scan or snapshot tasks never run.
    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        DisplayManager dm = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) dm.unregisterDisplayListener(this);
        closeSession();
        worker.shutdownNow();
    }

    // running is cleared before closing so the render thread stops using the session. Close errors
    // are ignored, and nulling the field makes doStart build a new one.
    private void closeSession() {
        running = false;
        if (session != null) { try { session.close(); } catch (Exception ignored) {} session = null; }
    }

    @Override public void onDisplayAdded(int d) { }
    @Override public void onDisplayRemoved(int d) { }
    // The new rotation and size are applied on the GL thread at the next frame.
    @Override public void onDisplayChanged(int d) { geomDirty = true; }

    @SuppressWarnings("deprecation")
    private int rotation() {
        return getActivity().getWindowManager().getDefaultDisplay().getRotation();
    }

    // Runs on the GL thread whenever the EGL context is (re)created.
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig cfg) {
        GLES20.glClearColor(0, 0, 0, 1);
        bg.create();
        // A new surface means a new context: the old texture is stale.
        texSet = false;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int w, int h) {
        GLES20.glViewport(0, 0, w, h);
        viewW = w; viewH = h;
        geomDirty = true;
    }

    // The order matters: the texture and geometry are set before update, the background is drawn
    // before any snapshot readback, and duplicate frames are dropped before tracking checks, the
    // pose, the scan and the planes.
    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        Session s = session;
        if (s == null || !running) return;

        // The session must know the texture name before update can write the camera image into it.
        if (!texSet) { s.setCameraTextureName(bg.getTextureId()); texSet = true; }
        if (geomDirty) { s.setDisplayGeometry(rotation(), viewW, viewH); geomDirty = false; }

        Frame frame;
        try { frame = s.update(); }
        catch (Exception e) { nlog("update: " + e); return; }

        bg.draw(frame);

        // Read back right after the background is drawn, on the render thread.
        if (wantSnap) { wantSnap = false; grabSnapshot(); }

        // With LATEST_CAMERA_IMAGE, update can return the same camera frame on consecutive draws;
        // skipping it avoids resending an identical pose.
        long ts = frame.getTimestamp();
        if (ts == lastFrameTs) return;       // no new frame from the camera yet
        lastFrameTs = ts;

        Camera cam = frame.getCamera();
        long now = System.currentTimeMillis();
        // While not tracking, only a "lost" event is sent, at most once per 300 ms, carrying the
        // failure reason name.
        if (cam.getTrackingState() != TrackingState.TRACKING) {
            if (now - lastLost > 300) {
                lastLost = now;
                notifyLost(cam.getTrackingFailureReason().name());
            }
            return;
        }

        cam.getViewMatrix(view, 0);
        // Near plane 0.05 m, far plane 400 m.
        cam.getProjectionMatrix(proj, 0, 0.05f, 400f);
        // -1 tells JS that no valid light estimate exists for this frame.
        float light = -1;
        LightEstimate le = frame.getLightEstimate();
        if (le.getState() == LightEstimate.State.VALID) light = le.getPixelIntensity();

        // "m" is 33 comma-separated numbers: 16 view values, 16 projection values, then light. The
        // builder is reused to avoid allocating on every frame.
        poseBuf.setLength(0);
        for (float v : view) poseBuf.append(v).append(',');
        for (float v : proj) poseBuf.append(v).append(',');
        poseBuf.append(light);
        JSObject pose = new JSObject();
        pose.put("m", poseBuf.toString());
        pose.put("t", frame.getTimestamp());
        notifyListeners("pose", pose);

        // lastScan advances even when scan finds no data, so a failed scan still waits scanMs
        // before retrying.
        if (now - lastScan >= scanMs && !busy) {
            lastScan = now;
            scan(frame);
        }
        if (now - lastPlanes >= 500) {
            lastPlanes = now;
            planes(s);
        }
    }

    // Used only on the GL thread.
    private final StringBuilder poseBuf = new StringBuilder(1024);
    private String lastLog = ""; private long lastLogT;
    // Drops a message identical to the previous one if it arrives within 1 s, then emits it as a
    // "log" event.
    private void nlog(String m) {
        long now = System.currentTimeMillis();
        if (m.equals(lastLog) && now - lastLogT < 1000) return;
        lastLog = m; lastLogT = now;
        JSObject o = new JSObject(); o.put("msg", m);
        notifyListeners("log", o);
    }
    private void notifyLost(String reason) {
        JSObject o = new JSObject(); o.put("reason", reason);
        notifyListeners("lost", o);
    }

    /** viewCorners maps the unit square (tl,tr,bl,br) to image coords. */
    private float[] viewCorners(Frame frame) {
        // out holds x,y pairs in the same tl, tr, bl, br order, as image-normalized coordinates.
        float[] in = {0, 0, 1, 0, 0, 1, 1, 1};
        float[] out = new float[8];
        frame.transformCoordinates2d(
            Coordinates2d.VIEW_NORMALIZED, in,
            Coordinates2d.IMAGE_NORMALIZED, out);
        return out;
    }

    private final StringBuilder mb = new StringBuilder(1024);

    // On the GL thread, copies the depth, label and camera images into plain arrays. The images
    // are closed in finally, while the worker resamples the copies and emits "scan".
    private void scan(Frame frame) {
        Image depthImg = null;
        Image semImg = null;
        Image camImg = null;
        try {
            float[] corners = viewCorners(frame);       // image-normalized
            float[] vm = view.clone(), pm = proj.clone();
            int gw = GRID_W;
            // Example: a 1080x2340 view gives gh = round(96*2340/1080) = 208; the result is never
            // below 8.
            int gh = Math.max(8, Math.round(gw * viewH / (float) viewW));

            short[] depth = null;
            int dw = 0, dh = 0;
            if (depthOn) {
                try {
                    depthImg = frame.acquireDepthImage16Bits();
                    dw = depthImg.getWidth(); dh = depthImg.getHeight();
                    Image.Plane pl = depthImg.getPlanes()[0];
                    // DEPTH16 is read as little-endian shorts. The row stride is in bytes, so it
                    // is halved, and the copy drops row padding so depth is packed as dw*dh.
                    ShortBuffer sb = pl.getBuffer().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    int rs = pl.getRowStride() / 2;
                    depth = new short[dw * dh];
                    for (int y = 0; y < dh; y++)
                        for (int x = 0; x < dw; x++)
                            depth[y * dw + x] = sb.get(y * rs + x);
                } catch (Exception e) { depth = null; }
            }

            byte[] labels = null;
            int sw = 0, sh = 0;
            float sky = -1;
            if (semOn) {
                try {
                    semImg = frame.acquireSemanticImage();
                    sw = semImg.getWidth(); sh = semImg.getHeight();
                    Image.Plane pl = semImg.getPlanes()[0];
                    ByteBuffer bb = pl.getBuffer();
                    // One label byte per pixel; the row stride is in bytes.
                    int rs = pl.getRowStride();
                    labels = new byte[sw * sh];
                    for (int y = 0; y < sh; y++)
                        for (int x = 0; x < sw; x++)
                            labels[y * sw + x] = bb.get(y * rs + x);
                    // sky stays -1 when semantics are off or the copy failed.
                    sky = frame.getSemanticLabelFraction(SemanticLabel.SKY);
                } catch (Exception ignored) { labels = null; }
            }

            byte[] nv21 = null;
            int cw = 0, ch = 0;
            if (wantJpeg) {
                try {
                    camImg = frame.acquireCameraImage();
                    cw = camImg.getWidth(); ch = camImg.getHeight();
                    nv21 = toNv21(camImg);          // byte copy before closing
                } catch (Exception ignored) {}
            }

            // Nothing to send: busy stays false, and finally still closes whatever images were
            // acquired.
            if (depth == null && labels == null && nv21 == null) return;

            // busy is set before submitting the task; the worker's finally clears it, or the catch
            // below does if execution fails.
            busy = true;
            // The worker sees only these copies and the cloned matrices, never arrays the render
            // thread later rewrites.
            final short[] fd = depth; final byte[] fs = labels; final byte[] fn = nv21;
            final int fdw = dw, fdh = dh;
            final int fsw = sw, fsh = sh, fcw = cw, fch = ch;
            final float fsky = sky;
            final int vw = viewW, vh = viewH;
            worker.execute(() -> {
                try {
                    JSObject o = new JSObject();
                    o.put("gw", gw); o.put("gh", gh); o.put("sky", fsky);
                    JSObject d = new JSObject();
                    d.put("dw", fdw); d.put("dh", fdh); d.put("sw", fsw); d.put("sh", fsh);
                    d.put("corners", String.format(Locale.US, "%.2f,%.2f %.2f,%.2f %.2f,%.2f %.2f,%.2f",
                        corners[0], corners[1], corners[2], corners[3], corners[4], corners[5], corners[6], corners[7]));
                    if (fd != null) {
                        // Debug stats use every 7th sample. dzero estimates the zero fraction: for
                        // 1000 samples, 143 are read, and 20 zeros give 20*7/1000 = 0.14. With no
                        // nonzero samples, dmin stays 65535 and dmax stays 0.
                        int min = 65535, max = 0, z = 0;
                        for (int i = 0; i < fd.length; i += 7) {
                            int v = fd[i] & 0xFFFF;
                            if (v == 0) z++; else { if (v < min) min = v; if (v > max) max = v; }
                        }
                        d.put("dmin", min); d.put("dmax", max); d.put("dzero", z * 7f / fd.length);
                    }
                    o.put("dbg", d);
                    // mb is used only on the worker thread.
                    mb.setLength(0);
                    for (float v : vm) mb.append(v).append(',');
                    for (float v : pm) mb.append(v).append(',');
                    o.put("m", mb.substring(0, mb.length() - 1));   // view+proj, 32 csv

                    if (fd != null) {
                        // Each cell centre (gx+.5)/gw, (gy+.5)/gh is mapped through the corners to
                        // image-normalized coords, scaled to depth pixels, clamped and sampled
                        // nearest. The result is stored row-major as little-endian 16-bit values.
                        ByteBuffer out = ByteBuffer.allocate(gw * gh * 2).order(ByteOrder.LITTLE_ENDIAN);
                        for (int gy = 0; gy < gh; gy++)
                            for (int gx = 0; gx < gw; gx++) {
                                float[] p = map(corners, (gx + .5f) / gw, (gy + .5f) / gh);
                                int dx = clamp((int)(p[0] * fdw), fdw);
                                int dy = clamp((int)(p[1] * fdh), fdh);
                                out.putShort(fd[dy * fdw + dx]);
                            }
                        o.put("depth", Base64.encodeToString(out.array(), Base64.NO_WRAP));
                    }
                    if (fs != null) {
                        // The same sampling as depth, but one label byte per cell.
                        byte[] out = new byte[gw * gh];
                        for (int gy = 0; gy < gh; gy++)
                            for (int gx = 0; gx < gw; gx++) {
                                float[] p = map(corners, (gx + .5f) / gw, (gy + .5f) / gh);
                                int sy = clamp((int)(p[1] * fsh), fsh);
                                out[gy * gw + gx] = fs[sy * fsw + clamp((int)(p[0] * fsw), fsw)];
                            }
                        o.put("labels", Base64.encodeToString(out, Base64.NO_WRAP));
                    }
                    // vw and vh were captured on the GL thread so the crop uses the view size from
                    // this frame.
                    if (fn != null) o.put("jpeg", jpegForView(fn, fcw, fch, corners, vw, vh));
                    notifyListeners("scan", o);
                } catch (Exception e) { nlog("scan worker: " + e); }
                finally { busy = false; }
            });
        } catch (Exception e) { nlog("scan: " + e); busy = false; }
        finally {
            if (depthImg != null) depthImg.close();
            if (semImg != null) semImg.close();
            if (camImg != null) camImg.close();
        }
    }

    // Maps v into 0..n-1; for example, p = 1.0 with n = 160 gives 160, which is clamped to 159.
    private static int clamp(int v, int n) { return v < 0 ? 0 : (v >= n ? n - 1 : v); }

    // Bilinear blend of the four corners. a moves along tl→tr by u, b moves along bl→br by u, and
    // the result moves from a to b by v. (0,0) gives tl and (1,1) gives br.
    private static float[] map(float[] c, float u, float v) {
        float ax = c[0] + (c[2] - c[0]) * u, ay = c[1] + (c[3] - c[1]) * u;
        float bx = c[4] + (c[6] - c[4]) * u, by = c[5] + (c[7] - c[5]) * u;
        return new float[]{ ax + (bx - ax) * v, ay + (by - ay) * v };
    }

    // Copies Y rows without stride padding, then interleaves V then U for each 2x2 block using
    // each plane's row and pixel strides. A 640x480 image gives 640*480*3/2 = 460800 bytes.
    private static byte[] toNv21(Image img) {
        int w = img.getWidth(), h = img.getHeight();
        byte[] out = new byte[w * h * 3 / 2];
        Image.Plane[] pl = img.getPlanes();
        ByteBuffer yb = pl[0].getBuffer(), ub = pl[1].getBuffer(), vb = pl[2].getBuffer();
        int yrs = pl[0].getRowStride();
        for (int y = 0; y < h; y++) { yb.position(y * yrs); yb.get(out, y * w, w); }
        int urs = pl[1].getRowStride(), ups = pl[1].getPixelStride();
        int vrs = pl[2].getRowStride(), vps = pl[2].getPixelStride();
        int o = w * h;
        for (int y = 0; y < h / 2; y++)
            for (int x = 0; x < w / 2; x++) {
                out[o++] = vb.get(y * vrs + x * vps);   // NV21: V,U
                out[o++] = ub.get(y * urs + x * ups);
            }
        return out;
    }

    /** Crops + downsizes the camera YUV to the view viewport, returns base64 JPEG. */
    private static String jpegForView(byte[] nv21, int cw, int ch, float[] c, int vw, int vh) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, cw, ch, null).compressToJpeg(new Rect(0, 0, cw, ch), 85, bo);
        Bitmap full = BitmapFactory.decodeByteArray(bo.toByteArray(), 0, bo.size());
        int ow = JPEG_W, oh = Math.max(16, Math.round(ow * vh / (float) vw));
        Matrix m = new Matrix();
        float[] src = {
            c[0] * cw, c[1] * ch,   c[2] * cw, c[3] * ch,   c[4] * cw, c[5] * ch
        };
        float[] dst = { 0, 0, ow, 0, 0, oh };
        m.setPolyToPoly(src, 0, dst, 0, 3);
        Bitmap out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(full, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        full.recycle();
        bo.reset();
        out.compress(Bitmap.CompressFormat.JPEG, 72, bo);
        out.recycle();
        return Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
    }

    // Lists tracked planes not merged into another. kind is 0 for upward, 1 for downward and 2
    // otherwise. Each entry is "kind,x,y,z,extentX,extentZ;" with the centre translation. total
    // counts every plane in any state.
    private void planes(Session s) {
        StringBuilder sb = new StringBuilder();
        for (Plane p : s.getAllTrackables(Plane.class)) {
            if (p.getTrackingState() != TrackingState.TRACKING || p.getSubsumedBy() != null) continue;
            int kind = p.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING ? 0 :
                       p.getType() == Plane.Type.HORIZONTAL_DOWNWARD_FACING ? 1 : 2;
            float[] t = p.getCenterPose().getTranslation();
            sb.append(String.format(Locale.US, "%d,%.3f,%.3f,%.3f,%.2f,%.2f;",
                kind, t[0], t[1], t[2], p.getExtentX(), p.getExtentZ()));
        }
        int total = 0;
        for (Plane p : s.getAllTrackables(Plane.class)) total++;
        JSObject o = new JSObject();
        o.put("list", sb.toString());
        o.put("total", total);
        notifyListeners("planes", o);
    }

    // Runs on the GL thread right after the background draw and reads the whole viewport. If stop
    // or a newer request has already taken snapCall, the pixels are dropped.
    private void grabSnapshot() {
        int w = viewW, h = viewH;
        IntBuffer buf = IntBuffer.allocate(w * h);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        PluginCall call;
        synchronized (this) { call = snapCall; snapCall = null; }
        if (call == null) return;
        worker.execute(() -> {
            try {
                int[] px = buf.array();
                // RGBA little-endian int -> ARGB for Bitmap (swap R and B), flipped vertically.
                int[] out = new int[w * h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) {
                        int p = px[y * w + x];
                        int r = p & 0xFF, b = (p >> 16) & 0xFF;
                        // GL rows start at the bottom, so row y lands at h-1-y. Example: p =
                        // 0xFF332211 (R 0x11, G 0x22, B 0x33) becomes 0xFF112233.
                        out[(h - 1 - y) * w + x] = (p & 0xFF00FF00) | (r << 16) | b;
                    }
                Bitmap bmp = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
                // Cap the long edge at 1280 px.
                float k = Math.min(1f, 1280f / Math.max(w, h));
                if (k < 1f) {
                    Bitmap r = Bitmap.createScaledBitmap(bmp,
                        Math.round(w * k), Math.round(h * k), true);
                    bmp.recycle(); bmp = r;
                }
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, bo);
                bmp.recycle();
                JSObject o = new JSObject();
                o.put("jpeg", Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP));
                call.resolve(o);
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()));
            } finally { getBridge().releaseCall(call); }
        });
    }
}
