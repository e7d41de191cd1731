package com.jalnelix.android.lib.media.mediakit;

@SuppressWarnings("all")
public final class R {

  public static final class anim {
    private anim() {}

    public static final int null_anim = 1174470667;
  }
  public static final class array {
    private array() {}

    public static final int env_array = 1174536192;
  }
  public static final class attr {
    private attr() {}

    public static final int freezesAnimation = 1174601736;

    public static final int gifSource = 1174601808;

    public static final int isOpaque = 1174601809;

    public static final int lineHeight = 1174601752;

    public static final int loopCount = 1174601830;
  }
  public static final class drawable {
    private drawable() {}

    public static final int wd_permission_tips_button = 1174798442;

    public static final int wd_permission_tips_dialog_bg = 1174798443;

    public static final int wd_permission_tips_logo = 1174798444;
  }
  public static final class id {
    private id() {}

    public static final int content = 1174863894;

    public static final int image = 1174863911;

    public static final int kd_root = 1174863928;

    public static final int progressBar = 1174863971;

    public static final int text = 1174863995;

    public static final int text_tip = 1174864009;

    public static final int title = 1174864014;

    public static final int tv_agree_img = 1174864018;

    public static final int wrap_content = 1174864063;
  }
  public static final class layout {
    private layout() {}

    public static final int loading = 1174929409;

    public static final int wd_permission_tips_dialog = 1174929438;
  }
  public static final class string {
    private string() {}

    public static final int androidx_camera_default_config_provider = 1174995051;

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
  }
  public static final class style {
    private style() {}

    public static final int WDPermissionDialogTheme = 1175060493;

    public static final int WDPermissionTheme = 1175060494;

    public static final int WDPermissionTheme_Translucent = 1175060497;
  }
  public static final class styleable {
    private styleable() {}

    public static final int[] GifTextureView = { 1174601808, 1174601809 };

    public static final int GifTextureView_gifSource = 0;

    public static final int GifTextureView_isOpaque = 1;

    public static final int[] GifView = { 1174601736, 1174601830 };

    public static final int GifView_freezesAnimation = 0;

    public static final int GifView_loopCount = 1;
  }
}
