/*
 * Routes the core runtime's Trace output to Android logcat. Each of the five levels, with or
 * without a throwable, goes unchanged to the matching android.util.Log call: verbose to Log.v,
 * debug to Log.d, info to Log.i, warning to Log.w and error to Log.e.
 */
package com.torlerel.android.util;

import android.util.Log;

import com.torlerel.rt.core.Trace;

/**
 * Holds no state and does no filtering of its own, so every call reaches Log whatever its level,
 * and one instance can serve any number of callers.
 */
public class AndroidTracer implements Trace.ITracer {
    @Override
    public void onVerboseTrace(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void onVerboseTrace(String tag, String message, Throwable tr) {
        Log.v(tag, message, tr);
    }

    @Override
    public void onDebugTrace(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void onDebugTrace(String tag, String message, Throwable tr) {
        Log.d(tag, message, tr);
    }

    @Override
    public void onInfoTrace(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void onInfoTrace(String tag, String message, Throwable tr) {
        Log.i(tag, message, tr);
    }

    @Override
    public void onWarningTrace(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void onWarningTrace(String tag, String message, Throwable tr) {
        Log.w(tag, message, tr);
    }

    @Override
    public void onErrorTrace(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void onErrorTrace(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
    }
}
