/*
 * Holds the int resource IDs of this module's animations, arrays, attributes, drawables, view IDs,
 * layouts, strings and styles, one nested class per kind, so code names a resource by field
 * instead of by number. The styleable class links attributes to views: each of its arrays lists
 * attr values, and its index constants give each attribute's position in that array. Every class
 * here has a private constructor and only static members, so none of them is instantiated.
 */
package com.jalnelix.android.lib.vdplayer.exo;

/**
 * The int fields are static final constants, so Java copies their values into any class that reads
 * them. Classes built against other values keep those until they are rebuilt.
 */
public final class R {
    /**
     * Private so that R serves only as a holder for its nested classes.
     */
    private R() {
    }

    public static final class anim {
        public static final int null_anim = 1174470667;

        private anim() {
        }
    }

    public static final class array {
        public static final int env_array = 1174536192;

        private array() {
        }
    }

    /**
     * These values are the ones the styleable arrays below hold; lineHeight is the only one that
     * appears in neither array.
     */
    public static final class attr {
        public static final int lineHeight = 1174601752;
        public static final int vdp_player_view_ratio_aspect = 1174601810;
        public static final int vdp_video_view_aspect = 1174601811;
        public static final int vdp_video_view_can_pause = 1174601812;
        public static final int vdp_video_view_can_seek_back = 1174601813;
        public static final int vdp_video_view_can_seek_forward = 1174601814;
        public static final int vdp_video_view_decode_type = 1174601815;
        public static final int vdp_video_view_keep_screen_on = 1174601816;
        public static final int vdp_video_view_keep_screen_on_while_playing = 1174601817;
        public static final int vdp_video_view_looping = 1174601818;
        public static final int vdp_video_view_player_type = 1174601819;
        public static final int vdp_video_view_render_type = 1174601820;
        public static final int vdp_video_view_silence_mode = 1174601821;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int vd_play_bg_default_panel_bottom = 1174798392;
        public static final int vd_play_bg_default_panel_title = 1174798393;
        public static final int vd_play_ic_default_play_selector = 1174798394;
        public static final int vd_play_ic_fullscreen_white_24dp = 1174798395;
        public static final int vd_play_ic_keyboard_arrow_left_white_24dp = 1174798396;
        public static final int vd_play_ic_pause_white_24dp = 1174798397;
        public static final int vd_play_ic_play_arrow_white_24dp = 1174798398;
        public static final int vd_play_ic_replay_white_48dp = 1174798399;
        public static final int vd_play_ic_white_circle_12dp = 1174798401;
        public static final int vd_play_progress_default = 1174798402;

        private drawable() {
        }
    }

    /**
     * Every constant here differs from the others, so each can be a separate case in one switch.
     */
    public static final class id {
        public static final int android_player = 1174863875;
        public static final int content = 1174863966;
        public static final int exo_player = 1174863972;
        public static final int fill_parent = 1174863973;
        public static final int fit_parent = 1174863977;
        public static final int fit_parent_16_9 = 1174863978;
        public static final int fit_parent_4_3 = 1174863979;
        public static final int fit_parent_height = 1174863980;
        public static final int fit_parent_width = 1174863981;
        public static final int hardware = 1174863984;
        public static final int ijk_player = 1174863985;
        public static final int image = 1174863986;
        public static final int kd_root = 1174864008;
        public static final int match_parent = 1174864035;
        public static final int progressBar = 1174864060;
        public static final int software = 1174864085;
        public static final int surface_view = 1174864086;
        public static final int text = 1174864089;
        public static final int text_tip = 1174864106;
        public static final int texture_view = 1174864109;
        public static final int title = 1174864115;
        public static final int vd_play_img_full_screen = 1174864127;
        public static final int vd_play_img_play = 1174864128;
        public static final int vd_play_img_progress = 1174864129;
        public static final int vd_play_img_replay = 1174864130;
        public static final int vd_play_ll_bottom = 1174864131;
        public static final int vd_play_ll_notify = 1174864132;
        public static final int vd_play_player_view = 1174864133;
        public static final int vd_play_seek_bar = 1174864134;
        public static final int vd_play_tbr = 1174864135;
        public static final int vd_play_txt_duration = 1174864136;
        public static final int vd_play_txt_notify_message = 1174864137;
        public static final int vd_play_txt_position = 1174864138;
        public static final int wrap_content = 1174864176;

        private id() {
        }
    }

    public static final class layout {
        public static final int loading = 1174929409;
        public static final int vd_play_activity_video = 1174929413;
        public static final int vd_play_layout_default_full_media_panel = 1174929414;
        public static final int vd_play_layout_default_media_panel = 1174929415;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 1174995058;
        public static final int env_switch = 1174995066;

        private string() {
        }
    }

    public static final class style {
        public static final int VDPlayerVideoActivity = 1175060484;

        private style() {
        }
    }

    /**
     * Index constants match the arrays by position: VDVideoView_vdp_video_view_looping is 7, and
     * VDVideoView[7] holds the same value as attr.vdp_video_view_looping.
     */
    public static final class styleable {
        /**
         * One entry, the value of attr.vdp_player_view_ratio_aspect, so its index constant is 0.
         */
        public static final int[] VDPlayerView = {1174601810};
        public static final int VDPlayerView_vdp_player_view_ratio_aspect = 0;
        /**
         * Holds eleven attr values, ordered aspect, can_pause, can_seek_back, can_seek_forward,
         * decode_type, keep_screen_on, keep_screen_on_while_playing, looping, player_type,
         * render_type and silence_mode, which match the index constants 0 to 10.
         */
        public static final int[] VDVideoView = {1174601811, 1174601812, 1174601813, 1174601814, 1174601815, 1174601816, 1174601817, 1174601818, 1174601819, 1174601820, 1174601821};
        public static final int VDVideoView_vdp_video_view_aspect = 0;
        public static final int VDVideoView_vdp_video_view_can_pause = 1;
        public static final int VDVideoView_vdp_video_view_can_seek_back = 2;
        public static final int VDVideoView_vdp_video_view_can_seek_forward = 3;
        public static final int VDVideoView_vdp_video_view_decode_type = 4;
        public static final int VDVideoView_vdp_video_view_keep_screen_on = 5;
        public static final int VDVideoView_vdp_video_view_keep_screen_on_while_playing = 6;
        public static final int VDVideoView_vdp_video_view_looping = 7;
        public static final int VDVideoView_vdp_video_view_player_type = 8;
        public static final int VDVideoView_vdp_video_view_render_type = 9;
        /**
         * The last index, 10, is one less than the array length of 11. Adding an attribute means
         * changing the array and adding an index together, or the positions stop lining up.
         */
        public static final int VDVideoView_vdp_video_view_silence_mode = 10;

        private styleable() {
        }
    }
}
