/*
 * Sends each Jetty log call to android.util.Log under the fixed tag "Jetty" at warn, info or debug
 * level, after format fills in Jetty's "{}" placeholders. Debug calls are dropped unless
 * setDebugEnabled(true) was called on that instance, and loggers from getLogger start with debug
 * off.
 */
package com.evvera.android.utils;

import android.util.Log;

import org.eclipse.jetty.util.log.Logger;

// Jetty's log on Android's (MediaHttpServer selects it when running on Android)
public class JettyAndroidLog implements Logger {
    private static final String TAG = "Jetty";

    private final String name;
    /**
     * Belongs to each instance and starts false, so enabling debug on one logger leaves the
     * loggers from getLogger unaffected.
     */
    private boolean debugEnabled;

    public JettyAndroidLog() {
        this("org.eclipse.jetty");
    }

    public JettyAndroidLog(String name) {
        this.name = name;
    }

    /**
     * Replaces each "{}" in turn with the next argument. An argument with no placeholder left is
     * appended after a space, and placeholders without an argument stay as written. For example,
     * "a {} b {}" with 1 and 2 gives "a 1 b 2", "x" with 5 gives "x 5", and "a {} {}" with 1 gives
     * "a 1 {}".
     */
    private static String format(String msg, Object... args) {
        if (msg == null || args == null)
            return msg;
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            int braces = msg.indexOf("{}", start);
            if (braces < 0) {
                sb.append(msg.substring(start)).append(' ').append(arg);
                start = msg.length();
            } else {
                sb.append(msg, start, braces).append(arg);
                start = braces + 2;
            }
        }
        // Appends the text after the last placeholder used. start equals the length once an
        // argument was appended, which gives an empty tail.
        sb.append(msg.substring(Math.min(start, msg.length())));
        return sb.toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void warn(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    @Override
    public void warn(Throwable thrown) {
        Log.w(TAG, thrown);
    }

    @Override
    public void warn(String msg, Throwable thrown) {
        Log.w(TAG, msg, thrown);
    }

    @Override
    public void info(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    @Override
    public void info(Throwable thrown) {
        // Log.i takes a message, so an empty one is passed with the throwable.
        Log.i(TAG, "", thrown);
    }

    @Override
    public void info(String msg, Throwable thrown) {
        Log.i(TAG, msg, thrown);
    }

    @Override
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    @Override
    public void debug(String msg, Object... args) {
        if (debugEnabled)
            Log.d(TAG, format(msg, args));
    }

    @Override
    public void debug(Throwable thrown) {
        if (debugEnabled)
            Log.d(TAG, "", thrown);
    }

    @Override
    public void debug(String msg, Throwable thrown) {
        if (debugEnabled)
            Log.d(TAG, msg, thrown);
    }

    @Override
    public Logger getLogger(String name) {
        // The child keeps only the given name, and its output still goes under the tag "Jetty".
        return new JettyAndroidLog(name);
    }

    /**
     * Ignored throwables are dropped without any output.
     */
    @Override
    public void ignore(Throwable ignored) {
    }
}
