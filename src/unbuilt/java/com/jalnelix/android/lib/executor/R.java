package com.jalnelix.android.lib.executor;

@SuppressWarnings("all")
public final class R {

  public static final class string {
    private string() {}

    public static final int app_name = 1174995059;
  }
  public static final class id {
    private id() {}

    public static final int image = 1174863911;

    public static final int text = 1174863995;

    public static final int title = 1174864014;

    public static final int wrap_content = 1174864063;
  }
}
