/*
 * Shows a bottom sheet with a save button and a cancel button; the caller passes the save callback
 * to show(), which stores it before displaying the sheet. The view is inflated once in the
 * constructor, and a save click reaches whichever listener the latest show() call supplied.
 */
package com.fenvolin.jalbelor.video.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.fenvolin.jalbelor.video.R;

/**
 * 底部弹出框
 */
public class SaveVideoBottomDialog extends BottomSheetDialog {
    private OnButtonClickListener mListener;

    public SaveVideoBottomDialog(Context context) {
        super(context, R.style.TransparentDialog);
        initDialogView();
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Replaces any earlier listener on each call, so one dialog instance can be shown again with a
     * different callback; a null listener makes the save button do nothing.
     */
    public void show(OnButtonClickListener onSaveClick) {
        mListener = onSaveClick;
        super.show();
    }

    private View initDialogView() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.save_video_dialog_layout, null);
        setContentView(dialogView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialogView.findViewById(R.id.crm_save_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save does not dismiss the dialog; closing it after saving is left to the
                // listener.
                if (null != mListener) {
                    mListener.onSaveClick();
                }
            }
        });
        dialogView.findViewById(R.id.crm_save_pic_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return dialogView;
    }

    public interface OnButtonClickListener {
        void onSaveClick();
    }
}
