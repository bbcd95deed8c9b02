package com.cyvovo.tvclient;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
