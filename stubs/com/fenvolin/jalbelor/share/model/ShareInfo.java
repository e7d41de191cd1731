/*
 * Stand-in for the host's share content (com.fenvolin.jalbelor.share, not in the repo): title, text,
 * image, link and the channel chosen, built as its callers build it.
 */
package com.fenvolin.jalbelor.share.model;

public class ShareInfo {

    public String title;
    public String content;
    public String image;
    public String source;
    public String jumpUrl;
    public ShareType type;

    public static Builder newBuilder(String title, String content, String image, String source) {
        Builder builder = new Builder();
        builder.info.title = title;
        builder.info.content = content;
        builder.info.image = image;
        builder.info.source = source;
        return builder;
    }

    public static class Builder {
        final ShareInfo info = new ShareInfo();

        public Builder setTitle(String title) {
            info.title = title;
            return this;
        }

        public Builder setJumpUrl(String url) {
            info.jumpUrl = url;
            return this;
        }

        public Expand expand() {
            return new Expand(info);
        }
    }

    public static class Expand {
        private final ShareInfo info;

        Expand(ShareInfo info) {
            this.info = info;
        }

        private Expand to(ShareType type) {
            info.type = type;
            return this;
        }

        public Expand wechat() { return to(ShareType.WECHAT); }

        public Expand moment() { return to(ShareType.MOMENT); }

        public Expand qzone() { return to(ShareType.QZONE); }

        public Expand qq() { return to(ShareType.QQ); }

        public Expand weibo() { return to(ShareType.WEIBO); }

        public Expand other() { return to(ShareType.OTHER); }

        public ShareInfo build() {
            return info;
        }
    }
}
