/*
 * Stand-in for the host's share service (com.fenvolin.jalbelor.share, not in the repo): a share is
 * handed on to the platform's share sheet (ACTION_SEND through a chooser) whatever the channel.
 */
package com.fenvolin.jalbelor.share.api;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.fenvolin.jalbelor.share.model.ShareInfo;

public interface IShareService {

    void share(Activity activity, ShareInfo info);

    IShareService PLATFORM = (activity, info) -> {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, info.title);
        String text = TextUtils.isEmpty(info.content) ? "" : info.content + "\n";
        send.putExtra(Intent.EXTRA_TEXT, text + (info.jumpUrl == null ? "" : info.jumpUrl));
        activity.startActivity(Intent.createChooser(send, info.title));
    };
}
