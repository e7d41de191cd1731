/*
 * Draws a Bitmap by uploading it into a GL texture and delegating drawing to an inner
 * GLTextureRender, whose fragment shader undoes premultiplied alpha. onCreate() obtains the
 * texture and creates the inner render, so setBitmap() needs a created, unreleased component and
 * its GL context current. setBitmap() sets the frame size from the rotation and builds the texture
 * matrix from that rotation and a vertical flip. Frame-size accessors pass straight through to the
 * inner render.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

public class GLBitmapRender extends Render {

    /**
     * Scale then translate maps texture v to 1 - v: translating first gives v - 1, and scaling by
     * -1 gives 1 - v, so 0 becomes 1 and 1 becomes 0.
     */
    private static final float[] V_FLIP_MATRIX = MatrixUtils.newMatrix();

    static {
        Matrix.scaleM(V_FLIP_MATRIX, 0, 1, -1, 1);
        Matrix.translateM(V_FLIP_MATRIX, 0, 0, -1, 0);
    }

    private final GLTextureRender mTextureRender = new GLTextureRender();
    private GLTexture mTexture;
    private Bitmap bitmap;
    private int rotation;

    /**
     * RGB is divided by alpha only when alpha is above zero, avoiding a division by zero, and
     * bound() zeroes the colour wherever the coordinate falls outside 0..1, so sampling beyond the
     * texture gives transparent black.
     */
    private static final String FRAGMENT_SHADER =
            "precision highp float;\n" +
                    "varying highp vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform vec2 inputTextureSize;\n" +
                    "float bound(vec2 uv){\n" +
                    "    return float(uv.x>=0.0)*float(uv.x<=1.0) *float(uv.y>=0.0)*float(uv.y<=1.0);\n" +
                    "}\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" + "    vec4 color  = texture2D(inputImageTexture, textureCoordinate);\n" + "    if(color.a>0.0){\n" + "    color.rgb/=color.a;\n" + "    }\n" + "    color*=bound(textureCoordinate); \n" + "    gl_FragColor = color;\n" + "}";

    public GLBitmapRender() {

        // The shader is set here, before onCreate() creates the inner render.
        mTextureRender.setDefaultFragmentShaderCode(FRAGMENT_SHADER);
    }

    @Override
    protected void onCreate() {
        mTexture = GLTexture.obtain();
        mTextureRender.create();
    }

    @Override
    protected void onRelease() {
        mTextureRender.release();
        // The texture obtained in onCreate() is recycled here; checkValid() in setBitmap() reports
        // any later use of it.
        mTexture.recycle();
    }

    @Override
    protected void onRender() {
        mTextureRender.render();
    }

    @Override
    public int getFrameHeight() {
        return mTextureRender.getFrameHeight();
    }

    @Override
    public void setFrameHeight(int frameHeight) {
        mTextureRender.setFrameHeight(frameHeight);
    }

    @Override
    public int getFrameWidth() {
        return mTextureRender.getFrameWidth();
    }

    @Override
    public void setFrameWidth(int frameWidth) {
        mTextureRender.setFrameWidth(frameWidth);
    }

    public void setBitmap(Bitmap bitmap, int rotation) {
        checkValid();
        // The same instance is skipped even if its pixels changed or a different rotation is
        // passed.
        if (bitmap == this.bitmap) {
            return;
        }
        // A null or recycled bitmap is ignored, and the previous bitmap and texture contents stay.
        if (bitmap != null && !bitmap.isRecycled()) {
            this.bitmap = bitmap;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                    mTexture.getTextureId());
            GLContext.checkOpenGLError();
            // Uploads the bitmap into level 0 of the texture bound just above, taking the format
            // from the bitmap.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            GLContext.checkOpenGLError();

            mTexture.setTextureWidth(bitmap.getWidth());
            mTexture.setTextureHeight(bitmap.getHeight());

            mTextureRender.setTexture(mTexture);
            // Rotations of 90 or 270 swap the frame size; a 1920x1080 bitmap at 90 gives a
            // 1080x1920 frame, while 0 or 180 keep 1920x1080.
            int frameWidth = rotation % 180 == 0 ?
                    bitmap.getWidth() : bitmap.getHeight();
            int frameHeight = rotation % 180 == 0 ?
                    bitmap.getHeight() : bitmap.getWidth();
            mTextureRender.setFrameWidth(frameWidth);
            mTextureRender.setFrameHeight(frameHeight);
            mTextureRender.setScaleType(ScaleType.FIT_XY);

            // The texture matrix is loaded with a rotation of 360 - rotation, e.g. 270 for an
            // input of 90, then multiplied with V_FLIP_MATRIX.
            TextureRotation.loadRotation((360 - rotation), mTextureRender.getTextureMatrix());
            MatrixUtils.multiplyMatrix(mTextureRender.getTextureMatrix(),
                    V_FLIP_MATRIX, mTextureRender.getTextureMatrix());
        }
    }
}
