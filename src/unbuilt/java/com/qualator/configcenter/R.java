package com.qualator.configcenter;

public final class R {
    public static final class string {
        private string() {

        }

        public static final int app_name = 1174995058 + 1;
    }

    public static final class id {
        private id() {

        }

        //文本框
        public static final int text = 1174863994 + 1;

        //图片
        public static final int image = 1174863910 + 1;

        //标题
        public static final int title = 1174864013 + 1;

        //wrap_content
        public static final int wrap_content = 1174864062 + 1;
    }
}
