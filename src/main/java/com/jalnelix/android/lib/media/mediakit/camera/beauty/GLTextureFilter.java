/*
 * Chains texture filters: the input is drawn through this filter's own shader into a temporary
 * texture attached to one shared framebuffer, then each added filter's drawSelf reads the previous
 * output and writes the next temporary texture. drawSurface then shows the last output on the
 * default framebuffer through a second render with the default shader. Temporary textures are
 * recycled in a deque and freed when the texture size changes or on release. The inner render's
 * hooks forward to this class's own protected hooks, and its release also releases every added
 * filter and the surface render.
 */
package com.jalnelix.android.lib.media.mediakit.camera.beauty;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GL的 纹理滤镜，支持通过增加filter 实现多个滤镜的叠加
 * 主要通过 {@link ShaderRender} 实现纹理的滤镜渲染和tempFrameBuffer 的切换
 */
public class GLTextureFilter implements TextureFilter {

    /**
     * Copy-on-write so filters added or removed on other threads never disturb a draw loop already
     * iterating its snapshot.
     */
    private List<TextureFilter> filterList = new CopyOnWriteArrayList<>();

    /**
     * Created on the first drawTexture and reused for every pass by attaching a different texture;
     * set to -1 after release.
     */
    private int mFrameBufferId;

    /**
     * Temporary output textures sized to the current texture size; getOutId rotates them so a pass
     * never writes into its own input.
     */
    private Deque<Integer> mTempTextureIds = new LinkedList<>();

    /**
     * Draws the chain's final texture to the screen with the default shader; it gets the same view
     * and texture sizes as mShaderRender.
     */
    private ShaderRender mSurfaceShaderRender = new GLShaderRender();

    private ShaderRender mShaderRender = new GLShaderRender() {

        @Override
        protected void onCompileShader(int programId) {
            super.onCompileShader(programId);
            GLTextureFilter.this.onCompileShader(programId);
        }

        @Override
        protected void onDraw() {
            super.onDraw();
            GLTextureFilter.this.onDraw(getTextureWidth(), getTextureHeight());
        }

        @Override
        protected void onTextureSizeChange(int textureWidth, int textureHeight) {
            super.onTextureSizeChange(textureWidth, textureHeight);
            // Textures sized for the old dimensions are deleted so getOutId creates new ones at
            // the new size.
            clearTempTextures();
            GLTextureFilter.this.onTextureSizeChange(textureWidth, textureHeight);
        }

        @Override
        protected void onRelease() {
            super.onRelease();
            for (TextureFilter textureFilter : filterList) {
                textureFilter.release();
            }
            // Added filters and the framebuffer go first, then temporary textures, then the
            // surface render, and the subclass hook last.
            ShaderRender.deleteFrameBufferId(mFrameBufferId);
            clearTempTextures();
            mFrameBufferId = -1;
            mSurfaceShaderRender.release();
            GLTextureFilter.this.onRelease();
        }

        @Override
        protected void onDrawOver() {
            super.onDrawOver();
            GLTextureFilter.this.onDrawOver();
        }
    };

    @Override
    public void setShaderCode(String vertexShaderCode, String fragmentShaderCode) {
        mShaderRender.setShaderCode(vertexShaderCode, fragmentShaderCode);
    }

    /**
     * Returns the input id unchanged when released, sizes are invalid or setup fails; if a later
     * pass fails it returns the last good output, so a caller can detect a no-op by comparing ids.
     */
    @Override
    public int drawTexture(int textureId) {
        if (mShaderRender.isRelease()) {
            return textureId;
        }
        if (!mShaderRender.isSizeValid()) {
            return textureId;
        }
        // Runs before getOutId so a size change clears stale temporary textures before one is
        // picked.
        mShaderRender.updateSize();
        //check frameBuffer
        if (mFrameBufferId <= 0) {
            mFrameBufferId = ShaderRender.createFrameBufferId();
        }
        if (mFrameBufferId <= 0) {
            return textureId;
        }
        //first out put out texture and clear frameBuffer
        int outputTexture = getOutId(textureId);
        if (outputTexture <= 0) {
            return textureId;
        }
        ShaderRender.attachFrameBuffer(mFrameBufferId, outputTexture);
        ShaderRender.clearFrameBuffer(mFrameBufferId);
        int inputTexture = textureId;
        if (!drawSelf(mFrameBufferId, inputTexture)) {
            return inputTexture;
        }
        inputTexture = outputTexture;
        for (TextureFilter textureFilter : filterList) {
            outputTexture = getOutId(inputTexture);
            if (outputTexture <= 0) {
                return inputTexture;
            }
            ShaderRender.attachFrameBuffer(mFrameBufferId, outputTexture);
            ShaderRender.clearFrameBuffer(mFrameBufferId);
            if (!textureFilter.drawSelf(mFrameBufferId, inputTexture)) {
                return inputTexture;
            }
            inputTexture = outputTexture;
        }
        // With no filters this is the first temporary texture holding this filter's own pass.
        return outputTexture;
    }

    @Override
    public boolean drawSurface(int textureId) {
        if (mShaderRender.isRelease()) {
            return false;
        }
        //draw by default frame buffer
        if (filterList.size() == 0) {
            ShaderRender.bindFrameBuffer(0);
            ShaderRender.clearFrameBuffer(0);
            return drawSelf(0, textureId);
        }
        int outTextureId = drawTexture(textureId);
        // An equal id means drawTexture drew nothing, so nothing is shown and false is returned.
        if (outTextureId > 0 && textureId != outTextureId) {
            ShaderRender.bindFrameBuffer(0);
            ShaderRender.clearFrameBuffer(0);
            return mSurfaceShaderRender.drawFrameBuffer(0, outTextureId);
        }
        return false;
    }

    @Override
    public boolean drawSelf(int frameBuffer, int textureId) {
        return mShaderRender.drawFrameBuffer(frameBuffer, textureId);
    }

    @Override
    public int getTextureWidth() {
        return mShaderRender.getTextureWidth();
    }

    @Override
    public void setTextureWidth(int textureWidth) {
        mShaderRender.setTextureWidth(textureWidth);
        mSurfaceShaderRender.setTextureWidth(textureWidth);
    }

    public void setViewWidth(int viewWidth) {
        mShaderRender.setViewWidth(viewWidth);
        mSurfaceShaderRender.setViewWidth(viewWidth);
    }

    @Override
    public int getTextureHeight() {
        return mShaderRender.getTextureHeight();
    }

    @Override
    public void setTextureHeight(int textureHeight) {
        mShaderRender.setTextureHeight(textureHeight);
        mSurfaceShaderRender.setTextureHeight(textureHeight);
    }

    public void setViewHeight(int viewHeight) {
        mShaderRender.setViewHeight(viewHeight);
        mSurfaceShaderRender.setViewHeight(viewHeight);
    }


    @Override
    public void release() {
        mShaderRender.release();
    }

    /**
     * clean temp texture
     */
    private void clearTempTextures() {
        for (Integer textureId : mTempTextureIds) {
            ShaderRender.deleteTextureId(textureId);
        }
        mTempTextureIds.clear();
    }

    @Override
    public GLTextureFilter addFilter(TextureFilter filter) {
        // Null, already added and this filter itself are ignored.
        if (filter == null || filterList.contains(filter) || filter == this) {
            return this;
        }
        filterList.add(filter);
        return this;
    }

    @Override
    public GLTextureFilter removeFilter(TextureFilter filter) {
        if (filter == null || !filterList.contains(filter) || filter == this) {
            return this;
        }
        filterList.remove(filter);
        return this;
    }

    @Override
    public GLTextureFilter clearFilter() {
        // Unlike removeFilter, each filter is released before being dropped.
        for (TextureFilter textureFilter : filterList) {
            textureFilter.release();
        }
        filterList.clear();
        return this;
    }

    protected void onCompileShader(int programId) {

    }

    protected void onDraw(int textureWidth, int textureHeight) {

    }
    /**
     * get output texture id, 根据输入纹理id获取一个有意义的 输出纹理id
     *
     * @param textureId input textureId
     */
    private int getOutId(int textureId) {
        Integer tid;
        while ((tid = mTempTextureIds.peekFirst()) == null || tid == textureId) {
            if (tid == null) {
                int newTexture = ShaderRender.createTextureId(getTextureWidth(), getTextureHeight());
                if (newTexture <= 0) {
                    return -1;
                }
                mTempTextureIds.addLast(newTexture);
            } else if (tid == textureId) {
                //首元素是输入纹理id时，将其移到队尾，队列只有一个纹理时先新建一个
                if (mTempTextureIds.size() == 1) {
                    int newTexture = ShaderRender.createTextureId(getTextureWidth(), getTextureHeight());
                    if (newTexture <= 0) {
                        return -1;
                    }
                    mTempTextureIds.addLast(newTexture);
                }
                mTempTextureIds.removeFirst();
                mTempTextureIds.addLast(tid);
            }
        }
        return mTempTextureIds.peekFirst();
    }

    protected void onTextureSizeChange(int textureWidth, int textureHeight) {

    }

    protected void onRelease() {

    }

    protected void onDrawOver() {

    }
}
