// Stand-in for the phone's ARCore service and camera (see README): only what UfoArPlugin and
// ArBackground call, answered from the scene in ArScene.current.
package com.google.ar.core;

/** A label image holds each pixel's label as its ordinal. */
public enum SemanticLabel { UNLABELED, SKY }
