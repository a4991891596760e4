// Stand-in for the phone's ARCore service and camera (see README): only what UfoArPlugin and
// ArBackground call, answered from the scene in ArScene.current.
package com.google.ar.core;

/** The modes that a session runs with; an unset depth or semantic mode is off. */
public class Config {
    public enum UpdateMode { LATEST_CAMERA_IMAGE }
    public enum FocusMode { AUTO }
    public enum PlaneFindingMode { HORIZONTAL_AND_VERTICAL }
    public enum LightEstimationMode { AMBIENT_INTENSITY }
    public enum DepthMode { AUTOMATIC }
    public enum SemanticMode { ENABLED }

    UpdateMode updateMode;
    FocusMode focusMode;
    PlaneFindingMode planeFindingMode;
    LightEstimationMode lightEstimationMode;
    DepthMode depthMode;
    SemanticMode semanticMode;

    public Config setUpdateMode(UpdateMode m) { updateMode = m; return this; }

    public Config setFocusMode(FocusMode m) { focusMode = m; return this; }

    public Config setPlaneFindingMode(PlaneFindingMode m) { planeFindingMode = m; return this; }

    public Config setLightEstimationMode(LightEstimationMode m) { lightEstimationMode = m; return this; }

    public Config setDepthMode(DepthMode m) { depthMode = m; return this; }

    public Config setSemanticMode(SemanticMode m) { semanticMode = m; return this; }
}
