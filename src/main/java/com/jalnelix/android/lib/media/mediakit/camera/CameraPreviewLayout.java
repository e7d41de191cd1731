/*
 * Stacks a camera preview, centred in a RelativeLayout, under an ImageView that can cover it with
 * a blurred snapshot of the current preview frame. Cover requests are sent as message 1 (show) and
 * message 2 (hide) to a Handler on the looper of the thread that built the view. LetterboxDrawable
 * is one caller. A hide is delayed 700 ms and is cancelled by a later show. release() drops
 * pending messages and the handler, after which the cover methods do nothing.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CameraPreviewLayout extends FrameLayout {
    private CameraPreview preview;
    private ImageView blurView;
    private Handler handler;
    private float aspectRatio = 0f;

    public CameraPreviewLayout(Context context) {
        this(context, null);
    }

    public CameraPreviewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreviewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        RelativeLayout previewContainer = new RelativeLayout(context);
        preview = new CameraPreview(context);
        previewContainer.addView(preview);
        previewContainer.setGravity(Gravity.CENTER);
        addView(previewContainer);

        blurView = new ImageView(context);
        blurView.setVisibility(GONE);
        // It is added after the preview container, so it draws on top of the preview.
        addView(blurView);

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        showBlurredSnapshot();
                        break;
                    case 2:
                        hideBlurredSnapshot();
                        break;
                }

                return false;
            }
        });
    }

    public void showPreviewCover() {
        if (handler != null) {
            // A pending hide is dropped first, so a hide scheduled before this show cannot remove
            // the new cover early.
            if (handler.hasMessages(2)) handler.removeMessages(2);
            handler.sendEmptyMessage(1);
        }
    }

    public void hidePreviewCoverDelayed() {
        if (handler != null) {
            if (handler.hasMessages(2)) handler.removeMessages(2);
            // An earlier pending hide is replaced, so the 700 ms delay counts from the latest
            // call.
            handler.sendEmptyMessageDelayed(2, 700);
        }
    }

    private void showBlurredSnapshot() {
        if (preview != null) {
            Bitmap bitmap = preview.getBitmap();
            // Without a snapshot the cover is left as it was.
            if (bitmap != null) {
                applyBlur(getContext(), bitmap);
                blurView.setVisibility(VISIBLE);
            }
        }
    }

    private void hideBlurredSnapshot() {
        if (blurView != null) {
            blurView.setVisibility(GONE);
        }
    }

    private void applyBlur(Context context, Bitmap bitmap) {
        // Blurs into a new ARGB_8888 bitmap of the same size with the RenderScript intrinsic blur
        // at radius 20 (the intrinsic accepts at most 25). It shows the result centre-cropped and
        // destroys the RenderScript context once the pixels are copied out.
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation input = Allocation.createFromBitmap(rs, bitmap);
        Allocation output = Allocation.createFromBitmap(rs, outBitmap);
        intrinsicBlur.setRadius(20f);
        intrinsicBlur.setInput(input);
        intrinsicBlur.forEach(output);
        output.copyTo(outBitmap);
        blurView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        blurView.setImageBitmap(outBitmap);

        rs.destroy();
        blurView.setVisibility(VISIBLE);
    }

    public void setAspectRatio(float aspectRatio) {
        // Zero is accepted and only negative ratios are rejected; the value is also forwarded to
        // the preview.
        if (aspectRatio < 0f) {
            throw new IllegalArgumentException("aspectRatio can not be negative.");
        }
        this.aspectRatio = aspectRatio;
        preview.setAspectRatio(aspectRatio);
    }

    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        preview.setSurfaceTextureListener(listener);
    }

    public void release() {
        if (preview != null) {
            preview.release();
        }
        if (handler != null) {
            // Both message kinds are removed so no show or hide runs after release; nulling
            // handler turns later cover calls into no-ops.
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler = null;
        }
    }
}
