// Stand-in for the phone's ARCore service and camera (see README): only what UfoArPlugin and
// ArBackground call, answered from the scene in ArScene.current.
package com.google.ar.core;

public class Camera {
    private final TrackingState state;
    private final TrackingFailureReason failure;
    private final Pose pose;
    private final float fovY;
    private final int viewW, viewH;

    Camera(ArScene scene, int viewW, int viewH) {
        state = scene.tracking;
        failure = scene.failure;
        pose = scene.cameraPose;
        fovY = scene.fovY;
        this.viewW = viewW;
        this.viewH = viewH;
    }

    public TrackingState getTrackingState() { return state; }

    public TrackingFailureReason getTrackingFailureReason() { return failure; }

    /** The inverse of the camera's pose, column-major: the rotation transposed, then -R^T t. */
    public void getViewMatrix(float[] m, int offset) {
        float x = pose.q[0], y = pose.q[1], z = pose.q[2], w = pose.q[3];
        float[][] r = {
            {1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w)},
            {2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w)},
            {2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)}};
        for (int i = 0; i < 3; i++) {
            float t = 0;
            for (int j = 0; j < 3; j++) {
                m[offset + j * 4 + i] = r[j][i];
                t -= r[j][i] * pose.t[j];
            }
            m[offset + 12 + i] = t;
            m[offset + i * 4 + 3] = 0;
        }
        m[offset + 15] = 1;
    }

    /** A perspective projection for the view's aspect and the scene's field of view. */
    public void getProjectionMatrix(float[] m, int offset, float near, float far) {
        float f = (float) (1 / Math.tan(Math.toRadians(fovY) / 2));
        for (int i = 0; i < 16; i++) m[offset + i] = 0;
        m[offset] = f * viewH / viewW;
        m[offset + 5] = f;
        m[offset + 10] = (far + near) / (near - far);
        m[offset + 11] = -1;
        m[offset + 14] = 2 * far * near / (near - far);
    }
}
