package com.wt.hiapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
