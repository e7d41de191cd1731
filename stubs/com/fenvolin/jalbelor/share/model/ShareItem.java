/* Stand-in for the host's share item (com.fenvolin.jalbelor.share, not in the repo): one channel of the sheet. */
package com.fenvolin.jalbelor.share.model;

import java.util.ArrayList;
import java.util.List;

public class ShareItem {

    private final ShareType shareType;

    private ShareItem(ShareType shareType) {
        this.shareType = shareType;
    }

    public static List<ShareItem> newInstance(ShareType[] types) {
        List<ShareItem> items = new ArrayList<>();
        for (ShareType type : types) {
            items.add(new ShareItem(type));
        }
        return items;
    }

    public ShareType getShareType() {
        return shareType;
    }
}
