package com.cmcc.jx.ict.ganzhoushizhi;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
