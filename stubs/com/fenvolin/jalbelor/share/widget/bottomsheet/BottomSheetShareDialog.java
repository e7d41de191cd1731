/*
 * Stand-in for the host's share sheet (com.fenvolin.jalbelor.share, not in the repo): material's
 * BottomSheetDialog holding a row of channels per item view and a cancel button; a channel hands
 * the share on to IShareService.PLATFORM.
 */
package com.fenvolin.jalbelor.share.widget.bottomsheet;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvolin.jalbelor.share.api.IShareService;
import com.fenvolin.jalbelor.share.model.ShareItem;
import com.fenvolin.jalbelor.share.widget.ShareLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

public class BottomSheetShareDialog extends BottomSheetDialog {

    BottomSheetShareDialog(Context context) {
        super(context);
    }

    public static class ShareLayoutItemView {
        final String spm;
        final List<ShareItem> items;

        public ShareLayoutItemView(String spm, int index, List<ShareItem> items) {
            this.spm = spm;
            this.items = items;
        }

        public void onItemClick(BottomSheetShareDialog dialog, ShareLayout layout, int position,
                                ShareItem shareItem, IShareService shareService) {
        }
    }

    public static class Builder {
        private final BottomSheetShareDialog dialog;
        private final LinearLayout content;

        public Builder(Context context, String spm) {
            dialog = new BottomSheetShareDialog(context);
            content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
        }

        public Builder addItemView(ShareLayoutItemView itemView) {
            content.addView(new ShareLayout(content.getContext(), itemView.items, (layout, position, item) ->
                    itemView.onItemClick(dialog, layout, position, item, IShareService.PLATFORM)));
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            TextView button = new TextView(content.getContext());
            button.setText(text);
            button.setPadding(24, 32, 24, 32);
            button.setOnClickListener(v -> {
                if (listener != null) listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                dialog.dismiss();
            });
            content.addView(button);
            return this;
        }

        public BottomSheetShareDialog create() {
            dialog.setContentView(content);
            return dialog;
        }
    }
}
