package com.alderen.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
