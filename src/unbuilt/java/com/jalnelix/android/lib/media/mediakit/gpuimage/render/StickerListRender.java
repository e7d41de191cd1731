/*
 * Holds one StickerRender per GpuSticker and draws them all over the input texture after the base
 * pass, in list order, so later stickers cover earlier ones. Touch events pick the topmost sticker
 * under the finger, move it to the end of the list so it draws last, and drag it by the finger's
 * movement until the touch ends. setStickerList reconciles the list with a new set of stickers,
 * reusing existing renders and releasing those no longer present.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.jalnelix.android.lib.media.mediakit.gpuimage.GpuSticker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StickerListRender extends BaseTextureRender {
    private List<StickerRender> stickerRenders = new ArrayList<>();
    private PointF touchStartPoint = new PointF(0,0);
    /**
     * Movement on either axis must exceed this many pixels before a drag step is applied.
     */
    private static final float MIN_MOVEMENT = 4.0f;
    /**
     * Set on touch down when a sticker is hit, and cleared on touch up or cancel.
     */
    private StickerRender selectedRender;
    private boolean show = true;


    @Override
    public void onDrawOver() {
        super.onDrawOver();
        GLES20.glEnable(GLES20.GL_BLEND);
        if (show){
            for (StickerRender render : stickerRenders) {
                render.setViewPortSize(getWidth(),getHeight());
                // Mix stickers are added to the frame (GL_ONE, GL_ONE); others add their source
                // color unscaled over the destination scaled by one minus source alpha.
                if (render.isMix()) {
                    GLES20.glBlendFunc(GLES20.GL_ONE,GLES20.GL_ONE);
                }else {
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                }
                render.draw(textureId);
            }
        }
        // Blending is turned off again so that later passes draw unblended.
        GLES20.glDisable(GLES20.GL_BLEND);


    }

    @Override
    public void cleanTexture() {
        super.cleanTexture();
        for (StickerRender render : stickerRenders) {
            render.cleanTexture();
        }
    }

    public void setStickerVisible(boolean visible) {
        show = visible;
    }

    @Override
    public void release() {
        super.release();
        clearSticker();
    }

    public void setMotionEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN : onTouchDown(event.getX(), event.getY()); break;
            case MotionEvent.ACTION_MOVE : onTouchMove(event.getX(), event.getY());break;
            case MotionEvent.ACTION_UP : onTouchUp(event.getX(), event.getY());break;
            // Cancel ends the drag the same way as lifting the finger.
            case MotionEvent.ACTION_CANCEL : onTouchUp(event.getX(), event.getY());break;
        }

    }

    private void onTouchDown(float x, float y) {
        // The search runs from the end because the last sticker is drawn on top, so the visually
        // topmost hit wins.
        for (int i = stickerRenders.size()-1;i>=0;i--) {
            StickerRender render = stickerRenders.get(i);
            if (render.isSelectable(x,y)) {
                selectedRender = render;
                break;
            }
        }

        if (selectedRender != null){ //换到队列尾
            // Moving the hit sticker to the end makes it draw last and be found first on the next
            // touch.
            stickerRenders.remove(selectedRender);
            stickerRenders.add(selectedRender);

            touchStartPoint.set(x,y);
        }

    }

    private void onTouchMove(float x, float y) {
        if(selectedRender == null) return;
        float moveX = x - touchStartPoint.x;
        float moveY = y - touchStartPoint.y;

        // The start point moves only after a step is applied, so small moves add up; 3 px then 5
        // px from the start gives one 5 px step.
        if (Math.abs(moveX)> MIN_MOVEMENT || Math.abs(moveY)>MIN_MOVEMENT) {
            selectedRender.translate(moveX,moveY);
            touchStartPoint.set(x,y);
        }
    }

    private void onTouchUp(float x, float y) {
        selectedRender = null;
    }

    public void addSticker(GpuSticker sticker) {
        if (sticker == null) return;
        StickerRender stickerRender = new StickerRender(sticker);
        stickerRenders.add(stickerRender);
    }

    public void setPresentationTimeUs(long presentationTimeUs) {
        if (stickerRenders != null && stickerRenders.size()>0) {
            for (StickerRender render : stickerRenders) {
                render.setPresentationTimeUs(presentationTimeUs);
            }
        }
    }

    public void removeSticker(GpuSticker sticker) {
        StickerRender render = findStickerRender(stickerRenders,sticker);
        if (render != null) {
            stickerRenders.remove(render);
            render.release();
        }
    }

    private StickerRender findStickerRender(List<StickerRender> renders, GpuSticker sticker) {
        if (renders == null) return null;
        for (StickerRender render : renders) {
            if(Objects.equals(sticker,render.getSticker())) return render;
        }
        return null;
    }

    public void setStickerList(List<GpuSticker> stickers) {
        // The old list is swapped out first, so addSticker below appends to the new list.
        List<StickerRender> temp = stickerRenders;
        stickerRenders = new ArrayList<>();
        if(stickers != null) for (GpuSticker sticker : stickers) {
            // Each match is taken out of the old list, so a repeated sticker gets a fresh render
            // for its second entry.
            StickerRender render = findStickerRender(temp,sticker);
            if (render != null) {
                render.setSticker(sticker);
                temp.remove(render);
                stickerRenders.add(render);
            }else {
                addSticker(sticker);
            }
        }

        // Renders left in the old list have no sticker in the new set and are released; a null
        // argument releases them all.
        for (StickerRender render : temp) {
            render.release();
        }

    }

    public void addStickerList(List<GpuSticker> stickers) {
        if (stickers == null) return;
        for (GpuSticker sticker : stickers) {
            addSticker(sticker);
        }
    }

    public void clearSticker() {

        for (StickerRender render : stickerRenders) {
            render.release();
        }
        stickerRenders.clear();
    }
}
