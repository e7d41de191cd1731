/*
 * Draws a bitmap as a GL texture through a transition shader, feeding per-frame transform values
 * (zoom, X and Y rotation, offset, type and two intensities) from a list of ImageTransition
 * frames. A frame list comes from setTransitionList or from JSON read by setTransitionFile, and
 * startTransition turns on automatic stepping. Each frame, onDrawPre advances the current frame by
 * its fps, and then onDraw uploads that frame's values as uniforms. seekTo instead picks a frame
 * from a time. The bitmap is fit-centered in the viewport unless explicit coordinates were given,
 * and an optional BlurRender draws the same image blurred underneath.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.gpuimage.ImageTransition;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 扭曲图片渲染器
 */
public class ImageTransitionRender extends BaseTextureRender {
    /**
     * JSON过渡动画文件路径
     */
    private String jsonPath;
    /**
     * Kept after upload so cleanTexture can rebuild the texture from it later.
     */
    private Bitmap image;
    private int imageWidth,imageHeight;
    private int imageTextureId;
    /**
     * Frame sequence; setTransitionList empties and refills it in place and never replaces it.
     */
    private List<ImageTransition> transitions = new ArrayList<>();
    /**
     * Frame whose values onDraw uploads; null means neutral values are sent (zoom 1, no rotation
     * or offset, type 0).
     */
    private ImageTransition currentTransition;

    private static final long MILLIS_PER_SECOND = 1000;
    /**
     * Wall-clock milliseconds when the current frame began; 0 means not started, so
     * updateNextTransition stamps it on first use.
     */
    private long frameTime;
    private int frameIndex;

    /**
     * Indices into UNIFORM_STRING and attached_uniforms; each must match the position of its name
     * there.
     */
    private static final int UNIFORM_SAMPLE = 0;
    private static final int UNIFORM_ANGLE_X = 1;
    private static final int UNIFORM_ANGLE_Y = 2;
    private static final int UNIFORM_ZOOM = 3;
    private static final int UNIFORM_SIZE = 4;
    private static final int UNIFORM_RATIO = 5;
    private static final int UNIFORM_OFFSET = 6;
    private static final int UNIFORM_TRANSITION_TYPE = 7;
    private static final int UNIFORM_INTENSITY = 8;
    private static final int UNIFORM_INTENSITY2 = 9;

    private static final String[] UNIFORM_STRING = {
            "inputImageTexture2",
    "angle_x",
    "angle_y",
    "zoomValue",
    "pixelsize",
    "ratio",
    "offset",
    "transitionType",
    "intensity",
    "intensity2"
    };
    /**
     * Uniform locations looked up by name once the program is compiled, indexed by the UNIFORM_
     * constants.
     */
    private int[] attached_uniforms = new int[UNIFORM_STRING.length];
    /**
     * Equals the length of UNIFORM_STRING, so the lookup loop fills every slot.
     */
    private static final int NUM_UNIFORMS = 10;
    /**
     * A non-zero value overrides the transition type of every frame in onDraw.
     */
    private int imageType;
    private BlurRender blurRender;
    private boolean backgroundBlur = false;
    /**
     * True when setImagePosition received a full coordinate array; the position matrix is then
     * identity instead of fit-center.
     */
    private boolean hasImagePosition = false;
    /**
     * True only between startTransition and stopTransition or a new list, and gates frame
     * stepping.
     */
    private boolean autoNext = false;

    public ImageTransitionRender() {
        setVertexShaderAssetPath("shader/transition_vertex.glsl");
        setFragmentShaderAssetPath("shader/transition_fragment.glsl");
    }


    @Override
    public void onCompileShader(int program) {
        super.onCompileShader(program);

        for (int i = 0; i < NUM_UNIFORMS; i++) {
            attached_uniforms[i] = GLES20.glGetUniformLocation(program,
                    UNIFORM_STRING[i]);
        }
    }

    /**
     * Empty body with no super call, so the base clearing step is skipped for this render.
     */
    @Override
    public void onClearDraw() {

    }

    @Override
    public void onDrawPre() {
        super.onDrawPre();
        // Steps the frame before onDraw reads currentTransition, so the uniforms reflect the frame
        // that is due now.
        updateNextTransition();
    }

    @Override
    public int draw(int textureId) {
        // Without a bitmap the pass is skipped and the input texture is returned unchanged.
        if (image == null) return textureId;
        return super.draw(textureId);
    }


    @Override
    public void onDraw() {
        // The blurred background is drawn before this render's own pass, so the image lands on top
        // of it.
        drawBlurRender();

        super.onDraw();

        // Aspect ratio of the viewport; for example, 1080x1920 gives 0.5625.
        GLES20.glUniform1f(attached_uniforms[UNIFORM_RATIO],(float)getWidth()/(float) getHeight());
        GLES20.glUniform2f(attached_uniforms[UNIFORM_SIZE],getWidth(),getHeight());

        if (currentTransition != null) {
            GLES20.glUniform1f(attached_uniforms[UNIFORM_ZOOM],currentTransition.getScale());
            // Frame angles are in degrees and the shader gets radians; for example, 90 becomes
            // about 1.571.
            GLES20.glUniform1f(attached_uniforms[UNIFORM_ANGLE_X],(float)(currentTransition.getRotationAngleX()*Math.PI/180));
            GLES20.glUniform1f(attached_uniforms[UNIFORM_ANGLE_Y],(float)(currentTransition.getRotationAngleY()*Math.PI/180));
            GLES20.glUniform2f(attached_uniforms[UNIFORM_OFFSET],currentTransition.getOffsetX(),currentTransition.getOffsetY());
            // imageType 0 uses the frame's own type, and any other value forces that type for
            // every frame.
            GLES20.glUniform1f(attached_uniforms[UNIFORM_TRANSITION_TYPE],imageType == 0?currentTransition.getType():imageType);
            GLES20.glUniform1f(attached_uniforms[UNIFORM_INTENSITY], currentTransition.getIntensity());
            GLES20.glUniform1f(attached_uniforms[UNIFORM_INTENSITY2],currentTransition.getIntensity2());
        }else {
            GLES20.glUniform1f(attached_uniforms[UNIFORM_ZOOM], 1);
            GLES20.glUniform1f(attached_uniforms[UNIFORM_ANGLE_X],0);
            GLES20.glUniform1f(attached_uniforms[UNIFORM_ANGLE_Y],0);
            GLES20.glUniform2f(attached_uniforms[UNIFORM_OFFSET],0,0);
            GLES20.glUniform1f(attached_uniforms[UNIFORM_INTENSITY], 0);
            GLES20.glUniform1f(attached_uniforms[UNIFORM_INTENSITY2],0);
            GLES20.glUniform1f(attached_uniforms[UNIFORM_TRANSITION_TYPE],0);
        }

    }

    private void drawBlurRender() {
        if (blurRender == null) {
            blurRender = new BlurRender();
        }

        // Sizes are pushed every frame, so the blur follows viewport and image changes even while
        // blur is off.
        blurRender.setViewPortSize(getWidth(),getHeight());
        blurRender.setImageWidth(imageWidth);
        blurRender.setImageHeight(imageHeight);

        if (imageTextureId > 0 && backgroundBlur) blurRender.draw(imageTextureId);
    }

    @Override
    public int getBindTextureId() {
        return imageTextureId;
    }

    @Override
    public int onBindTextureUnit() {
        return 1;
    }

    public void setImage(Bitmap image) {
        // The same bitmap skips reupload only while a texture exists; after cleanTexture zeroes
        // the id, the same bitmap is loaded again.
        if (this.image == image && imageTextureId>0) {
            return ;
        }
        this.image = image;
        // The old texture is deleted before loading, so replacing the bitmap does not leave two
        // textures alive.
        GlUtils.deleteTexture(imageTextureId);
        imageTextureId = 0;

        // Passing null leaves no texture, which makes draw return its input unchanged.
        if (this.image == null) return;

        imageTextureId = GlUtils.loadTexture(image);
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        updateImageMatrix();

    }

    private void updateImageMatrix() {
        if (hasImagePosition) {
            setPositionMatrix(MatrixUtils.newMatrix());
        }else {
            float[] matrix = MatrixUtils.newMatrix();
            // Fit-center depends on both the image and viewport sizes, so it is recomputed
            // whenever setImage or setImagePosition runs.
            MatrixUtils.getFitCenterMatrix(matrix,imageWidth,imageHeight,getWidth(),getHeight());
            setPositionMatrix(matrix);
        }
    }

    /**
     * 设置过渡文件
     * @param path
     */
    public void setTransitionFile(String path) {
        // A path equal to the stored one is not reread and playback is kept; any other path
        // replaces the list and resets playback.
        if (path != null && !path.equals(jsonPath)) {
            String content = FileUtils.readFile(path);
            List<ImageTransition> list = ImageTransition.parse(content);
            setTransitionList(list);
        }else if (path == null){
            setTransitionList(null);
        }

        jsonPath = path;
    }

    /**
     * 设置过渡帧序列
     * @param transitions
     */
    public void setTransitionList(List<ImageTransition> transitions) {
        // A list with equal elements is ignored, which keeps the current playback position.
        if(this.transitions.equals(transitions)) return;
        this.transitions.clear();
        ListUtils.addAll(this.transitions,transitions);
        // Any new list stops playback and clears the current frame, so startTransition must be
        // called again.
        autoNext = false;
        frameIndex = 0;
        frameTime = 0;
        currentTransition = null;
    }

    /**
     * 开始过渡动画
     */
    public void startTransition() {
        // With no frames there is nothing to step, so autoNext stays false.
        if (transitions.size()<=0) return;
        autoNext = true;
        frameIndex = 0;
        frameTime = 0;
    }

    public void stopTransition() {
        // frameIndex is kept here, but startTransition restarts from frame 0.
        autoNext = false;
        frameTime = 0;
    }

    /**
     * 背景模糊
     * @param blur
     */
    public void setBlurBackground(boolean blur) {
        backgroundBlur = blur;
    }

    public void setImagePosition(float[] position) {
        // Only exactly COORDINATE_LENGTH values are accepted. Anything else falls back to fit-center.
        boolean isEmpty = position == null || position.length != COORDINATE_LENGTH;
        if (isEmpty) {
            hasImagePosition = false;
        }else {
            hasImagePosition = true;
            setPositionCoordinates(position);
        }
        updateImageMatrix();
    }

    private void updateNextTransition() {
        // Stepping stops after the last frame, and currentTransition stays on the last one.
        if (!autoNext) return;
        if(frameIndex>=transitions.size()) return;
        currentTransition = transitions.get(frameIndex);
        if (frameTime <= 0) frameTime = System.currentTimeMillis();
        long time = System.currentTimeMillis() - frameTime;
        // A frame lasts 1000/fps ms; at 25 fps, 39 ms gives 975 and waits, while 40 ms gives 1000
        // and advances.
        if (time*currentTransition.getFps() < MILLIS_PER_SECOND) return;
        frameTime = System.currentTimeMillis();
        frameIndex ++;
    }

    public void seekTo(long seekTime,boolean repeat) {
        if (transitions.size() <= 0) return;
        seekTime = seekTime<0? 0:seekTime;
        // The frame index is computed from time using the first frame's fps; 300 ms at 25 fps
        // gives 7.5, which truncates to 7.
        frameIndex = (int)(seekTime * transitions.get(0).getFps() / (float) MILLIS_PER_SECOND);

        int count = frameIndex/transitions.size();
        int offset = frameIndex%transitions.size();
        // Past the end, repeat wraps and otherwise the last frame is held; with 5 frames, index 7
        // becomes 2 with repeat and 4 without.
        frameIndex = (count>=1 && !repeat)? transitions.size()-1 : offset;
        currentTransition = transitions.get(frameIndex);
        // The timer restarts so that automatic stepping, if on, counts the new frame's duration
        // from now.
        frameTime = System.currentTimeMillis();
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    @Override
    public void cleanTexture() {
        super.cleanTexture();
        GlUtils.deleteTexture(imageTextureId);
        imageTextureId = 0;
        if (blurRender != null) blurRender.cleanTexture();

        // The reload is deferred through runOnDraw and reuses the kept bitmap, which setImage
        // reloads because the id is now 0.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                setImage(image);
            }
        });
    }

    @Override
    public void release() {
        super.release();
        transitions.clear();
        image = null;
        if (blurRender != null) blurRender.release();
        blurRender= null;
    }


}
