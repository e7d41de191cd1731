/*
 * Holds a list of StickerItem objects, draws them after its own pass with per-sticker blending,
 * and lets touches pick and drag them. List order is draw order, so the last sticker is drawn on
 * top. A touch-down picks the topmost sticker under the finger and moves it to the end of the
 * list.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 贴纸
 */
public class StickerTouchHandler extends GpuFilter {
    private List<StickerItem> stickers;

    private PointF lastTouchPoint;
    // 正在操作的贴纸
    private StickerItem selectedSticker;
    private boolean visible;

    public StickerTouchHandler() {
        stickers = new ArrayList<>();
        lastTouchPoint = new PointF(0, 0);
        visible = true;
    }

    @Override
    public void onDisable() {
        super.onDisable();
        GLES20.glEnable(GLES20.GL_BLEND);
        if (visible) {
            for (StickerItem sticker : stickers) {
                // 把大小传递过去
                sticker.onOutputSizeChanged(getWidth(), getHeight());
                // 叠加混合
                if (sticker.isMix()) {
                    // Mix stickers add their color (ONE, ONE). Others draw premultiplied-alpha
                    // over the frame (ONE, ONE_MINUS_SRC_ALPHA).
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                } else {
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                }
                sticker.process(inputTexture);
            }
        }
        // Blending is switched off again whether or not stickers were drawn.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (StickerItem sticker : stickers) {
            sticker.onDestroy();
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        releaseStickers();
    }

    public void handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selectStickerAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                dragSelectedSticker(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                releaseSticker(event.getX(), event.getY());
                break;
        }
    }

    private void selectStickerAt(float x, float y) {
        // Searches from the end, so the sticker drawn last, on top, wins when several overlap.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            StickerItem sticker = stickers.get(i);
            if (sticker.containsPoint(x, y)) {
                selectedSticker = sticker;
                break;
            }
        }
        if (selectedSticker != null) {
            // 移到最上层
            stickers.remove(selectedSticker);
            stickers.add(selectedSticker);
            lastTouchPoint.set(x, y);
        }
    }

    private void dragSelectedSticker(float x, float y) {
        if (selectedSticker != null) {
            float dx = x - lastTouchPoint.x;
            float dy = y - lastTouchPoint.y;
            // lastTouchPoint moves only when a step passes the 4-pixel threshold, so small steps
            // add up: two 3-pixel moves give one 6-pixel drag.
            if (Math.abs(dx) > 4 || Math.abs(dy) > 4) {
                selectedSticker.moveBy(dx, dy);
                lastTouchPoint.set(x, y);
            }
        }
    }

    private void releaseSticker(float x, float y) {
        selectedSticker = null;
    }

    public void releaseStickers() {
        for (StickerItem sticker : stickers) {
            sticker.onRelease();
        }
        stickers.clear();
    }
}
