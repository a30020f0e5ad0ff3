package com.fenvovio.crosscheck;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
