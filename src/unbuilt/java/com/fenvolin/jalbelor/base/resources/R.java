package com.fenvolin.jalbelor.base.resources;

public final class R {

    public static final class dimen {

        private dimen() {
        }

        public static final int border_width = 1174732800;
        public static final int btn_round_corner = 1174732801;
        public static final int default_status_height = 1174732802;
        public static final int goods_img_frame_padding_bottom = 1174732803;
        public static final int goods_img_frame_padding_left = 1174732804;
        public static final int goods_img_frame_padding_right = 1174732805;
        public static final int goods_img_frame_padding_top = 1174732806;
        public static final int pop_item_height = 1174732812;
        public static final int shop_server_item_gap = 1174732813;
        public static final int shop_server_item_witdth = 1174732814;
        public static final int shop_server_row_gap = 1174732815;
        public static final int title_button_height = 1174732816;
        public static final int wd_font_1 = 1174732824;
        public static final int wd_font_11 = 1174732825;
        public static final int wd_font_12 = 1174732826;
        public static final int wd_font_3 = 1174732827;
        public static final int wd_font_4 = 1174732828;
        public static final int wd_font_5 = 1174732829;
        public static final int wd_font_6 = 1174732830;
        public static final int wd_font_7 = 1174732831;
        public static final int wd_font_8 = 1174732832;
        public static final int wd_font_9 = 1174732833;
        public static final int wd_font_l = 1174732834;
        public static final int wd_font_m = 1174732835;
        public static final int wd_font_s = 1174732836;
        public static final int wd_font_xl = 1174732837;
        public static final int wd_font_xl2 = 1174732838;
        public static final int wd_font_xxl = 1174732839;
        public static final int wd_height_long_button = 1174732840;
        public static final int wd_height_nav_bar = 1174732841;
        public static final int wd_height_status_bar = 1174732842;
        public static final int wd_height_sub_nav_bar = 1174732843;
        public static final int wd_height_tab = 1174732844;
        public static final int wd_height_tab_bar = 1174732845;
        public static final int wd_padding_around_1 = 1174732846;
        public static final int wd_padding_around_2 = 1174732847;
        public static final int wd_padding_around_3 = 1174732848;
        public static final int wd_padding_around_4 = 1174732849;
        public static final int wd_padding_edge = 1174732850;
        public static final int wd_padding_form_top = 1174732851;
        public static final int wd_padding_horizontal_1 = 1174732852;
        public static final int wd_padding_horizontal_2 = 1174732853;
        public static final int wd_padding_horizontal_3 = 1174732854;
        public static final int wd_padding_horizontal_4 = 1174732855;
        public static final int wd_padding_vertical_1 = 1174732856;
        public static final int wd_padding_vertical_2 = 1174732857;
        public static final int wd_padding_vertical_3 = 1174732858;
        public static final int wd_padding_vertical_4 = 1174732859;
        public static final int wd_padding_vertical_5 = 1174732860;
        public static final int wd_stats_font_size2 = 1174732861;
        public static final int wd_stats_height_tab = 1174732862;
        public static final int wd_stats_icon_size3 = 1174732863;
        public static final int wd_thin_line = 1174732864;

    }

    public static final class string {

        private string() {
        }

        public static final int BASE_COPY_DATA_FAIL = 1174994944;
        public static final int BASE_COPY_LINK_SUCCESS = 1174994945;
        public static final int WDSTR_COM_CANCEL = 1174994946;
        public static final int WDSTR_COM_CLOSE = 1174994947;
        public static final int WDSTR_COM_CONFIRM = 1174994948;
        public static final int WDSTR_COM_CONFIRM2 = 1174994949;
        public static final int WDSTR_COM_COPY = 1174994950;
        public static final int WDSTR_COM_COPY_LINK = 1174994951;
        public static final int WDSTR_COM_CURRENCY_SYMBOL = 1174994952;
        public static final int WDSTR_COM_DEL = 1174994953;
        public static final int WDSTR_COM_DONE = 1174994954;
        public static final int WDSTR_COM_IGNORE = 1174994955;
        public static final int WDSTR_COM_IM = 1174994956;
        public static final int WDSTR_COM_IMAGE = 1174994957;
        public static final int WDSTR_COM_IMAGE_SAVE = 1174994958;
        public static final int WDSTR_COM_LOADING = 1174994959;
        public static final int WDSTR_COM_NEXT = 1174994960;
        public static final int WDSTR_COM_NOTIP = 1174994961;
        public static final int WDSTR_COM_NOTIP_NEXT = 1174994962;
        public static final int WDSTR_COM_OK = 1174994963;
        public static final int WDSTR_COM_OTHER = 1174994964;
        public static final int WDSTR_COM_PLEASE_WAITING = 1174994965;
        public static final int WDSTR_COM_PREVIEW = 1174994966;
        public static final int WDSTR_COM_QQ_FRIEND = 1174994967;
        public static final int WDSTR_COM_QUIT = 1174994968;
        public static final int WDSTR_COM_QZONE = 1174994969;
        public static final int WDSTR_COM_RELOGIN = 1174994970;
        public static final int WDSTR_COM_REMEMBER = 1174994971;
        public static final int WDSTR_COM_RETRY = 1174994972;
        public static final int WDSTR_COM_SEND = 1174994973;
        public static final int WDSTR_COM_SHARE = 1174994974;
        public static final int WDSTR_COM_SHARE_TIP = 1174994975;
        public static final int WDSTR_COM_SHARE_TITLE = 1174994976;
        public static final int WDSTR_COM_SHEAR_CONTENT_ALL_ILLEAGLE = 1174994977;
        public static final int WDSTR_COM_SMS = 1174994978;
        public static final int WDSTR_COM_SMS_SHARE = 1174994979;
        public static final int WDSTR_COM_TEMPNO = 1174994980;
        public static final int WDSTR_COM_TO_WE_CHAT = 1174994981;
        public static final int WDSTR_COM_UPDATE = 1174994982;
        public static final int WDSTR_COM_UPLOADING_IMG = 1174994983;
        public static final int WDSTR_COM_WEIBO = 1174994984;
        public static final int WDSTR_COM_QUALATOR = 1174994985;
        public static final int WDSTR_COM_WEIXIN = 1174994986;
        public static final int WDSTR_COM_WEIXIN_L = 1174994987;
        public static final int WDSTR_COM_WEIXIN_P = 1174994988;
        public static final int WDSTR_COM_WEIXIN_P_L = 1174994989;
        public static final int WDSTR_CUSTOMER_ADD_TAG_TIP = 1174994990;
        public static final int WDSTR_CUSTOMER_ADD_TAG_TIP1 = 1174994991;
        public static final int WDSTR_CUSTOMER_ADD_TAG_TITLE = 1174994992;
        public static final int WDSTR_CUSTOMER_EDIT_TAG_TITLE = 1174994993;
        public static final int WDSTR_CUSTOMER_MY_TAG = 1174994994;
        public static final int WDSTR_CUSTOMER_OPRATE_ADD_TAG = 1174994995;
        public static final int WDSTR_CUSTOMER_SYSTEM_TAG = 1174994996;
        public static final int WDSTR_CUSTOMER_TAG_TOO_LONG = 1174994997;
        public static final int WDSTR_CUSTOMER_TAG_TOO_MUCH = 1174994998;
        public static final int WDSTR_DISTRIBUTOR_TITLE = 1174994999;
        public static final int WDSTR_DOWNLOAD_PIC_FAIL = 1174995000;
        public static final int WDSTR_ERROR_BAD_URL_DESCRIPTION = 1174995001;
        public static final int WDSTR_ERROR_BAD_URL_TITLE = 1174995002;
        public static final int WDSTR_ERROR_LOAD_IMAGE_FAIL = 1174995003;
        public static final int WDSTR_ERROR_NET_FAIL = 1174995004;
        public static final int WDSTR_ERROR_NET_FAIL_DESCRIPTION = 1174995005;
        public static final int WDSTR_ERROR_NET_FAIL_TITLE = 1174995006;
        public static final int WDSTR_ERROR_RETRY_LOAD = 1174995007;
        public static final int WDSTR_ERROR_SHARE_PARAM_ERROR = 1174995008;
        public static final int WDSTR_MYSHOP_ALL_PICTURE_TEXT = 1174995009;
        public static final int WDSTR_MYSHOP_BROWSE_IMAGE_TITLE = 1174995010;
        public static final int WDSTR_MYSHOP_DELETE_TAG_DESC = 1174995011;
        public static final int WDSTR_MYSHOP_DELETE_TAG_TITLE = 1174995012;
        public static final int WDSTR_MYSHOP_GOODS_PIC = 1174995013;
        public static final int WDSTR_MYSHOP_SELECTED_NUMS = 1174995014;
        public static final int WDSTR_MYSHOP_SELECT_NE_PICTURE = 1174995015;
        public static final int WDSTR_NOFOUND_WECHAT = 1174995016;
        public static final int WDSTR_SETTING_TAOBAO_MOVING = 1174995017;
        public static final int WDSTR_WARN_ARRANGE_MEMORY = 1174995018;
        public static final int WDSTR_WARN_BARCODE_GOODS_REPLACE = 1174995019;
        public static final int WDSTR_WARN_BAR_CODE_NUM = 1174995020;
        public static final int WDSTR_WARN_CAMERA_EXCEPTION = 1174995021;
        public static final int WDSTR_WARN_CLIPBOARD_FAIL = 1174995022;
        public static final int WDSTR_WARN_CLIPBOARD_SUCCESS = 1174995023;
        public static final int WDSTR_WARN_DOWNING = 1174995024;
        public static final int WDSTR_WARN_EQUIPMENT_CANNOT_EMAIL = 1174995025;
        public static final int WDSTR_WARN_EQUIPMENT_CANNOT_SMS = 1174995026;
        public static final int WDSTR_WARN_EQUIPMENT_CANNOT_TEL = 1174995027;
        public static final int WDSTR_WARN_GPS_LICENSE = 1174995028;
        public static final int WDSTR_WARN_HAVE_ERROR_PIC = 1174995029;
        public static final int WDSTR_WARN_IMAGE_SAVE_FAILED = 1174995030;
        public static final int WDSTR_WARN_IM_BE_KICK = 1174995031;
        public static final int WDSTR_WARN_LOGOUT = 1174995032;
        public static final int WDSTR_WARN_NO_CAMERA = 1174995033;
        public static final int WDSTR_WARN_NO_FIND_GOODS = 1174995034;
        public static final int WDSTR_WARN_NO_SDCARD = 1174995035;
        public static final int WDSTR_WARN_SELECT_PHOTO_NUM = 1174995036;
        public static final int WDSTR_WARN_SELECT_PIC_FAIL = 1174995037;
        public static final int WDSTR_WARN_SHARE_FAIL = 1174995038;
        public static final int WDSTR_WARN_SHARE_FAILED = 1174995039;
        public static final int WDSTR_WARN_SHARE_LOAD_IMAGE_FAIL = 1174995040;
        public static final int WDSTR_WARN_SHARE_OUT_MEMORY = 1174995041;
        public static final int WDSTR_WARN_SHARE_SUCCESS = 1174995042;
        public static final int WDSTR_WARN_TAKE_CARE = 1174995043;
        public static final int WDSTR_WARN_UPDATE_FAIL = 1174995044;
        public static final int WDSTR_WARN_UPDATE_MSG = 1174995045;
        public static final int WDSTR_WARN_UPDATE_TITLE = 1174995046;
        public static final int WDSTR_WARN_UPDATING = 1174995047;
        public static final int WDSTR_WARN_WEIBO_NO_INSTALLED = 1174995048;
        public static final int WDSTR_WARN_WEIXIN_SHARE_FAIL = 1174995049;
        public static final int WDSTR_WARN_WEIXIN_VERSION_TOO_LOW = 1174995050;
        public static final int app_com_continue = 1174995051;
        public static final int app_com_continue_visit = 1174995052;
        public static final int app_com_cover_setting = 1174995053;
        public static final int app_com_load_card_failed = 1174995054;
        public static final int app_com_refresh = 1174995055;
        public static final int app_com_save_image_failed = 1174995056;
        public static final int app_com_save_image_succeed = 1174995057;
        public static final int app_name = 1174995058;
        public static final int app_warn_extern_url_visit = 1174995059;
        public static final int base_sort_dialog_letter = 1174995060;
        public static final int base_webview_reprint = 1174995061;
        public static final int base_webview_share = 1174995062;
        public static final int crm_im_anonymous_hint = 1174995063;
        public static final int crm_im_faild_hint = 1174995064;
        public static final int flurry_020329 = 1174995067;
        public static final int flurry_020330 = 1174995068;
        public static final int flurry_020838 = 1174995069;
        public static final int flurry_020839 = 1174995070;
        public static final int flurry_020845 = 1174995071;
        public static final int flurry_023213 = 1174995072;
        public static final int flurry_023214 = 1174995073;
        public static final int flurry_023215 = 1174995074;
        public static final int flurry_050509 = 1174995075;
        public static final int flurry_050510 = 1174995076;
        public static final int flurry_050510_MY_TAG = 1174995077;
        public static final int flurry_050510_NEW_ADD = 1174995078;
        public static final int flurry_050510_SYS_TAG = 1174995079;
        public static final int flurry_050511 = 1174995080;
        public static final int flurry_090700 = 1174995081;
        public static final int flurry_090800 = 1174995082;
        public static final int flurry_090801 = 1174995083;
        public static final int flurry_090802 = 1174995084;
        public static final int flurry_130400 = 1174995109;
        public static final int flurry_170000 = 1174995110;
        public static final int flurry_190001 = 1174995111;
        public static final int flurry_201000 = 1174995112;
        public static final int flurry_201001 = 1174995113;
        public static final int flurry_201002 = 1174995114;
        public static final int flurry_201003 = 1174995115;
        public static final int flurry_300006 = 1174995116;
        public static final int flurry_300007 = 1174995117;
        public static final int flurry_300008 = 1174995118;
        public static final int flurry_400205 = 1174995119;
        public static final int flurry_900005 = 1174995120;
        public static final int icf_add01 = 1174995121;
        public static final int icf_back01 = 1174995122;
        public static final int icf_bianji_fenlei01 = 1174995123;
        public static final int icf_biji01 = 1174995124;
        public static final int icf_delete01 = 1174995125;
        public static final int icf_failed01 = 1174995126;
        public static final int icf_go01 = 1174995127;
        public static final int icf_huodong01 = 1174995128;
        public static final int icf_jiandiao01 = 1174995129;
        public static final int icf_link01 = 1174995130;
        public static final int icf_load01 = 1174995131;
        public static final int icf_move01 = 1174995132;
        public static final int icf_notice01 = 1174995133;
        public static final int icf_piliang01 = 1174995134;
        public static final int icf_qr01 = 1174995135;
        public static final int icf_search01 = 1174995136;
        public static final int icf_shangjia01 = 1174995137;
        public static final int icf_share01 = 1174995138;
        public static final int icf_share_android = 1174995139;
        public static final int icf_success01 = 1174995140;
        public static final int icf_transport01 = 1174995141;
        public static final int icf_tuiguang01 = 1174995142;
        public static final int icf_tuiguang_01 = 1174995143;
        public static final int icf_view01 = 1174995144;
        public static final int icf_wechat01 = 1174995145;
        public static final int icf_write01 = 1174995146;
        public static final int icf_xiaochengxu = 1174995147;
        public static final int icf_zhuangxiu01 = 1174995148;
        public static final int list_footer_more_text = 1174995149;
        public static final int sm_myshop_edit_address_tip = 1174995152;
        public static final int sm_myshop_goods_preview = 1174995153;
        public static final int sm_warn_no_found_weixin = 1174995154;
        public static final int warn_cancel_edit = 1174995164;
        public static final int warn_pay_status_unknown = 1174995165;

    }

    public static final class drawable {

        private drawable() {
        }

        public static final int app_pop_bj1 = 1174798336;
        public static final int app_pop_bj2 = 1174798337;
        public static final int bg_text_trans_selector = 1174798338;
        public static final int bg_title_button_tab_left_shape = 1174798339;
        public static final int bg_title_button_tab_left_shape_onclick = 1174798340;
        public static final int bg_title_button_tab_right_shape = 1174798341;
        public static final int bg_title_button_tab_right_shape_onclick = 1174798342;
        public static final int bg_topbar_shadow = 1174798343;
        public static final int bg_trans_selector = 1174798344;
        public static final int bg_white_selector = 1174798345;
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
        public static final int ic_action_close = 1174798362;
        public static final int ic_dialog_close = 1174798363;
        public static final int ic_kdwd_arrow_right = 1174798364;
        public static final int ic_kdwd_bt_gray = 1174798365;
        public static final int ic_kdwd_checkbox_bg1 = 1174798366;
        public static final int ic_kdwd_checkbox_ios_bg = 1174798367;
        public static final int ic_kdwd_ios_switch_off = 1174798368;
        public static final int ic_kdwd_ios_switch_on = 1174798369;
        public static final int ic_kdwd_red = 1174798370;
        public static final int ic_kdwd_small_checkbox_selected = 1174798371;
        public static final int ic_kdwd_small_checkbox_unselected = 1174798372;
        public static final int ic_kdwd_wd_button_1 = 1174798373;
        public static final int ic_kdwd_wd_button_2 = 1174798374;
        public static final int ic_kdwd_wd_button_3 = 1174798375;
        public static final int ic_kdwd_wd_button_4 = 1174798376;
        public static final int ic_kdwd_wd_button_5 = 1174798377;
        public static final int ic_kdwd_wd_button_6 = 1174798378;
        public static final int wd_scrollbar_vertical = 1174798440;

    }

    public static final class style {

        private style() {
        }

        public static final int WDTheme_Widget_Button_Accent = 1175060488;
        public static final int WDTheme_Widget_Button_White = 1175060489;
        public static final int WDTheme_Widget_Button_White_Border_Accent = 1175060490;
        public static final int WDTheme_Widget_Button_White_Border_Gray = 1175060491;

    }

    public static final class color {

        private color() {
        }

        public static final int add_picture_bg_color = 1174667264;
        public static final int app_pop_line_color = 1174667265;
        public static final int black = 1174667266;
        public static final int contents_text = 1174667280;
        public static final int dark = 1174667281;
        public static final int green = 1174667288;
        public static final int half_transparent_bg = 1174667289;
        public static final int main_page_mask = 1174667298;
        public static final int nocolor = 1174667301;
        public static final int pager_tab_text_color_selector = 1174667302;
        public static final int possible_result_points = 1174667306;
        public static final int pressed_overlay = 1174667307;
        public static final int red = 1174667312;
        public static final int result_points = 1174667313;
        public static final int result_view = 1174667314;
        public static final int text_accent = 1174667319;
        public static final int text_accent_pressed_white = 1174667320;
        public static final int text_black = 1174667321;
        public static final int text_white = 1174667323;
        public static final int textview = 1174667324;
        public static final int transparent = 1174667327;
        public static final int ui_comp_tv_color = 1174667328;
        public static final int viewfinder_frame = 1174667329;
        public static final int viewfinder_laser = 1174667330;
        public static final int viewfinder_mask = 1174667331;
        public static final int wd_background_color_gray = 1174667332;
        public static final int wd_color_101 = 1174667333;
        public static final int wd_color_102 = 1174667334;
        public static final int wd_color_103 = 1174667335;
        public static final int wd_color_201 = 1174667336;
        public static final int wd_color_202 = 1174667337;
        public static final int wd_color_203 = 1174667338;
        public static final int wd_color_204 = 1174667339;
        public static final int wd_color_205 = 1174667340;
        public static final int wd_color_301 = 1174667341;
        public static final int wd_color_302 = 1174667342;
        public static final int wd_color_303 = 1174667343;
        public static final int wd_color_304 = 1174667344;
        public static final int wd_color_305 = 1174667345;
        public static final int wd_color_306 = 1174667346;
        public static final int wd_color_307 = 1174667347;
        public static final int wd_color_form = 1174667348;
        public static final int wd_color_tele = 1174667349;
        public static final int wd_font_btn_color_red = 1174667350;
        public static final int wd_font_color_black = 1174667351;
        public static final int wd_font_color_black222222 = 1174667352;
        public static final int wd_font_color_black30 = 1174667353;
        public static final int wd_font_color_black54 = 1174667354;
        public static final int wd_font_color_black737373 = 1174667355;
        public static final int wd_font_color_black80 = 1174667356;
        public static final int wd_font_color_black87 = 1174667357;
        public static final int wd_font_color_black90 = 1174667358;
        public static final int wd_font_color_disable = 1174667359;
        public static final int wd_font_color_gray = 1174667360;
        public static final int wd_font_color_red = 1174667361;
        public static final int wd_font_color_white60 = 1174667362;
        public static final int wd_green_color = 1174667363;
        public static final int wd_main_bg_color = 1174667364;
        public static final int wd_order_red = 1174667365;
        public static final int wd_order_state2_black = 1174667366;
        public static final int wd_pop_text_color = 1174667367;
        public static final int wd_rim_color_gray = 1174667368;
        public static final int wd_rim_color_red = 1174667369;
        public static final int wd_stats_bg_color1 = 1174667370;
        public static final int wd_stats_font_color1 = 1174667371;
        public static final int wd_stats_font_color3 = 1174667372;
        public static final int wd_stats_font_color4 = 1174667373;
        public static final int wd_stats_line_color1 = 1174667374;
        public static final int wd_qualator_notes_color1 = 1174667375;
        public static final int white = 1174667376;

    }

    public static final class anim {

        private anim() {
        }

        public static final int dialog_animation_in = 1174470656;
        public static final int dialog_animation_out = 1174470657;
        public static final int fade_in = 1174470658;
        public static final int fade_out = 1174470659;
        public static final int in_lefttoright = 1174470660;
        public static final int menu_animation_in = 1174470661;
        public static final int menu_animation_out = 1174470662;
        public static final int out_righttoleft = 1174470668;
        public static final int push_bottom_in = 1174470669;
        public static final int push_bottom_out = 1174470670;
        public static final int push_left_in = 1174470671;
        public static final int push_right_out = 1174470672;

    }
}
