// Stand-in for the phone's ARCore service and camera (see README): only what UfoArPlugin and
// ArBackground call, answered from the scene in ArScene.current.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the stand-in's camera sees and its tracking reports. A test sets the fields of current
 * before it starts the session; new ArScene() is the plain default scene.
 */
public final class ArScene {
    public static ArScene current = new ArScene();

    public ArCoreApk.Availability availability = ArCoreApk.Availability.SUPPORTED_INSTALLED;
    /** The user's answer to the install prompt that requestInstall opens. */
    public boolean acceptsInstall = true;
    public boolean depthSupported = true;
    public boolean semanticsSupported = true;
    public TrackingState tracking = TrackingState.TRACKING;
    public TrackingFailureReason failure = TrackingFailureReason.NONE;
    public Pose cameraPose = new Pose(new float[] {0, 0, 0}, new float[] {0, 0, 0, 1});
    /** Vertical field of view of the view, in degrees. */
    public float fovY = 60;
    /** Depth in millimetres, row by row. */
    public int depthW = 16, depthH = 12;
    public short[] depth = filled(new short[16 * 12], 2000);
    /** One SemanticLabel ordinal a pixel, row by row. */
    public int labelW = 16, labelH = 12;
    public byte[] labels = new byte[16 * 12];
    /** The camera image, landscape as the sensor gives it: YUV 4:2:0 with the planes Y, U, V in turn. */
    public int cameraW = 64, cameraH = 48;
    public byte[] cameraYuv = filled(new byte[64 * 48 * 3 / 2], 128);
    public List<Plane> planes = new ArrayList<>();

    private static short[] filled(short[] a, int v) { Arrays.fill(a, (short) v); return a; }
    private static byte[] filled(byte[] a, int v) { Arrays.fill(a, (byte) v); return a; }
}
