package com.bratatra.bratatra;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
