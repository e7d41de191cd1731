/*
 * Draws a mask bitmap, fitted to the output, together with a sequence of ImageTransition steps
 * that drive rotation, zoom, offset, type and intensity uniforms. Without a mask bitmap, process
 * returns the input untouched. Each draw first renders the mask through a MaskRenderHelper, then
 * steps the animation by wall-clock time and writes the uniforms for the current transition.
 * onDestroy deletes the mask texture and queues a reload from the kept bitmap, while onRelease
 * drops the bitmap and the animation list.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.gpuimage.ImageTransition;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.util.List;

/**
 * 转场过渡效果 和 显示遮罩2个合二为一
 */
public class TransitionFilter extends GpuFilter {
    private static final String[] UNIFORM_NAMES = new String[]{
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

    private Bitmap maskBitmap;
    private int maskTexture;

    private MaskRenderHelper renderHelper;

    /**
     * Parallel to UNIFORM_NAMES: uniformLocations[k] holds the location of UNIFORM_NAMES[k], so
     * the numeric indices used below must follow that array's order.
     */
    private int[] uniformLocations = new int[UNIFORM_NAMES.length];

    private int bitmapWidth;
    private int bitmapHeight;

    private boolean useMask;
    // 透传
    private boolean useIdentityMatrix;

    private boolean animating;
    /**
     * A nonzero value overrides the type of every transition; 0 uses each transition's own type.
     */
    private int transitionType;

    private List<ImageTransition> animations;

    private int animationIndex;
    private long animationStartTime;

    private ImageTransition currentAnimation;

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        for (int i = 0; i < UNIFORM_NAMES.length; ++i) {
            uniformLocations[i] = GLES20.glGetUniformLocation(program, UNIFORM_NAMES[i]);
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        advanceAnimation();
    }

    @Override
    public int process(int inputTexture) {
        // 没有遮罩时，直接返回
        if (maskBitmap == null) {
            return inputTexture;
        }
        return super.process(inputTexture);
    }

    @Override
    public void onDrawPrepared() {
        // 初始化资源
        prepareRenderHelper();

        super.onDrawPrepared();

        advanceAnimation();

        // Output aspect ratio, for example 1080x1920 gives 0.5625; pixelsize then gets the output
        // size in pixels.
        GLES20.glUniform1f(uniformLocations[5], getWidth() * 1.0f / getHeight());
        GLES20.glUniform2f(uniformLocations[4], getWidth(), getHeight());

        if (currentAnimation != null) {
            GLES20.glUniform1f(uniformLocations[3], currentAnimation.getScale());
            // Degrees are converted to radians, so 90 becomes about 1.5708.
            GLES20.glUniform1f(uniformLocations[1], (float) (currentAnimation.getRotationAngleX() * Math.PI / 180));
            GLES20.glUniform1f(uniformLocations[2], (float) (currentAnimation.getRotationAngleY() * Math.PI / 180));
            GLES20.glUniform2f(uniformLocations[6], currentAnimation.getOffsetX(), currentAnimation.getOffsetY());
            GLES20.glUniform1f(uniformLocations[7], transitionType == 0 ? currentAnimation.getType() : transitionType);
            GLES20.glUniform1f(uniformLocations[8], currentAnimation.getIntensity());
            GLES20.glUniform1f(uniformLocations[9], currentAnimation.getIntensity2());
        } else {
            // With no current transition, neutral values are used: zoom 1, no rotation or offset,
            // and type and intensities 0.
            GLES20.glUniform1f(uniformLocations[3], 1f);
            GLES20.glUniform1f(uniformLocations[1], 0);
            GLES20.glUniform1f(uniformLocations[2], 0);
            GLES20.glUniform2f(uniformLocations[6], 0, 0);
            GLES20.glUniform1f(uniformLocations[8], 0);
            GLES20.glUniform1f(uniformLocations[9], 0);
            GLES20.glUniform1f(uniformLocations[7], 0);
        }
    }

    private void prepareRenderHelper() {
        if (renderHelper == null) {
            renderHelper = new MaskRenderHelper();
        }
        renderHelper.onOutputSizeChanged(getWidth(), getHeight());
        renderHelper.setBitmapWidth(bitmapWidth);
        renderHelper.setBitmapHeight(bitmapHeight);
        // The mask is drawn only when a texture has been loaded and masking is on.
        if (maskTexture > 0 && useMask) {
            renderHelper.process(maskTexture);
        }
    }

    @Override
    public int getInputCount() {
        // 只用一张纹理
        return 1;
    }

    @Override
    public int getTextureId() {
        return maskTexture;
    }

    public void setMaskBitmap(Bitmap maskBitmap) {
        // Setting the same bitmap again is skipped only while its texture exists; once onDestroy
        // has zeroed maskTexture, the same bitmap is uploaded again.
        if (this.maskBitmap == maskBitmap && maskTexture > 0) {
            return;
        }
        this.maskBitmap = maskBitmap;
        // 删除旧纹理
        GlUtils.deleteTexture(maskTexture);

        maskTexture = 0;
        // A null bitmap leaves no mask texture, and process then returns its input.
        if (maskBitmap == null) {
            return;
        }

        // 创建新纹理
        maskTexture = GlUtils.loadTexture(maskBitmap);
        useMask = true;

        bitmapWidth = maskBitmap.getWidth();
        bitmapHeight = maskBitmap.getHeight();

        updateMask();
    }

    @Override
    public void onEnable() {

    }

    private void updateMask() {
        if (useIdentityMatrix) {
            // 透传
            setTransformMatrix(MatrixUtils.newMatrix());
            return;
        }

        float[] transformMatrix = MatrixUtils.newMatrix();
        // Fit-center mapping from the bitmap size to the output size; it is computed when the mask
        // is set, using the output size known at that moment.
        MatrixUtils.getFitCenterMatrix(transformMatrix,
                bitmapWidth, bitmapHeight,
                getWidth(), getHeight());
        setTransformMatrix(transformMatrix);
    }

    private void advanceAnimation() {
        if (!animating) {
            return;
        }
        // Once every transition has played, currentAnimation stays on the last one.
        if (animationIndex >= animations.size()) {
            return;
        }

        currentAnimation = animations.get(animationIndex);

        // The first call only starts the clock and does not advance.
        if (animationStartTime <= 0) {
            animationStartTime = System.currentTimeMillis();
        }

        // 等待下一帧
        if ((System.currentTimeMillis() - animationStartTime) * currentAnimation.getNumber() < 1000) {
            return;
        }
        // The index moves on once elapsed ms times getNumber() reaches 1000; for example, 25
        // holds each transition for 40 ms.
        animationStartTime = System.currentTimeMillis();
        animationIndex++;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 删除纹理
        GlUtils.deleteTexture(maskTexture);
        maskTexture = 0;

        if (renderHelper != null) {
            renderHelper.onDestroy();
        }

        // 重新加载纹理
        runOnDrawPrepared(new Runnable() {
            @Override
            public void run() {
                // maskTexture is 0 at this point, so setMaskBitmap skips its early return and
                // uploads the kept bitmap again.
                setMaskBitmap(maskBitmap);
            }
        });
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (animations != null) {
            animations.clear();
        }

        // With the bitmap cleared, process passes its input through from now on.
        maskBitmap = null;
        if (renderHelper != null) {
            renderHelper.onRelease();
        }
        renderHelper = null;
    }
}
