package com.jalnelix.android.lib.vdplayer;

public final class R {

    private R() {
    }

    public static final class string{
        public static final int app_name = 1174995059;
        public static final int env_switch = 1174995066;

        public static final int permission_cancel = 1174995150;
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
        public static final int permission_setting = 1174995166;
        public static final int permission_sure = 1174995167;
        public static final int permission_tips = 1174995168;

        private string() {}
    }

    public static final class layout {

        public static final int wd_permission_tips_dialog = 1174929438;

        public static final int loading = 1174929409;
        public static final int vd_play_activity_video;
        public static final int vd_play_layout_default_full_media_panel;
        public static final int vd_play_layout_default_media_panel;

        static {
            vd_play_activity_video = 1174929413;
            vd_play_layout_default_full_media_panel = 1174929414;
            vd_play_layout_default_media_panel = 1174929415;
        }

        private layout() {}
    }

    public static final class array{
        public static final int env_array = 1174536192;

        private array() {}
    }

    public static final class anim{
        public static final int null_anim = 1174470667;

        private anim() {}
    }

    public static final class drawable{

        public static final int wd_permission_tips_button = 1174798442;
        public static final int wd_permission_tips_dialog_bg = 1174798443;
        public static final int wd_permission_tips_logo = 1174798444;

        public static final int vd_play_bg_default_panel_bottom = 1174798393;
        public static final int vd_play_bg_default_panel_title = 1174798394;
        public static final int vd_play_ic_default_play_selector = 1174798395;
        public static final int vd_play_ic_fullscreen_white_24dp = 1174798396;
        public static final int vd_play_ic_keyboard_arrow_left_white_24dp = 1174798397;
        public static final int vd_play_ic_pause_white_24dp = 1174798398;
        public static final int vd_play_ic_play_arrow_white_24dp = 1174798399;
        public static final int vd_play_ic_replay_white_48dp = 1174798400;
        public static final int vd_play_ic_white_circle_12dp = 1174798402;
        public static final int vd_play_progress_default = 1174798403;

        private drawable() {}
    }
    public static final class id {
        public static final int content = 1174863894;

        public static final int kd_root = 1174863928;
        public static final int tv_agree_img = 1174864018;
        public static final int title = 1174864014;
        public static final int text_tip = 1174864009;
        public static final int text = 1174863995;
        public static final int image = 1174863911;

        public static final int android_player=1174863872;
        
        public static final int exo_player=1174863899;
        
        public static final int fill_parent=1174863900;
        
        public static final int fit_parent=1174863901;
        
        public static final int fit_parent_16_9=1174863902;
        
        public static final int fit_parent_4_3=1174863903;
        
        public static final int fit_parent_height=1174863904;
        
        public static final int fit_parent_width=1174863905;
        
        public static final int hardware=1174863909;
        
        public static final int ijk_player=1174863910;
        
        public static final int match_parent=1174863956;
        
        public static final int progressBar=1174863971;
        
        public static final int software=1174863992;
        
        public static final int surface_view=1174863993;

        public static final int texture_view=1174864013;
        
        public static final int wrap_content=1174864063;
        
        public static final int vd_play_img_progress;
        public static final int vd_play_img_full_screen;
        public static final int vd_play_img_play;
        public static final int vd_play_img_replay;
        public static final int vd_play_ll_bottom;
        public static final int vd_play_ll_notify;
        public static final int vd_play_player_view;
        public static final int vd_play_seek_bar;
        public static final int vd_play_tbr;
        public static final int vd_play_txt_duration;
        public static final int vd_play_txt_notify_message;
        public static final int vd_play_txt_position;

        static {
            vd_play_img_progress=1174864024;
            vd_play_img_full_screen=1174864022;
            vd_play_img_play=1174864023;
            vd_play_img_replay=1174864025;
            vd_play_ll_bottom=1174864026;
            vd_play_ll_notify=1174864027;
            vd_play_player_view=1174864028;
            vd_play_seek_bar=1174864029;
            vd_play_tbr=1174864030;
            vd_play_txt_duration=1174864031;
            vd_play_txt_notify_message=1174864032;
            vd_play_txt_position=1174864033;
        }

        private id() {}
    }

    public static final class attr {
        public static final int lineHeight = 1174601752;
        
        public static final int vdp_player_view_ratio_aspect=1174601810;
        public static final int vdp_video_view_aspect=1174601811;
        public static final int vdp_video_view_can_pause=1174601812;
        public static final int vdp_video_view_can_seek_back=1174601813;
        public static final int vdp_video_view_can_seek_forward=1174601814;

        public static final int vdp_video_view_decode_type=1174601815;
        public static final int vdp_video_view_keep_screen_on=1174601816;
        public static final int vdp_video_view_keep_screen_on_while_playing=1174601817;
        public static final int vdp_video_view_looping=1174601818;
        public static final int vdp_video_view_player_type=1174601819;
        public static final int vdp_video_view_render_type=1174601820;
        public static final int vdp_video_view_silence_mode=1174601821;

        private attr() {}
    }

    public static final class styleable {
        
        public static final int[] VDPlayerView = new int[]{
                R.attr.vdp_player_view_ratio_aspect};
        public static final int[] VDVideoView=new int[]{
               R.attr.vdp_video_view_aspect,
                R.attr.vdp_video_view_can_pause,
                R.attr.vdp_video_view_can_seek_back,
                R.attr.vdp_video_view_can_seek_forward,
                R.attr.vdp_video_view_decode_type,
                R.attr.vdp_video_view_keep_screen_on,
                R.attr.vdp_video_view_keep_screen_on_while_playing,
                R.attr.vdp_video_view_looping,
                R.attr.vdp_video_view_player_type,
                R.attr.vdp_video_view_render_type,
                R.attr.vdp_video_view_silence_mode
        };

        public static final int VDPlayerView_vdp_player_view_ratio_aspect;

        public static final int VDVideoView_vdp_video_view_aspect;
        public static final int VDVideoView_vdp_video_view_can_pause;
        public static final int VDVideoView_vdp_video_view_can_seek_back;
        public static final int VDVideoView_vdp_video_view_can_seek_forward;
        public static final int VDVideoView_vdp_video_view_decode_type;
        public static final int VDVideoView_vdp_video_view_keep_screen_on;
        public static final int VDVideoView_vdp_video_view_keep_screen_on_while_playing;
        public static final int VDVideoView_vdp_video_view_looping;
        public static final int VDVideoView_vdp_video_view_player_type;
        public static final int VDVideoView_vdp_video_view_render_type;
        public static final int VDVideoView_vdp_video_view_silence_mode;

        static {
            VDPlayerView_vdp_player_view_ratio_aspect = 0;
            VDVideoView_vdp_video_view_aspect = 0;
            VDVideoView_vdp_video_view_can_pause  = 1;
            VDVideoView_vdp_video_view_can_seek_back   = 2;
            VDVideoView_vdp_video_view_can_seek_forward   = 3;
            VDVideoView_vdp_video_view_decode_type = 4;
            VDVideoView_vdp_video_view_keep_screen_on = 5;
            VDVideoView_vdp_video_view_keep_screen_on_while_playing = 6;
            VDVideoView_vdp_video_view_looping = 7;
            VDVideoView_vdp_video_view_player_type = 8;
            VDVideoView_vdp_video_view_render_type = 9;
            VDVideoView_vdp_video_view_silence_mode = 10;
        }

        private styleable() {}
    }

    public static final class style {
        
        public static final int VDPlayerVideoActivity = 1175060484;

        public static final int WDPermissionDialogTheme = 1175060493;
        public static final int WDPermissionTheme = 1175060494;
        public static final int WDPermissionTheme_Translucent = 1175060497;

        private style() {}
    }
}
