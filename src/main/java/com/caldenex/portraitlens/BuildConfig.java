package com.caldenex.portraitlens;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
