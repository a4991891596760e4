// Stand-in for the phone's ARCore service and camera (see README): only what UfoArPlugin and
// ArBackground call, answered from the scene in ArScene.current.
package com.google.ar.core;

public class LightEstimate {
    public enum State { NOT_VALID, VALID }

    private final State state;
    private final float intensity;

    LightEstimate(State state, float intensity) {
        this.state = state;
        this.intensity = intensity;
    }

    public State getState() { return state; }

    public float getPixelIntensity() { return intensity; }
}
