// Stand-in for the phone's ARCore service and camera (see README): only what UfoArPlugin and
// ArBackground call, answered from the scene in ArScene.current.
package com.google.ar.core;

/** A plane of the scene; a test puts it into ArScene.current.planes. */
public class Plane {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    private final Type type;
    private final Pose center;
    private final float extentX, extentZ;
    public TrackingState trackingState = TrackingState.TRACKING;
    /** The plane that took this one over, or null. */
    public Plane subsumedBy;

    public Plane(Type type, Pose center, float extentX, float extentZ) {
        this.type = type;
        this.center = center;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public TrackingState getTrackingState() { return trackingState; }

    public Plane getSubsumedBy() { return subsumedBy; }

    public Type getType() { return type; }

    public Pose getCenterPose() { return center; }

    public float getExtentX() { return extentX; }

    public float getExtentZ() { return extentZ; }
}
