/*
 * Logs through android.util.Log under a tag: "obrorio" for the shared instance, or the owner's
 * simple class name from forOwner.
 */
package com.obrorio.android.logging;

import android.util.Log;

/**
 * Writes the library's log lines and reported errors to logcat, tagged with the class of the
 * object that forOwner was given.
 */
public final class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter("obrorio");

    private final String tag;

    private ErrorReporter(String tag) {
        this.tag = tag;
    }

    public static ErrorReporter getInstance() {
        return instance;
    }

    public final ErrorReporter forOwner(Object owner) {
        // Makes a new reporter on each call; an owner of class ConfigManager logs under the tag
        // "ConfigManager".
        return new ErrorReporter(owner.getClass().getSimpleName());
    }

    public final void trace(String message) {
        Log.v(tag, message);
    }

    public final void debug(String message) {
        Log.d(tag, message);
    }

    public final void debug(String name, Object value) {
        Log.d(tag, name + ": " + value);
    }

    public final void info(String message) {
        Log.i(tag, message);
    }

    public final void warn(String message) {
        Log.w(tag, message);
    }

    public final void report(Throwable throwable) {
        // String.valueOf turns a null exception message into the text "null", and the throwable's
        // stack trace is logged with it.
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
