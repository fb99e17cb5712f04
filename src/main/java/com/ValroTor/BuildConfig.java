package com.ValroTor;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
