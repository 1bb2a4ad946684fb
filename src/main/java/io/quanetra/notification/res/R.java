package io.quanetra.notification.res;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0f0002;

    public static final int ic_launcher_large = 0x7f0f0005;
  }
}
