package com.fenvolin.compat.permission;

/**
 * 使用对应的R
 */
public final class R {

    public static final class drawable {
        /** 弹框背景 */
        public static final int wd_permission_tips_dialog_bg = 1174798443;
        /** 弹框按钮背景 */
        public static final int wd_permission_tips_button = 1174798442;
        /** 弹框logo */
        public static final int wd_permission_tips_logo = 1174798444;

        private drawable() {}
    }

    public static final class layout {
        /** 弹框布局 */
        public static final int wd_permission_tips_dialog = 1174929438;

        private layout() {}
    }

    public static final class id {
        /** 同意按钮 */
        public static final int tv_agree_img = 1174864018;
        /** 提示文字 */
        public static final int text_tip = 1174864009;
        public static final int title = 1174864014;
        public static final int image = 1174863911;
        public static final int text = 1174863995;
        public static final int wrap_content = 1174864063;

        private id() {}
    }

    public static final class string {
        public static final int permission_desc_calendar = 1174995151;
        public static final int permission_desc_camera = 1174995152;
        public static final int permission_desc_contacts = 1174995153;
        public static final int permission_desc_location = 1174995154;
        public static final int permission_desc_microphone = 1174995155;
        public static final int permission_desc_phone = 1174995156;
        public static final int permission_desc_phone_state = 1174995157;
        public static final int permission_desc_sensors = 1174995158;
        public static final int permission_desc_sms = 1174995159;
        public static final int permission_desc_storage = 1174995160;
        public static final int permission_end = 1174995161;
        public static final int permission_end2 = 1174995162;
        public static final int permission_header = 1174995163;
        public static final int permission_header2 = 1174995164;
        public static final int permission_help = 1174995165;
        public static final int permission_cancel = 1174995150;
        public static final int permission_setting = 1174995166;
        public static final int permission_sure = 1174995167;
        public static final int permission_tips = 1174995168;

        private string() {}
    }

    public static final class style {
        public static final int WDPermissionDialogTheme = 1175060493;
        public static final int WDPermissionTheme = 1175060494;
        public static final int WDPermissionTheme_Translucent = 1175060497;

        private style() {}
    }
}
