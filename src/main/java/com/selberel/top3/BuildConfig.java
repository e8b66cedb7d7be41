package com.selberel.top3;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
