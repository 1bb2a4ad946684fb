package com.quanetra.notification;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int placeplease_background = 0x7f0600d6;
  }

  public static final class style {
    private style() {}

    public static final int UnityThemeSelectorPlacePlease = 0x7f130145;
  }

  public static final class xml {
    private xml() {}

    public static final int network_security_config = 0x7f150005;
  }
}
