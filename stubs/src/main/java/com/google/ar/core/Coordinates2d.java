// Stand-in for the phone's ARCore service and camera (see README): only what UfoArPlugin and
// ArBackground call, answered from the scene in ArScene.current.
package com.google.ar.core;

/**
 * Normalized coordinates run from 0 to 1 with (0, 0) top left; OpenGL's run from -1 to 1 with y
 * up. The camera texture holds the whole camera image.
 */
public enum Coordinates2d { IMAGE_NORMALIZED, TEXTURE_NORMALIZED, VIEW_NORMALIZED, OPENGL_NORMALIZED_DEVICE_COORDINATES }
