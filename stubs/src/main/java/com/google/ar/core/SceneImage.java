// Stand-in for the phone's ARCore service and camera (see README): only what UfoArPlugin and
// ArBackground call, answered from the scene in ArScene.current.
package com.google.ar.core;

import android.media.Image;

import java.nio.ByteBuffer;

/** An image of the scene, as the phone's camera and depth sensor hand them out. */
final class SceneImage extends Image {
    private final int format, width, height;
    private final long timestamp;
    private final Image.Plane[] planes;

    SceneImage(int format, int width, int height, long timestamp, Image.Plane... planes) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        this.planes = planes;
    }

    static Image.Plane plane(byte[] data, int offset, int rowStride, int pixelStride) {
        ByteBuffer b = ByteBuffer.wrap(data, offset, data.length - offset).slice();
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return b; }
        };
    }

    @Override public int getFormat() { return format; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Image.Plane[] getPlanes() { return planes; }
    /** The buffers belong to the scene; nothing is held to release. */
    @Override public void close() { }
}
