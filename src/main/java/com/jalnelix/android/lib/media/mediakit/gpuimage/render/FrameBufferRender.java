/*
 * Chains a list of child renders through one offscreen framebuffer, switching between two color
 * textures so each child reads the previous child's output and writes the next. draw creates the
 * framebuffer and textures lazily at the viewport size. It then walks the list under the instance
 * lock that addRender and removeRender also take, and may end by drawing the result to framebuffer
 * 0 through a vertically flipping render. cleanTexture, which a viewport change also calls,
 * deletes the textures and framebuffer so that the next draw recreates them at the new size.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FrameBufferRender extends BaseTextureRender {
    private List<BaseTextureRender>                glTextureRenderList;
    /**
     * Holds 0 before first use and -1 after clearFrameBuffer; createFrameBuffer treats both as
     * absent and rebuilds the framebuffer and both textures.
     */
    private int                                    fboFrameBufferId;
    /**
     * The two color targets that children write to in turn; the array length sets how many targets
     * draw alternates between.
     */
    private int[]                                  fboTextureIds;
    private Comparator<BaseTextureRender>          comparator;
    private static float[] FLIP_TEXTURE_MATRIX=MatrixUtils.newMatrix();
    static {
        // The translate is applied to a coordinate first and then the scale, so y becomes -(y - 1)
        // = 1 - y: y=0 maps to 1 and y=1 to 0, a vertical flip with x unchanged.
        Matrix.scaleM(FLIP_TEXTURE_MATRIX,0,1,-1,1);
        Matrix.translateM(FLIP_TEXTURE_MATRIX,0,0,-1,0);
    }
    private boolean toScreen = false;
    private BaseTextureRender flipTextureRender;

    public FrameBufferRender() {
        this.glTextureRenderList = new ArrayList<>();
        this.fboFrameBufferId = 0;
        this.fboTextureIds = new int[2];
    }

    @Override
    public int draw(int textureId) {
        int textureIndex=0;
        // Without a viewport size no target can be sized, so the input passes through untouched.
        if(!hasViewPort()){
            return textureId;
        }
        int outTextureId = textureId;
        int replacedTexture = 0;
        runDrawList();
        createFrameBuffer();
        //输入纹理与FBO纹理相同时，重新创建该FBO纹理
        if(fboTextureIds!=null&&fboTextureIds.length>0) {
            int index = -1;
            // If the input is one of this render's own targets, the first child would write into
            // the texture it samples; that slot gets a fresh texture at the current viewport size.
            // With several matches, the last index wins.
            for (int i = 0; i < fboTextureIds.length; i++) { if (fboTextureIds[i] == outTextureId) { index = i; } }
            if(index>=0){
                replacedTexture = fboTextureIds[index];
                fboTextureIds[index]=GlUtils.createTexture();
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,  getWidth(), getHeight(), 0,GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            }
        }
        synchronized (this) {
            // Children run in list order. With input T and three children, the first draws T into
            // slot 0, the second draws slot 0 into slot 1, and the third draws slot 1 back into
            // slot 0, whose id is returned.
            for (BaseTextureRender textureRender : glTextureRenderList) {
                textureRender.setViewPortSize(getWidth(), getHeight());
                GlUtils.bindFramebuffer(fboFrameBufferId);
                int id= fboTextureIds[textureIndex % fboTextureIds.length];
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,id , 0);
                textureRender.draw(outTextureId);
                textureIndex++;
                outTextureId= id;
            }
        }
        // When rendering to screen, the final texture is also drawn into framebuffer 0 with the
        // flip matrix, while draw still returns the offscreen texture id.
        if(flipTextureRender!=null) {
            flipTextureRender.setViewPortSize(getWidth(), getHeight());
            GlUtils.bindFramebuffer(0);
            flipTextureRender.draw(outTextureId);
        }
        // The replaced texture is deleted only after every pass has run. It is kept when it is the
        // id being returned, which happens when the list is empty.
        if (replacedTexture != 0 && replacedTexture != outTextureId) {
            GlUtils.deleteTexture(replacedTexture);
        }
        return outTextureId;
    }

    @Override
    public void onViewPortChange(int width, int height) {
        super.onViewPortChange(width, height);
        // Targets are sized when they are created, so a new viewport drops them and the next draw
        // rebuilds them at the new size.
        cleanTexture();
    }

    private void createFrameBuffer(){
        if (fboFrameBufferId <= 0) {
            fboFrameBufferId = GlUtils.createFramebuffer();
            for (int i = 0; i < fboTextureIds.length; i++) {
                fboTextureIds[i]= GlUtils.createTexture();
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,  getWidth(), getHeight(), 0,GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            }
        }
    }

    private void unBindFrameBuffer(){
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void cleanTexture() {
        synchronized (this) {
            super.cleanTexture();
            synchronized (this) {
                for (BaseTextureRender textureRender : glTextureRenderList) {
                    textureRender.cleanTexture();
                }
            }
            if(flipTextureRender!=null) {
                flipTextureRender.cleanTexture();
            }
            GlUtils.deleteTextures(fboTextureIds);
            // A zeroed array of the same length keeps the target count, so the modulo indexing in
            // draw still works once the textures are recreated.
            fboTextureIds = new int[fboTextureIds.length];
            clearFrameBuffer();
        }
    }

    public void clearFrameBuffer(){
        GlUtils.deleteFramebuffer(fboFrameBufferId);
        fboFrameBufferId = -1;
    }

    @Override
    public void release() {
        super.release();
        synchronized (this) {
            for (BaseTextureRender textureRender : glTextureRenderList) {
                textureRender.release();
            }
            glTextureRenderList.clear();
        }
        if(flipTextureRender!=null) {
            flipTextureRender.release();
        }
        comparator =null;
        toScreen=false;
    }

    /**
     * When a comparator is set, the whole list is sorted after each insertion, so draw runs
     * children in comparator order rather than insertion order.
     */
    public void addRender(BaseTextureRender glTextureRender) {
        synchronized (this) {
            ListUtils.add(glTextureRenderList, glTextureRender);
            if (comparator != null) {
                Collections.sort(glTextureRenderList, comparator);
            }
        }
    }

    public void removeRender(BaseTextureRender glTextureRender) {
        synchronized (this) {
            ListUtils.remove(glTextureRenderList, glTextureRender);
            if (comparator != null) {
                Collections.sort(glTextureRenderList, comparator);
            }
        }
    }

    /**
     * Only stored here; the list is not re-sorted until the next addRender or removeRender.
     */
    public void setComparator(Comparator<BaseTextureRender> comparator) {
        this.comparator = comparator;
    }

    /**
     * The change is queued with runOnDraw rather than applied at once. If the flag already matches
     * when the task runs, nothing changes; otherwise the flip render is created or dropped.
     */
    public void setRenderToScreen(boolean toScreen){
        runOnDraw(() -> {
            if(this.toScreen==toScreen){
                return;
            }
            this.toScreen = toScreen;
            if(toScreen) {
                flipTextureRender = new BaseTextureRender();
                flipTextureRender.setTextureMatrix(FLIP_TEXTURE_MATRIX);
            }else {
                flipTextureRender = null;
            }
        });
    }
}
