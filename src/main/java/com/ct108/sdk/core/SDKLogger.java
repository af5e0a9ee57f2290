/*
 * Writes error messages to the Android log under one fixed tag.
 */
package com.ct108.sdk.core;

import android.util.Log;

public class SDKLogger {
    private static final String TAG = "CT108SDK";

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
