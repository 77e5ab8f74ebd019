package com.solsavel.ccnytransitservice;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
