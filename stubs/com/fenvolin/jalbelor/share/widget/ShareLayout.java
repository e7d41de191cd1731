/* Stand-in for the host's share row (com.fenvolin.jalbelor.share, not in the repo): one button per channel, named by it. */
package com.fenvolin.jalbelor.share.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvolin.jalbelor.share.model.ShareItem;

import java.util.List;

public class ShareLayout extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(ShareLayout layout, int position, ShareItem item);
    }

    public ShareLayout(Context context, List<ShareItem> items, OnItemClickListener listener) {
        super(context);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            TextView button = new TextView(context);
            button.setText(items.get(i).getShareType().name());
            button.setPadding(24, 32, 24, 32);
            button.setOnClickListener(v -> listener.onItemClick(this, position, items.get(position)));
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
