package com.jalnelix.android.lib.configmap;

@SuppressWarnings("all")
public final class R {

  public static final class attr {
    private attr() {}

    public static final int lineHeight = 1174601752;
  }
  public static final class id {
    private id() {}

    public static final int content = 1174863894;

    public static final int image = 1174863911;

    public static final int text = 1174863995;

    public static final int title = 1174864014;

    public static final int wrap_content = 1174864063;
  }
}
