package com.eldatro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
