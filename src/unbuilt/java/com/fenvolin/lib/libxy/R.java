package com.fenvolin.lib.libxy;

public final class R {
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

    public static final class attr {
        public static final int arrowPointColor = 1174601728;
        public static final int arrowPointRadius = 1174601729;
        public static final int backText = 1174601730;
        public static final int backgroundColor = 1174601731;
        public static final int canBack = 1174601732;
        public static final int contentViewId = 1174601733;
        public static final int controlDrawable = 1174601734;
        public static final int controlLocation = 1174601735;
        public static final int deleteDrawable = 1174601737;
        public static final int deleteLocation = 1174601738;
        public static final int editDrawable = 1174601739;
        public static final int editLocation = 1174601740;
        public static final int editable = 1174601741;
        public static final int endFillColor = 1174601742;
        public static final int frameColor = 1174601744;
        public static final int framePadding = 1174601745;
        public static final int frameWidth = 1174601746;
        public static final int freezesAnimation = 1174601736;
        public static final int gifSource = 1174601808;
        public static final int img = 1174601747;
        public static final int isOpaque = 1174601809;
        public static final int leftThumbDrawable = 1174601748;
        public static final int leftThumbIndex = 1174601749;
        public static final int leftViewId = 1174601750;
        public static final int lineColor = 1174601751;
        public static final int lineHeight = 1174601752;
        public static final int loopCount = 1174601830;
        public static final int maskColor = 1174601753;
        public static final int midThumbDrawable = 1174601754;
        public static final int middleFillColor = 1174601755;
        public static final int moreText = 1174601756;
        public static final int progress = 1174601757;
        public static final int progress_current = 1174601758;
        public static final int progress_max = 1174601759;
        public static final int progress_reached_bar_height = 1174601760;
        public static final int progress_reached_color = 1174601761;
        public static final int progress_text_color = 1174601762;
        public static final int progress_text_offset = 1174601763;
        public static final int progress_text_size = 1174601764;
        public static final int progress_text_visibility = 1174601765;
        public static final int progress_unreached_bar_height = 1174601766;
        public static final int progress_unreached_color = 1174601767;
        public static final int psb_backgroundColor = 1174601768;
        public static final int psb_max = 1174601769;
        public static final int psb_progress = 1174601770;
        public static final int psb_progressColor = 1174601771;
        public static final int psb_progressHeight = 1174601772;
        public static final int psb_thumbBackground = 1174601773;
        public static final int rightThumbDrawable = 1174601775;
        public static final int rightThumbIndex = 1174601776;
        public static final int rightViewId = 1174601777;
        public static final int riv_border_color = 1174601778;
        public static final int riv_border_width = 1174601779;
        public static final int riv_corner_radius = 1174601780;
        public static final int riv_corner_radius_bottom_left = 1174601781;
        public static final int riv_corner_radius_bottom_right = 1174601782;
        public static final int riv_corner_radius_top_left = 1174601783;
        public static final int riv_corner_radius_top_right = 1174601784;
        public static final int riv_mutate_background = 1174601785;
        public static final int riv_oval = 1174601786;
        public static final int riv_tile_mode = 1174601787;
        public static final int riv_tile_mode_x = 1174601788;
        public static final int riv_tile_mode_y = 1174601789;
        public static final int rs_backgroundColor = 1174601790;
        public static final int rs_pointerBackground = 1174601791;
        public static final int rs_progress = 1174601792;
        public static final int rs_progressColor = 1174601793;
        public static final int rsb_backgroundColor = 1174601794;
        public static final int rsb_pointerBackground = 1174601795;
        public static final int rsb_progressColor = 1174601796;
        public static final int rsb_range = 1174601797;
        public static final int scale = 1174601798;
        public static final int src = 1174601799;
        public static final int startFillColor = 1174601800;
        public static final int textColor = 1174601801;
        public static final int textcolor = 1174601802;
        public static final int textsize = 1174601803;
        public static final int thumbWidth = 1174601804;
        public static final int tickCount = 1174601805;
        public static final int titleText = 1174601806;
        public static final int xuanyuan_anim_fade_in = 1174601822;
        public static final int xuanyuan_anim_fade_out = 1174601823;
        public static final int xuanyuan_anim_hold_on = 1174601824;
        public static final int xuanyuan_loadingView = 1174601825;
        public static final int xuanyuan_recordProgressColor = 1174601826;
        public static final int xuanyuan_toolbar_background = 1174601827;
        public static final int xuanyuan_toolbar_textColor = 1174601828;
        public static final int xy_degree = 1174601829;

        private attr() {
        }
    }

    public static final class color {
        public static final int black = 1174667266;
        public static final int colorAccent = 1174667267;
        public static final int light_wave = 1174667272;
        public static final int pressed_overlay = 1174667277;
        public static final int record_progress = 1174667278;
        public static final int record_progress_bg = 1174667279;
        public static final int record_progress_pending = 1174667280;
        public static final int text_accent = 1174667284;
        public static final int text_black = 1174667286;
        public static final int text_white = 1174667287;
        public static final int transparent = 1174667289;
        public static final int white = 1174667338;

        private color() {
        }
    }

    public static final class string {
        public static final int androidx_camera_default_config_provider = 1174995051;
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
        public static final int video_edit = 1174995172;
        public static final int video_edit_segment = 1174995173;

        private string() {
        }
    }

    public static final class style {
        public static final int ConfirmDialogStyle = 1175060480;
        public static final int DialogFragmentStyle = 1175060481;
        public static final int NumberProgressBarStyle = 1175060482;
        public static final int WDPermissionDialogTheme = 1175060493;
        public static final int WDPermissionTheme = 1175060494;
        public static final int WDPermissionTheme_Translucent = 1175060497;
        public static final int WDTheme_Widget_Button_Accent = 1175060488;
        public static final int WDTheme_Widget_Button_White = 1175060489;
        public static final int WDTheme_Widget_Button_White_Border_Accent = 1175060490;
        public static final int WDTheme_Widget_Button_White_Border_Gray = 1175060491;
        public static final int XYTheme_Video_Dialog = 1175060492;

        private style() {
        }
    }

    public static final class styleable {
        public static final int GifTextureView_gifSource = 0;
        public static final int GifTextureView_isOpaque = 1;
        public static final int GifView_freezesAnimation = 0;
        public static final int GifView_loopCount = 1;
        public static final int NumberProgressBar_progress_current = 0;
        public static final int NumberProgressBar_progress_max = 1;
        public static final int NumberProgressBar_progress_reached_bar_height = 2;
        public static final int NumberProgressBar_progress_reached_color = 3;
        public static final int NumberProgressBar_progress_text_color = 4;
        public static final int NumberProgressBar_progress_text_offset = 5;
        public static final int NumberProgressBar_progress_text_size = 6;
        public static final int NumberProgressBar_progress_text_visibility = 7;
        public static final int NumberProgressBar_progress_unreached_bar_height = 8;
        public static final int NumberProgressBar_progress_unreached_color = 9;
        public static final int RangeSeekBar_rsb_backgroundColor = 0;
        public static final int RangeSeekBar_rsb_pointerBackground = 1;
        public static final int RangeSeekBar_rsb_progressColor = 2;
        public static final int RangeSeekBar_rsb_range = 3;
        public static final int RangeSlider_leftThumbDrawable = 0;
        public static final int RangeSlider_leftThumbIndex = 1;
        public static final int RangeSlider_lineColor = 2;
        public static final int RangeSlider_lineHeight = 3;
        public static final int RangeSlider_maskColor = 4;
        public static final int RangeSlider_midThumbDrawable = 5;
        public static final int RangeSlider_rightThumbDrawable = 6;
        public static final int RangeSlider_rightThumbIndex = 7;
        public static final int RangeSlider_thumbWidth = 8;
        public static final int RangeSlider_tickCount = 9;
        public static final int RoundedImageView_android_scaleType = 0;
        public static final int RoundedImageView_riv_border_color = 1;
        public static final int RoundedImageView_riv_border_width = 2;
        public static final int RoundedImageView_riv_corner_radius = 3;
        public static final int RoundedImageView_riv_corner_radius_bottom_left = 4;
        public static final int RoundedImageView_riv_corner_radius_bottom_right = 5;
        public static final int RoundedImageView_riv_corner_radius_top_left = 6;
        public static final int RoundedImageView_riv_corner_radius_top_right = 7;
        public static final int RoundedImageView_riv_mutate_background = 8;
        public static final int RoundedImageView_riv_oval = 9;
        public static final int RoundedImageView_riv_tile_mode = 10;
        public static final int RoundedImageView_riv_tile_mode_x = 11;
        public static final int RoundedImageView_riv_tile_mode_y = 12;
        public static final int SwipeMenuLayout_contentViewId = 0;
        public static final int SwipeMenuLayout_leftViewId = 1;
        public static final int SwipeMenuLayout_rightViewId = 2;
        public static final int TCActivityTitle_backText = 0;
        public static final int TCActivityTitle_canBack = 1;
        public static final int TCActivityTitle_moreText = 2;
        public static final int TCActivityTitle_titleText = 3;
        public static final int TCLayerOperationView_controlDrawable = 0;
        public static final int TCLayerOperationView_controlLocation = 1;
        public static final int TCLayerOperationView_deleteDrawable = 2;
        public static final int TCLayerOperationView_deleteLocation = 3;
        public static final int TCLayerOperationView_editDrawable = 4;
        public static final int TCLayerOperationView_editLocation = 5;
        public static final int TCLayerOperationView_editable = 6;
        public static final int TCLayerOperationView_frameColor = 7;
        public static final int TCLayerOperationView_framePadding = 8;
        public static final int TCLayerOperationView_frameWidth = 9;
        public static final int TCLayerOperationView_scale = 10;
        public static final int TCLayerOperationView_src = 11;
        public static final int TCLayerOperationView_xy_degree = 12;
        public static final int TCPointSeekBar_psb_backgroundColor = 0;
        public static final int TCPointSeekBar_psb_max = 1;
        public static final int TCPointSeekBar_psb_progress = 2;
        public static final int TCPointSeekBar_psb_progressColor = 3;
        public static final int TCPointSeekBar_psb_progressHeight = 4;
        public static final int TCPointSeekBar_psb_thumbBackground = 5;
        public static final int TCReversalSeekBar_rs_backgroundColor = 0;
        public static final int TCReversalSeekBar_rs_pointerBackground = 1;
        public static final int TCReversalSeekBar_rs_progress = 2;
        public static final int TCReversalSeekBar_rs_progressColor = 3;
        public static final int TCSeekbarWithText_img = 0;
        public static final int TCSeekbarWithText_textcolor = 1;
        public static final int TCSeekbarWithText_textsize = 2;
        public static final int XYVideo_xuanyuan_anim_fade_in = 0;
        public static final int XYVideo_xuanyuan_anim_fade_out = 1;
        public static final int XYVideo_xuanyuan_anim_hold_on = 2;
        public static final int XYVideo_xuanyuan_loadingView = 3;
        public static final int XYVideo_xuanyuan_recordProgressColor = 4;
        public static final int XYVideo_xuanyuan_toolbar_background = 5;
        public static final int XYVideo_xuanyuan_toolbar_textColor = 6;
        public static final int absProgressBar_backgroundColor = 0;
        public static final int absProgressBar_progress = 1;
        public static final int absProgressBar_textColor = 2;
        public static final int progressBar_arrowPointColor = 0;
        public static final int progressBar_arrowPointRadius = 1;
        public static final int progressBar_endFillColor = 2;
        public static final int progressBar_middleFillColor = 3;
        public static final int progressBar_startFillColor = 4;
        public static final int[] GifTextureView = {R.attr.gifSource, R.attr.isOpaque};
        public static final int[] GifView = {R.attr.freezesAnimation, R.attr.loopCount};
        public static final int[] NumberProgressBar = {R.attr.progress_current, R.attr.progress_max, R.attr.progress_reached_bar_height, R.attr.progress_reached_color, R.attr.progress_text_color, R.attr.progress_text_offset, R.attr.progress_text_size, R.attr.progress_text_visibility, R.attr.progress_unreached_bar_height, R.attr.progress_unreached_color};
        public static final int[] RangeSeekBar = {R.attr.rsb_backgroundColor, R.attr.rsb_pointerBackground, R.attr.rsb_progressColor, R.attr.rsb_range};
        public static final int[] RangeSlider = {R.attr.leftThumbDrawable, R.attr.leftThumbIndex, R.attr.lineColor, R.attr.lineHeight, R.attr.maskColor, R.attr.midThumbDrawable, R.attr.rightThumbDrawable, R.attr.rightThumbIndex, R.attr.thumbWidth, R.attr.tickCount};
        public static final int[] RoundedImageView = {16843037, R.attr.riv_border_color, R.attr.riv_border_width, R.attr.riv_corner_radius, R.attr.riv_corner_radius_bottom_left, R.attr.riv_corner_radius_bottom_right, R.attr.riv_corner_radius_top_left, R.attr.riv_corner_radius_top_right, R.attr.riv_mutate_background, R.attr.riv_oval, R.attr.riv_tile_mode, R.attr.riv_tile_mode_x, R.attr.riv_tile_mode_y};
        public static final int[] SwipeMenuLayout = {R.attr.contentViewId, R.attr.leftViewId, R.attr.rightViewId};
        public static final int[] TCActivityTitle = {R.attr.backText, R.attr.canBack, R.attr.moreText, R.attr.titleText};
        public static final int[] TCLayerOperationView = {R.attr.controlDrawable, R.attr.controlLocation, R.attr.deleteDrawable, R.attr.deleteLocation, R.attr.editDrawable, R.attr.editLocation, R.attr.editable, R.attr.frameColor, R.attr.framePadding, R.attr.frameWidth, R.attr.scale, R.attr.src, R.attr.xy_degree};
        public static final int[] TCPointSeekBar = {R.attr.psb_backgroundColor, R.attr.psb_max, R.attr.psb_progress, R.attr.psb_progressColor, R.attr.psb_progressHeight, R.attr.psb_thumbBackground};
        public static final int[] TCReversalSeekBar = {R.attr.rs_backgroundColor, R.attr.rs_pointerBackground, R.attr.rs_progress, R.attr.rs_progressColor};
        public static final int[] TCSeekbarWithText = {R.attr.img, R.attr.textcolor, R.attr.textsize};
        public static final int[] XYVideo = {R.attr.xuanyuan_anim_fade_in, R.attr.xuanyuan_anim_fade_out, R.attr.xuanyuan_anim_hold_on, R.attr.xuanyuan_loadingView, R.attr.xuanyuan_recordProgressColor, R.attr.xuanyuan_toolbar_background, R.attr.xuanyuan_toolbar_textColor};
        public static final int[] absProgressBar = {R.attr.backgroundColor, R.attr.progress, R.attr.textColor};
        public static final int[] progressBar = {R.attr.arrowPointColor, R.attr.arrowPointRadius, R.attr.endFillColor, R.attr.middleFillColor, R.attr.startFillColor};

        private styleable() {
        }
    }

    public static final class dimen {
        public static final int border_width = 1174732800;
        public static final int btn_round_corner = 1174732801;
        public static final int h10 = 1174732807;
        public static final int ugc_aspect_divider = 1174732813;
        public static final int ugc_aspect_width = 1174732814;
        public static final int ugc_progress_cursor = 1174732815;
        public static final int ugc_progress_divider = 1174732816;
        public static final int ugc_progress_min_pos = 1174732817;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int btn_accent_round_corners = 1174798346;
        public static final int btn_accent_round_corners_default = 1174798347;
        public static final int btn_accent_round_corners_disable = 1174798348;
        public static final int btn_accent_round_corners_pressed = 1174798349;
        public static final int btn_white_round_corners = 1174798350;
        public static final int btn_white_round_corners_accent_border = 1174798351;
        public static final int btn_white_round_corners_accent_border_default = 1174798352;
        public static final int btn_white_round_corners_accent_border_disable = 1174798353;
        public static final int btn_white_round_corners_accent_border_pressed = 1174798354;
        public static final int btn_white_round_corners_default = 1174798355;
        public static final int btn_white_round_corners_disable = 1174798356;
        public static final int btn_white_round_corners_gray_border = 1174798357;
        public static final int btn_white_round_corners_gray_border_default = 1174798358;
        public static final int btn_white_round_corners_gray_border_disable = 1174798359;
        public static final int btn_white_round_corners_gray_border_pressed = 1174798360;
        public static final int btn_white_round_corners_pressed = 1174798361;
        public static final int wd_permission_tips_button = 1174798442;
        public static final int wd_permission_tips_dialog_bg = 1174798443;
        public static final int wd_permission_tips_logo = 1174798444;
        public static final int xy_back_material = 1174798446;
        public static final int xy_beauty_guanghua = 1174798447;
        public static final int xy_beauty_hongrun = 1174798448;
        public static final int xy_beauty_meibai = 1174798449;
        public static final int xy_bg_black_light_gradient_transparent_bottom = 1174798450;
        public static final int xy_btn_back_gray = 1174798451;
        public static final int xy_empty_video = 1174798452;
        public static final int xy_filter_baixi = 1174798453;
        public static final int xy_filter_binggan = 1174798454;
        public static final int xy_filter_bowu = 1174798455;
        public static final int xy_filter_chaoliu = 1174798456;
        public static final int xy_filter_fengsheng = 1174798457;
        public static final int xy_filter_fuyu = 1174798458;
        public static final int xy_filter_jingzhi = 1174798459;
        public static final int xy_filter_jiubei = 1174798460;
        public static final int xy_filter_keji = 1174798461;
        public static final int xy_filter_luoma = 1174798462;
        public static final int xy_filter_niuyue = 1174798463;
        public static final int xy_filter_nuannuan = 1174798464;
        public static final int xy_filter_qingguang = 1174798465;
        public static final int xy_filter_qingleng = 1174798466;
        public static final int xy_filter_qingliang = 1174798467;
        public static final int xy_filter_sucui = 1174798468;
        public static final int xy_filter_wuse = 1174798469;
        public static final int xy_filter_xianguang = 1174798470;
        public static final int xy_filter_yangguang = 1174798471;
        public static final int xy_filter_yanxi = 1174798472;
        public static final int xy_filter_yuantu = 1174798473;
        public static final int xy_ic_beautiful = 1174798474;
        public static final int xy_ic_beautiful_press = 1174798475;
        public static final int xy_ic_close_gray = 1174798476;
        public static final int xy_ic_cut = 1174798477;
        public static final int xy_ic_cut_press = 1174798478;
        public static final int xy_ic_motion = 1174798479;
        public static final int xy_ic_motion_pressed = 1174798480;
        public static final int xy_ic_pause = 1174798481;
        public static final int xy_ic_play = 1174798482;
        public static final int xy_ic_player_slider = 1174798483;
        public static final int xy_ic_progress_left = 1174798484;
        public static final int xy_ic_progress_right = 1174798485;
        public static final int xy_ic_progress_rotate = 1174798486;
        public static final int xy_ic_yellow = 1174798487;
        public static final int xy_jointer_btn_cancel = 1174798488;
        public static final int xy_motion_btn_delete = 1174798489;
        public static final int xy_music_item_selected = 1174798490;
        public static final int xy_play_seekbar_icon = 1174798491;
        public static final int xy_record_mask_buttom = 1174798492;
        public static final int xy_record_round_bg = 1174798493;
        public static final int xy_record_speed_selector = 1174798494;
        public static final int xy_seekbar_progress_drawable = 1174798495;
        public static final int xy_selector_aspect11 = 1174798496;
        public static final int xy_selector_aspect169 = 1174798497;
        public static final int xy_selector_aspect43 = 1174798498;
        public static final int xy_selector_delete_last_part = 1174798499;
        public static final int xy_selector_record_back = 1174798500;
        public static final int xy_selector_record_confirm = 1174798501;
        public static final int xy_selector_switch_camera = 1174798502;
        public static final int xy_selector_torch_close = 1174798503;
        public static final int xy_selector_torch_open = 1174798504;
        public static final int xy_shape_motion_light_wave = 1174798505;
        public static final int xy_shape_oval_88000000_60dp = 1174798506;
        public static final int xy_shape_rect_corners_e53a40 = 1174798507;
        public static final int xy_shape_rect_f7f7f7_corner_lbrb6 = 1174798508;
        public static final int xy_shape_rect_ff000000_corner4 = 1174798509;
        public static final int xy_ugc_aspect11 = 1174798510;
        public static final int xy_ugc_aspect11hover = 1174798511;
        public static final int xy_ugc_aspect169 = 1174798512;
        public static final int xy_ugc_aspect169hover = 1174798513;
        public static final int xy_ugc_aspect43 = 1174798514;
        public static final int xy_ugc_aspect43hover = 1174798515;
        public static final int xy_ugc_confirm = 1174798516;
        public static final int xy_ugc_confirm_disable = 1174798517;
        public static final int xy_ugc_confirm_hover = 1174798518;
        public static final int xy_ugc_delete_last_part = 1174798519;
        public static final int xy_ugc_delete_last_part_disable = 1174798520;
        public static final int xy_ugc_delete_last_part_hover = 1174798521;
        public static final int xy_ugc_pause_record = 1174798522;
        public static final int xy_ugc_record_back = 1174798523;
        public static final int xy_ugc_record_back_disable = 1174798524;
        public static final int xy_ugc_record_beautiful_girl = 1174798525;
        public static final int xy_ugc_record_beautiful_girl_hover = 1174798526;
        public static final int xy_ugc_record_ring_gray = 1174798527;
        public static final int xy_ugc_record_ring_light = 1174798528;
        public static final int xy_ugc_start_record = 1174798529;
        public static final int xy_ugc_switch_camera = 1174798530;
        public static final int xy_ugc_switch_camera_hover = 1174798531;
        public static final int xy_ugc_torch_close = 1174798532;
        public static final int xy_ugc_torch_close_hover = 1174798533;
        public static final int xy_ugc_torch_disable = 1174798534;
        public static final int xy_ugc_torch_open = 1174798535;
        public static final int xy_ugc_torch_open_hover = 1174798536;
        public static final int xy_upload_overlay_black = 1174798537;
        public static final int xy_upload_overlay_trans = 1174798538;
        public static final int xy_wd_progress_rotate = 1174798539;

        private drawable() {
        }
    }

    public static final class id {
        public static final int back = 1174863874;
        public static final int back_tv = 1174863875;
        public static final int beauty_panel = 1174863876;
        public static final int bottom_tabs = 1174863878;
        public static final int btn_beauty = 1174863879;
        public static final int btn_cut = 1174863880;
        public static final int btn_filter = 1174863881;
        public static final int btn_motion_filter = 1174863882;
        public static final int btn_ok = 1174863883;
        public static final int btn_torch = 1174863884;
        public static final int button = 1174863885;
        public static final int button_left = 1174863887;
        public static final int button_right = 1174863888;
        public static final int clamp = 1174863891;
        public static final int colorful = 1174863892;
        public static final int compose_record = 1174863893;
        public static final int content = 1174863894;
        public static final int cutter_duration = 1174863897;
        public static final int frameLayout = 1174863906;
        public static final int gallery_empty_view = 1174863907;
        public static final int group_speed = 1174863908;
        public static final int image = 1174863911;
        public static final int image_mask = 1174863914;
        public static final int image_scale = 1174863916;
        public static final int image_scale_mask = 1174863917;
        public static final int image_thumb = 1174863918;
        public static final int indicator = 1174863919;
        public static final int invisible = 1174863920;
        public static final int iv_record = 1174863921;
        public static final int iv_record_pause = 1174863922;
        public static final int iv_record_ring = 1174863923;
        public static final int iv_step = 1174863924;
        public static final int joiner_iv_stop = 1174863925;
        public static final int joiner_pb_loading = 1174863926;
        public static final int joiner_tv_msg = 1174863927;
        public static final int kd_root = 1174863928;
        public static final int layout_aspect = 1174863930;
        public static final int layout_aspect_select = 1174863931;
        public static final int layout_beauty = 1174863932;
        public static final int layout_container = 1174863935;
        public static final int layout_filter = 1174863940;
        public static final int layout_image = 1174863942;
        public static final int layout_level = 1174863943;
        public static final int layout_record = 1174863946;
        public static final int layout_record_panel = 1174863947;
        public static final int layout_trim = 1174863951;
        public static final int left_bottom = 1174863953;
        public static final int left_top = 1174863954;
        public static final int mask = 1174863955;
        public static final int menu_more = 1174863957;
        public static final int menu_return = 1174863958;
        public static final int mirror = 1174863959;
        public static final int progressBar = 1174863971;
        public static final int progress_time = 1174863973;
        public static final int progressbar = 1174863974;
        public static final int radio_fast = 1174863975;
        public static final int radio_fastest = 1174863976;
        public static final int radio_normal = 1174863977;
        public static final int radio_slow = 1174863978;
        public static final int radio_slowest = 1174863979;
        public static final int record_progress_view = 1174863980;
        public static final int recycler = 1174863981;
        public static final int repeat = 1174863982;
        public static final int right_bottom = 1174863983;
        public static final int right_top = 1174863984;
        public static final int rv = 1174863986;
        public static final int seekbar = 1174863990;
        public static final int text = 1174863995;
        public static final int text_desc = 1174863998;
        public static final int text_duration = 1174863999;
        public static final int text_filter = 1174864000;
        public static final int text_name = 1174864002;
        public static final int text_progress = 1174864005;
        public static final int text_size = 1174864007;
        public static final int text_tip = 1174864009;
        public static final int text_title = 1174864010;
        public static final int text_value = 1174864011;
        public static final int texture_view = 1174864013;
        public static final int title = 1174864014;
        public static final int topbar_layout = 1174864016;
        public static final int tv_agree_img = 1174864018;
        public static final int tv_msg = 1174864019;
        public static final int tv_title = 1174864020;
        public static final int tv_warning = 1174864021;
        public static final int video_view = 1174864037;
        public static final int view_back = 1174864038;
        public static final int view_backspace = 1174864039;
        public static final int view_cancel = 1174864041;
        public static final int view_confirm = 1174864042;
        public static final int view_done = 1174864043;
        public static final int view_play = 1174864049;
        public static final int view_repeal = 1174864051;
        public static final int view_scale_first = 1174864054;
        public static final int view_scale_second = 1174864055;
        public static final int view_switch_camera = 1174864058;
        public static final int visible = 1174864062;
        public static final int wrap_content = 1174864063;

        private id() {
        }
    }

    public static final class layout {
        public static final int loading = 1174929409;
        public static final int wd_permission_tips_dialog = 1174929438;
        public static final int xy_activity_video_editor_vd = 1174929439;
        public static final int xy_activity_video_gallery = 1174929440;
        public static final int xy_activity_video_gallery_select = 1174929441;
        public static final int xy_activity_video_preview = 1174929442;
        public static final int xy_activity_video_record_vd = 1174929443;
        public static final int xy_compose_record_btn = 1174929444;
        public static final int xy_dialog_ugc_tip = 1174929445;
        public static final int xy_filter_layout_vd = 1174929446;
        public static final int xy_fragment_cutter_vd = 1174929447;
        public static final int xy_fragment_motion_vd = 1174929448;
        public static final int xy_fragment_static_filter_vd = 1174929449;
        public static final int xy_item_effect_button = 1174929450;
        public static final int xy_item_gallery_item_folder = 1174929451;
        public static final int xy_item_gallery_item_video = 1174929452;
        public static final int xy_item_video_thumbnail = 1174929453;
        public static final int xy_item_visible_log = 1174929454;
        public static final int xy_layout_joiner_progress = 1174929455;
        public static final int xy_layout_nothing = 1174929456;
        public static final int xy_layout_progress_rotate = 1174929457;
        public static final int xy_layout_tools_view = 1174929458;
        public static final int xy_layout_video_trim = 1174929459;
        public static final int xy_view_title = 1174929460;

        private layout() {
        }
    }

    public R() {
    }
}
