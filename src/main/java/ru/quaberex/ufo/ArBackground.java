/*
 * Draws the camera image of an ARCore Frame as a full-screen background by sampling an external
 * OES texture onto a two-triangle quad. create() must run first on the GL thread: it makes the
 * texture, links the shader program and fills the corner positions, and getTextureId() hands out
 * the texture name. Each draw(frame) refreshes the texture coordinates when the display geometry
 * changes, skips frames with no camera image, and draws with depth testing and depth writes turned
 * off, so anything drawn afterwards lands on top.
 */
package ru.quaberex.ufo;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class ArBackground {
        /**
         * Screen corners in normalized device coordinates, in triangle-strip order: (-1,-1),
         * (1,-1), (-1,1), (1,1). Four vertices give two triangles that cover the whole viewport.
         */
        private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};
        private static final String VS = 
            "attribute vec4 a_Pos; attribute vec2 a_Tex; varying vec2 v_Tex;" +
            "void main() { gl_Position = a_Pos; v_Tex = a_Tex; }";
        /**
         * The extension directive needs the trailing newline because it must stand on its own
         * line. samplerExternalOES is the only sampler type that can read an external texture.
         */
        private static final String FS = 
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float; varying vec2 v_Tex; uniform samplerExternalOES u_Tex;" +
            "void main() { gl_FragColor = texture2D(u_Tex, v_Tex); }";

        private int program;
        /**
         * Client-side vertex arrays must be direct buffers in native byte order. quad keeps the
         * fixed corners and tex gets one texture coordinate pair per corner from ARCore.
         */
        private final FloatBuffer quad = buf(8);
        private final FloatBuffer tex = buf(8);
        /**
         * Stays -1 until create() has generated a GL texture name.
         */
        private int textureId = -1;
        private int aPos;
        private int aTex;
        private int uTex;

        private static FloatBuffer buf(int len) {
                // Four bytes per float, so buf(8) holds 32 bytes, which is four x,y pairs.
                return ByteBuffer.allocateDirect(len * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }

        int getTextureId() {
                return textureId;
        }

        void create() {
                final int[] a = new int[1];
                GLES20.glGenTextures(1, a, 0);
                textureId = a[0];
                // External textures allow only clamp-to-edge wrapping and non-mipmap filters, so
                // linear filtering with clamping is used.
                final int kind = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                GLES20.glBindTexture(kind, textureId);
                GLES20.glTexParameteri(kind, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(kind, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(kind, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(kind, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                program = GLES20.glCreateProgram();
                GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VS));
                GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FS));
                GLES20.glLinkProgram(program);
                aPos = GLES20.glGetAttribLocation(program, "a_Pos");
                aTex = GLES20.glGetAttribLocation(program, "a_Tex");
                uTex = GLES20.glGetUniformLocation(program, "u_Tex");
                // put() leaves the position at the end, so it is rewound before the buffer is
                // read.
                quad.put(QUAD).position(0);
        }

        private static int shader(int type, String src) {
                final int s = GLES20.glCreateShader(type);
                GLES20.glShaderSource(s, src);
                GLES20.glCompileShader(s);
                return s;
        }

        void draw(Frame frame) {
                // tex is written only here; until the first geometry change it holds the zeros
                // from allocation. ARCore maps each quad corner to the camera texture coordinate
                // that matches the current rotation and aspect ratio.
                if (frame.hasDisplayGeometryChanged()) {
                        // Both buffers are rewound so the transform reads and writes all four
                        // vertices from the start.
                        quad.position(0);
                        tex.position(0);
                        frame.transformCoordinates2d(
                                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, quad,
                                Coordinates2d.TEXTURE_NORMALIZED, tex);
                }
                // A zero timestamp means the camera has not produced an image yet, so nothing is
                // drawn.
                if (frame.getTimestamp() == 0) {
                        return;
                }
                // Rewound again because the GL pointer calls read from the current buffer
                // position.
                quad.position(0);
                tex.position(0);
                // With the test off the background can't be hidden, and with writes off it leaves
                // no depth values that would hide later geometry.
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glDepthMask(false);
                GLES20.glUseProgram(program);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
                // The sampler reads texture unit 0, the unit made active just above.
                GLES20.glUniform1i(uTex, 0);
                GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad);
                GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 0, tex);
                GLES20.glEnableVertexAttribArray(aPos);
                GLES20.glEnableVertexAttribArray(aTex);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(aPos);
                GLES20.glDisableVertexAttribArray(aTex);
                // Depth writes are turned back on for the drawing that follows.
                GLES20.glDepthMask(true);
        }
}
