/*
 * Overlays a looping video on the base texture with a screen blend. The constructor builds a
 * TrackLayer for the video with a shader effect that takes color from each frame's left half and
 * alpha from its right half, and creates an OES texture. On the first shader compile,
 * createVideoPlayer fits the layer to the render size, connects a MediaPlayer to a SurfaceTexture
 * on that texture, and starts playback. Each draw latches the newest frame and binds it on unit 3
 * beside the base texture. cleanTexture releases the player and the surface, so the next compile
 * builds them again.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.core.MediaPlayer;
import com.jalnelix.android.lib.media.mediakit.core.render.RootLayer;
import com.jalnelix.android.lib.media.mediakit.core.render.SpecialShaderEffect;
import com.jalnelix.android.lib.media.mediakit.core.render.TrackLayer;
import com.jalnelix.android.lib.media.mediakit.core.render.VideoEffect;
import com.jalnelix.android.lib.media.mediakit.core.source.MediaSource;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

/**
 * 动态效果
 */
public class DynamicRender extends BaseTextureRender implements SurfaceTexture.OnFrameAvailableListener{

    /**
     * Screen blend: 1 - (1 - a)(1 - b), so black in either input leaves the other unchanged. The
     * video is sampled with y flipped, and alpha is forced to 1.
     */
    private static final String FRAGMENT_SHADER_EXT =  "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            " void main() {\n" +
            "    vec2 uv = textureCoordinate;\n" +
            "    vec4 rgba1 = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    uv.y = 1.0 - uv.y;\n" +
            "    vec4 rgba2 = texture2D(inputImageTexture2, uv);\n" +
            "    gl_FragColor = 1.0 - (1.0 - rgba1) * (1.0 - rgba2);\n" +
            "    gl_FragColor.a = 1.0;\n" +
            "}\n";
    
    /**
     * For frames holding two halves side by side, x is halved to sample the left half and shifted
     * by 0.5 for the right. For example, output x = 0.5 reads 0.25 and 0.75, and the right half's
     * blue channel becomes alpha.
     */
    private final String FRAGMENT_SHADER_HALF_VIDEO = "precision mediump float;\n" +
                                                 "varying highp vec2 textureCoordinate;\n" +
                                                 "uniform sampler2D inputImageTexture;\n" +
                                                 "void main()\n" +
                                                 "{\n" +
                                                 "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                                                 "    vec4 leftColor = texture2D(inputImageTexture, vec2(textureCoordinate.x / 2.0, textureCoordinate.y));\n" +
                                                 "    vec4 rightColor = texture2D(inputImageTexture, vec2(textureCoordinate.x / 2.0 + 0.5, textureCoordinate.y));\n" +
                                                 "    gl_FragColor = vec4(leftColor.rgb, rightColor.b);\n" +
                                                 "}\n";
    MediaPlayer mediaPlayer;
    SurfaceTexture surfaceTexture;
    MediaSource dynamicSource;
    TrackLayer trackLayer;

    /**
     * The SurfaceTexture writes video frames into this OES texture; cleanTexture does not delete
     * it, so a rebuilt SurfaceTexture reuses the same id.
     */
    int videoTextureId;

    int textureUniform2;

    public DynamicRender(String dynamicPath) {
        super();

        setFragmentShader(FRAGMENT_SHADER_EXT);

        dynamicSource = new MediaSource(dynamicPath);
        trackLayer = new TrackLayer(dynamicSource);
        // 设置视频轨有效
        trackLayer.setVideoTrackEnable(true);
        // 设置音频轨无效
        trackLayer.setAudioTrackEnable(false);
        // 设置内容类型，TrackLayer可以是区域，也可以是视频或图片
        trackLayer.setContentType(2);

        // 定制视频效果，左半边取颜色，右半边取Alpha通道，详情见FRAGMENT_SHADER_HALF_VIDEO
        SpecialShaderEffect shaderEffect = new SpecialShaderEffect();
        shaderEffect.setFragmentShaderCode(FRAGMENT_SHADER_HALF_VIDEO);

        VideoEffect videoEffect = new VideoEffect();
        videoEffect.setStartTimeMs(0);
        videoEffect.setEndTimeMs(dynamicSource.getVideoDurationMs());
        videoEffect.setStartEffect(shaderEffect);
        trackLayer.addVideoEffect(videoEffect);

        trackLayer.setStartTimeMs(0);
        trackLayer.setEndTimeMs(dynamicSource.getVideoDurationMs());

        videoTextureId = GlUtils.createOesTexture();
    }

    private void createVideoPlayer() {
        // Width is halved because each frame holds its color and alpha halves side by side; for
        // example, 1440x1280 gives 720x1280 content with a ratio of 0.5625.
        int dynamicWidth = dynamicSource.getWidth() / 2;
        int dynamicHeight = dynamicSource.getHeight();
        float dynamicRatio = dynamicWidth / (float) dynamicHeight;
        float widgetScreenRatio = getWidth() / (float) getHeight();

        int mWidth = getWidth();
        int mHeight = getHeight();

        float scale;

        // For a 1080x1080 output, 1 > 0.5625, so scale = 1080 / (1080 * 0.5625) ≈ 1.78. For
        // 1080x1920 the ratios are equal, and the else branch gives 1920 / (1080 / 0.5625) = 1.
        if (widgetScreenRatio > dynamicRatio) {
            scale = mWidth / (mHeight * dynamicRatio);
        } else {
            scale = mHeight / (mWidth / dynamicRatio);
        }

        // 设置轨道图层缩放比例
        trackLayer.setScaleX(scale);
        trackLayer.setScaleY(scale);
        // 设置内容宽高比例，宽度/高度
        trackLayer.setContentRatio(dynamicWidth / (float)dynamicHeight);
        trackLayer.setContentType(1);

        RootLayer rootLayer = new RootLayer(getWidth(), getHeight());
        rootLayer.getMainLayer().addLayer(trackLayer);

        mediaPlayer = new MediaPlayer(rootLayer);
        mediaPlayer.setRepeat(true);

        // The surface feeds videoTextureId, and its buffer is sized to the render output rather
        // than to the video.
        surfaceTexture = new SurfaceTexture(videoTextureId);
        surfaceTexture.setDefaultBufferSize(getWidth(), getHeight());
        mediaPlayer.addPreview(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
    }


    @Override
    public void onCompileShader(int programId) {
        super.onCompileShader(programId);
        // The player is built only when absent: once per compile after construction or after
        // cleanTexture has nulled it.
        if(mediaPlayer == null) {
            createVideoPlayer();
            play();
        }
        textureUniform2 = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
    }

    @Override
    public void onDraw() {
        // Latches the newest video frame into the OES texture before drawing. It needs the surface
        // built by onCompileShader since the last cleanTexture.
        surfaceTexture.updateTexImage();
        super.onDraw();

        // The value passed to glUniform1i must match the unit activated here (3).
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId);
        GLES20.glUniform1i(textureUniform2, 3);
    }

    public void play() {
        if(mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Unlike play, pause and restart need an existing player: a compile must have run, with no
     * cleanTexture since.
     */
    public void pause() {
        mediaPlayer.pause();
    }

    public void restart() {
        mediaPlayer.start();
    }

    @Override
    public void cleanTexture() {
        // The player is released before its surface, and both are nulled so onCompileShader
        // recreates them.
        super.cleanTexture();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

    }
}
