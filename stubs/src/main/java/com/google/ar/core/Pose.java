// Stand-in for the phone's ARCore service and camera (see README): only what UfoArPlugin and
// ArBackground call, answered from the scene in ArScene.current.
package com.google.ar.core;

/** A translation in metres and a rotation as the quaternion x, y, z, w. */
public class Pose {
    final float[] t, q;

    public Pose(float[] translation, float[] rotation) {
        t = translation.clone();
        q = rotation.clone();
    }

    public float[] getTranslation() { return t.clone(); }
}
