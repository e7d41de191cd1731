/*
 * Runs the preview's GL work for each frame on the render thread. init must run first, with the GL
 * context current. onInputSizeChanged must run before drawFrame, since it allocates the 2D texture
 * that drawFrame renders the camera's OES texture into. The optional listener may turn that
 * texture into another one. Whichever texture results is drawn to the window by the screen
 * renderer at the size given to onSurfaceChanged, and is also returned to the caller.
 */
package com.jalnelix.android.lib.media.mediakit.camera.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.camera.util.BufferUtils;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

import java.nio.FloatBuffer;

/**
 * The preview's GL work on the render thread: the camera's OES texture is drawn, with its
 * transform, into a 2D texture at the input size; the listener processes that texture (beauty,
 * filter); the result is drawn onto the window surface and returned for the recorder.
 */
class GlFrameRenderer {
    /**
     * Passes each position through unchanged and transforms the texture coordinate by the
     * SurfaceTexture's matrix, which corrects the camera frame's orientation and crop.
     */
    private static final String OES_VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    textureCoordinate = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * Camera frames arrive as external OES textures, which need this extension and a
     * samplerExternalOES sampler rather than sampler2D.
     */
    private static final String OES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputTexture, textureCoordinate);\n" +
            "}\n";

    private final TextureRenderer screenRenderer = new TextureRenderer();
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private int oesProgram;
    private int positionLocation;
    private int textureCoordLocation;
    private int texMatrixLocation;
    private int framebuffer;
    private int frameTexture;
    private int inputWidth;
    private int inputHeight;

    /**
     * Creates the OES program, its attribute and uniform locations, and one framebuffer that every
     * later frame reuses.
     */
    void init() {
        vertexBuffer = BufferUtils.createFloatBuffer(BufferUtils.VERTEX_COORDS);
        textureBuffer = BufferUtils.createFloatBuffer(BufferUtils.TEXTURE_COORDS);
        oesProgram = GlUtils.createProgram(OES_VERTEX_SHADER, OES_FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(oesProgram, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(oesProgram, "aTextureCoord");
        texMatrixLocation = GLES20.glGetUniformLocation(oesProgram, "uTexMatrix");
        framebuffer = GlUtils.createFramebuffer();
    }

    /**
     * Size of the frame handed to the listener and the recorder.
     */
    void onInputSizeChanged(int width, int height) {
        inputWidth = width;
        inputHeight = height;
        // The old texture is replaced, not resized, so a size change frees its memory first. The
        // screen renderer then learns the new input size.
        GlUtils.deleteTexture(frameTexture);
        frameTexture = GlUtils.createTexture();
        GlUtils.allocateTexture(frameTexture, width, height);
        screenRenderer.setInputSize(width, height);
    }

    /**
     * Size of the window surface.
     */
    void onSurfaceChanged(int width, int height) {
        screenRenderer.setOutputSize(width, height);
    }

    int drawFrame(int oesTextureId, float[] texMatrix, CameraRenderer.RenderListener listener) {
        // Binds frameTexture as the framebuffer's colour target, and sets the viewport to the
        // input size so the draw fills it exactly.
        GlUtils.attachTexture(framebuffer, frameTexture);
        GLES20.glViewport(0, 0, inputWidth, inputHeight);
        GLES20.glUseProgram(oesProgram);
        // Both buffers are rewound before each use, because glVertexAttribPointer reads from the
        // current position and the same buffers go on to the screen renderer.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        // Four vertices as a triangle strip cover the whole target with two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GlUtils.bindFramebuffer(0);

        int result = frameTexture;
        if (listener != null) {
            // The listener gets the copied 2D frame and returns the texture to show. That may be
            // frameTexture itself or one it drew into.
            result = listener.onProcessFrame(frameTexture, inputWidth, inputHeight);
        }
        // The window framebuffer is bound again, because the listener may have left its own
        // framebuffer bound.
        GlUtils.bindFramebuffer(0);
        screenRenderer.draw(result, vertexBuffer, textureBuffer);
        return result;
    }
}
