/*
 * Wraps android.util.Log so that every message goes out under one fixed tag, and is dropped
 * entirely unless BuildConfig.DEBUG is set.
 */
package com.ValroTor.utils;

import android.util.Log;

import com.ValroTor.BuildConfig;

/**
 * Log calls that write only in debug builds.
 */
public class L {

    /**
     * One tag for all app messages, so logcat can filter the app's output on it.
     */
    private static final String TAG = "ValroTor";

    public static void e(String message) {
        if (BuildConfig.DEBUG) Log.e(TAG, message);
    }

    public static void i(String message) {
        if (BuildConfig.DEBUG) Log.i(TAG, message);
    }

    public static void d(String message) {
        if (BuildConfig.DEBUG) Log.d(TAG, message);
    }

    public static void w(String message) {
        if (BuildConfig.DEBUG) Log.w(TAG, message);
    }
}
