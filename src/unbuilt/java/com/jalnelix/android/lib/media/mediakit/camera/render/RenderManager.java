/*
 * Renders a camera texture in two passes. An OES input filter draws it into an offscreen
 * framebuffer, an optional callback may swap in another texture, and a plain output filter draws
 * the result with the display buffers. init must run before drawFrame does any drawing. The
 * filters are resized only once both a texture size and a display size are nonzero.
 */
package com.jalnelix.android.lib.media.mediakit.camera.render;

import com.jalnelix.android.lib.media.mediakit.camera.filter.GLImageFilter;
import com.jalnelix.android.lib.media.mediakit.camera.filter.GLImageOESInputFilter;
import com.jalnelix.android.lib.media.mediakit.camera.utils.OpenGLUtil;

import java.nio.FloatBuffer;

public final class RenderManager
{
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTextureBuffer;
    private FloatBuffer mDisplayVertexBuffer;
    private FloatBuffer mDisplayTextureBuffer;

    private GLImageOESInputFilter glImageOESInputFilter;
    private GLImageFilter glImageOutputFilter;

    private int mTextureWidth;
    private int mTextureHeight;

    private int mViewWidth;
    private int mViewHeight;

    /**
     * Largest display height seen so far; nothing in this class reads it.
     */
    private int maxViewHeight;

    public void init()
    {
        initBuffers();
        initFilters();
    }

    /**
     * Buffers and filters are set to null, so drawFrame returns its input id unchanged until init
     * runs again.
     */
    public void release()
    {
        releaseBuffers();
        releaseFilters();
    }


    private void releaseFilters()
    {
        if (glImageOESInputFilter != null)
        {
            glImageOESInputFilter.release();
            glImageOESInputFilter = null;
        }

        if (glImageOutputFilter != null)
        {
            glImageOutputFilter.release();
            glImageOutputFilter = null;
        }
    }

    private void releaseBuffers()
    {
        if (mVertexBuffer != null)
        {
            mVertexBuffer.clear();
            mVertexBuffer = null;
        }
        if (mTextureBuffer != null)
        {
            mTextureBuffer.clear();
            mTextureBuffer = null;
        }
        if (mDisplayVertexBuffer != null)
        {
            mDisplayVertexBuffer.clear();
            mDisplayVertexBuffer = null;
        }
        if (mDisplayTextureBuffer != null)
        {
            mDisplayTextureBuffer.clear();
            mDisplayTextureBuffer = null;
        }
    }

    private void initBuffers()
    {
        releaseBuffers();

        mDisplayVertexBuffer = OpenGLUtil.createFloatBuffer(OpenGLUtil.CubeVertices);
        mDisplayTextureBuffer = OpenGLUtil.createFloatBuffer(OpenGLUtil.StaticTextureVertices);

        // The working buffers are the same objects as the display buffers, so both passes use the
        // same geometry.
        mVertexBuffer = mDisplayVertexBuffer;
        mTextureBuffer = mDisplayTextureBuffer;
    }

    private void initFilters()
    {
        releaseFilters();

        glImageOESInputFilter = new GLImageOESInputFilter();
        glImageOutputFilter = new GLImageFilter();
    }



    public int drawFrame(int textureId, float[] mvpMatrix, CameraRenderer.CameraRenderCallBack renderCallBack)
    {
        // Without filters nothing is drawn, and the camera texture id is passed back as it is.
        if (glImageOESInputFilter == null || glImageOutputFilter == null)
        {
            return textureId;
        }

        glImageOESInputFilter.setTextureTransformMatrix(mvpMatrix);
        int resultId = glImageOESInputFilter.drawFrameBuffer(textureId, mVertexBuffer, mTextureBuffer);

        if (renderCallBack != null)
        {
            // The callback receives the offscreen texture and the texture size. Its return value
            // is what gets displayed and returned.
            resultId = renderCallBack.onFBOHandler(resultId, mTextureWidth, mTextureHeight);
        }

        glImageOutputFilter.drawFrame(resultId, mDisplayVertexBuffer, mDisplayTextureBuffer);
        return resultId;
    }

    public int getTextureWidth()
    {
        return mTextureWidth;
    }

    public int getTextureHeight()
    {
        return mTextureHeight;
    }

    /**
     * 用于渲染显示的尺寸
     */
    public void setDisplaySize(int width, int height)
    {
        mViewWidth = width;
        mViewHeight = height;
        maxViewHeight = Math.max(height, maxViewHeight);
        // Either setter may come first. setTextureSize(1280, 720) with no view size only stores
        // the values; a later setDisplaySize(1080, 1920) then triggers onFilterChanged.
        if (mTextureWidth != 0 && mTextureHeight != 0)
        {
            // 尺寸变化啦~
            onFilterChanged();
        }
    }

    /**
     * 原始图像尺寸
     */
    public void setTextureSize(int width, int height)
    {
        mTextureWidth = width;
        mTextureHeight = height;
        if (mViewWidth != 0 && mViewHeight != 0)
        {
            // 尺寸变化啦~
            onFilterChanged();
        }
    }

    /**
     * Only the input filter gets a framebuffer, sized to the texture. Sizes set before init are
     * stored but reach no filter until a setter runs again.
     */
    private void onFilterChanged()
    {
        if (glImageOESInputFilter != null)
        {
            glImageOESInputFilter.onInputSizeChanged(mTextureWidth, mTextureHeight);
            glImageOESInputFilter.initFrameBuffer(mTextureWidth, mTextureHeight);
            glImageOESInputFilter.onDisplaySizeChanged(mViewWidth, mViewHeight);
        }

        if (glImageOutputFilter != null)
        {
            glImageOutputFilter.onInputSizeChanged(mTextureWidth, mTextureHeight);
            glImageOutputFilter.onDisplaySizeChanged(mViewWidth, mViewHeight);
        }

    }
}
