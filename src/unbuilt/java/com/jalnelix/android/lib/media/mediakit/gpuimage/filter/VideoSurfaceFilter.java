/*
 * Feeds a second, external texture into the base filter's draw. On the first program load it
 * builds a Timeline holding the transform clip, a VideoExporter over that timeline, and a
 * SurfaceTexture on textureId2 that the exporter takes as input texture. Each draw latches the
 * newest frame and binds it beside the main input. onDestroy drops the exporter and the surface
 * texture, so the next program load rebuilds them.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.core.VideoExporter;
import com.jalnelix.android.lib.media.mediakit.core.render.LayerRenderer;
import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;
import com.jalnelix.android.lib.media.mediakit.core.render.TimelineClip;

public class VideoSurfaceFilter extends VertexCoords implements SurfaceTexture.OnFrameAvailableListener {
    int textureId2;
    int secondTextureLocation;

    LayerRenderer source;
    TimelineClip transform;
    VideoExporter renderer;
    SurfaceTexture surfaceTexture;

    private void ensureProgram() {
        // Half the source width is used, divided as an int first: a 1920×1080 source gives
        // 960/1080 ≈ 0.889.
        float inputRatio = 1f * (source.getWidth() / 2) / source.getHeight();
        float outputRatio = 1f * getWidth() / getHeight();
        int bw = getWidth(), bh = getHeight();
        float fitted;
        float full;
        // The scale makes the fitted side fill the output. For a 1080×1920 output, 0.5625 < 0.889,
        // so fitted = 1080 / 0.889 ≈ 1215 and full = 1920, giving a scale of about 1.58 on both
        // axes.
        if (outputRatio > inputRatio) {
            fitted = bh * inputRatio;
            full = bw;
        } else {
            fitted = bw / inputRatio;
            full = bh;
        }
        float scale = full / fitted;
        transform.setScaleX(scale);
        transform.setScaleY(scale);
        transform.setAspect(inputRatio);
        transform.setTransformType(1);

        Timeline timeline = new Timeline(getWidth(), getHeight());
        timeline.getRoot().addChild(transform);
        renderer = new VideoExporter(timeline);
        renderer.setEnabled(true);

        surfaceTexture = new SurfaceTexture(textureId2);
        surfaceTexture.setDefaultBufferSize(getWidth(), getHeight());
        renderer.setInputTexture(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    public void updateProgram() {
        if (renderer != null) {
            renderer.startExport();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (renderer != null) {
            renderer.getFrameCount();
            renderer = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    public void findLocations(int id) {
        super.findLocations(id);
        // The pipeline is built only when no exporter exists, so later locations lookups reuse it
        // until onDestroy clears it.
        if (renderer==null){
            ensureProgram();
            updateProgram();
        }
        secondTextureLocation = GLES20.glGetUniformLocation(id, "inputImageTexture2");
    }

    @Override
    public void bindDrawState() {
        // The frame must be latched before drawing. This needs surfaceTexture, which findLocations
        // creates when the program first loads inside process.
        surfaceTexture.updateTexImage();
        super.bindDrawState();
        // The second texture uses unit 3, and its sampler is given the matching index 3. The
        // surface texture owns it, so it is an external texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId2);
        GLES20.glUniform1i(secondTextureLocation, 3);
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

    }
}
