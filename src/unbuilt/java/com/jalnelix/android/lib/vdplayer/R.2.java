/*
 * Holds integer resource identifiers for this package, one nested class per resource kind, and
 * each class has a private constructor so that only its static constants are used. Code passes
 * these values to Android resource lookups. In styleable, each int array lists attribute ids in a
 * fixed order, and the index constants named after it select positions in that array; the ids at
 * those positions equal the values in attr.
 */
package com.jalnelix.android.lib.vdplayer;

public final class R {
    /**
     * No instances: callers only read the static constants.
     */
    private R() {}

    public static final class style {
        private style() {}

        public static final int VDPlayerVideoActivity = 0x460a0004;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x46090072;
        public static final int env_switch = 0x4609007a;
    }

    /**
     * Index constants are positions, not ids. VDPlayerView_vdp_player_view_ratio_aspect = 0 reads
     * element 0 of VDPlayerView, which holds 0x46030052, the same value as
     * attr.vdp_player_view_ratio_aspect.
     */
    public static final class styleable {
        private styleable() {}

        public static final int VDPlayerView_vdp_player_view_ratio_aspect = 0x00000000;

        /**
         * The eleven VDVideoView indices run from 0 to 10 (0x0000000a) in the same order as the
         * VDVideoView array; for example decode_type = 4 selects 0x46030057, which equals
         * attr.vdp_video_view_decode_type.
         */
        public static final int VDVideoView_vdp_video_view_aspect = 0x00000000;
        public static final int VDVideoView_vdp_video_view_can_pause = 0x00000001;
        public static final int VDVideoView_vdp_video_view_can_seek_back = 0x00000002;
        public static final int VDVideoView_vdp_video_view_can_seek_forward = 0x00000003;
        public static final int VDVideoView_vdp_video_view_decode_type = 0x00000004;
        public static final int VDVideoView_vdp_video_view_keep_screen_on = 0x00000005;
        public static final int VDVideoView_vdp_video_view_keep_screen_on_while_playing = 0x00000006;
        public static final int VDVideoView_vdp_video_view_looping = 0x00000007;
        public static final int VDVideoView_vdp_video_view_player_type = 0x00000008;
        public static final int VDVideoView_vdp_video_view_render_type = 0x00000009;
        public static final int VDVideoView_vdp_video_view_silence_mode = 0x0000000a;

        /**
         * Has a single element, so its only valid index is 0.
         */
        public static final int[] VDPlayerView = {0x46030052};
        /**
         * final fixes only the array reference; the elements can still be written, and any
         * reordering would change which attribute each index constant reads.
         */
        public static final int[] VDVideoView = { 0x46030053, 0x46030054, 0x46030055,
            0x46030056, 0x46030057, 0x46030058, 0x46030059, 0x4603005a, 0x4603005b,
            0x4603005c, 0x4603005d};
    }

    public static final class layout {
        private layout() {}

        public static final int loading = 0x46080001;
        public static final int vd_play_activity_video = 0x46080005;
        public static final int vd_play_layout_default_full_media_panel = 0x46080006;
        public static final int vd_play_layout_default_media_panel = 0x46080007;
    }

    /**
     * Every id here has a distinct value, and the entries run in ascending order both by name and
     * by value.
     */
    public static final class id {
        private id() {}

        public static final int android_player = 0x46070003;
        public static final int content = 0x4607005e;
        public static final int exo_player = 0x46070064;
        public static final int fill_parent = 0x46070065;
        public static final int fit_parent = 0x46070069;
        public static final int fit_parent_16_9 = 0x4607006a;
        public static final int fit_parent_4_3 = 0x4607006b;
        public static final int fit_parent_height = 0x4607006c;
        public static final int fit_parent_width = 0x4607006d;
        public static final int hardware = 0x46070070;
        public static final int ijk_player = 0x46070071;
        public static final int image = 0x46070072;
        public static final int kd_root = 0x46070088;
        public static final int match_parent = 0x460700a3;
        public static final int progressBar = 0x460700bc;
        public static final int software = 0x460700d5;
        public static final int surface_view = 0x460700d6;
        public static final int text = 0x460700d9;
        public static final int text_tip = 0x460700ea;
        public static final int texture_view = 0x460700ed;
        public static final int title = 0x460700f3;
        public static final int vd_play_img_full_screen = 0x460700ff;
        public static final int vd_play_img_play = 0x46070100;
        public static final int vd_play_img_progress = 0x46070101;
        public static final int vd_play_img_replay = 0x46070102;
        public static final int vd_play_ll_bottom = 0x46070103;
        public static final int vd_play_ll_notify = 0x46070104;
        public static final int vd_play_player_view = 0x46070105;
        public static final int vd_play_seek_bar = 0x46070106;
        public static final int vd_play_tbr = 0x46070107;
        public static final int vd_play_txt_duration = 0x46070108;
        public static final int vd_play_txt_notify_message = 0x46070109;
        public static final int vd_play_txt_position = 0x4607010a;
        public static final int wrap_content = 0x46070130;
    }

    public static final class drawable {
        private drawable() {}

        public static final int vd_play_bg_default_panel_bottom = 0x46060038;
        public static final int vd_play_bg_default_panel_title = 0x46060039;
        public static final int vd_play_ic_default_play_selector = 0x4606003a;
        public static final int vd_play_ic_fullscreen_white_24dp = 0x4606003b;
        public static final int vd_play_ic_keyboard_arrow_left_white_24dp = 0x4606003c;
        public static final int vd_play_ic_pause_white_24dp = 0x4606003d;
        public static final int vd_play_ic_play_arrow_white_24dp = 0x4606003e;
        public static final int vd_play_ic_replay_white_48dp = 0x4606003f;
        public static final int vd_play_ic_white_circle_12dp = 0x46060041;
        public static final int vd_play_progress_default = 0x46060042;
    }

    /**
     * 0x46030052 through 0x4603005d are exactly the ids that the styleable arrays list; lineHeight
     * is in neither array, so no index constant reads it.
     */
    public static final class attr {
        private attr() {}

        public static final int lineHeight = 0x46030018;
        public static final int vdp_player_view_ratio_aspect = 0x46030052;
        public static final int vdp_video_view_aspect = 0x46030053;
        public static final int vdp_video_view_can_pause = 0x46030054;
        public static final int vdp_video_view_can_seek_back = 0x46030055;
        public static final int vdp_video_view_can_seek_forward = 0x46030056;
        public static final int vdp_video_view_decode_type = 0x46030057;
        public static final int vdp_video_view_keep_screen_on = 0x46030058;
        public static final int vdp_video_view_keep_screen_on_while_playing = 0x46030059;
        public static final int vdp_video_view_looping = 0x4603005a;
        public static final int vdp_video_view_player_type = 0x4603005b;
        public static final int vdp_video_view_render_type = 0x4603005c;
        public static final int vdp_video_view_silence_mode = 0x4603005d;
    }

    /**
     * Holds one array resource id.
     */
    public static final class array {
        private array() {}

        public static final int env_array = 0x46020000;
    }

    /**
     * Holds one animation resource id.
     */
    public static final class anim {
        private anim() {}

        public static final int null_anim = 0x4601000b;
    }
}
