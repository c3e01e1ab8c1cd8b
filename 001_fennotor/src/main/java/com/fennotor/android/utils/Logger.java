/*
 * Wraps android.util.Log with a tag taken from the owning class's simple name and one process-wide
 * minimum level. Each level method funnels into log, which checks the shared level against the
 * message priority before printing. When a throwable is given, its stack trace is appended after a
 * newline in the same entry.
 */
package com.fennotor.android.utils;

import android.util.Log;

/**
 * Logs through android.util.Log under the simple name of the owning class. Messages below the
 * level set with {@link #setLogLevel(LogLevel)} are dropped.
 */
public class Logger {

    /**
     * Static and volatile, so a setLogLevel call on any thread changes filtering for every Logger
     * at once.
     */
    private static volatile LogLevel logLevel = LogLevel.DEBUG;

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getInstance(Class<?> owner) {
        return new Logger(owner.getSimpleName());
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public boolean isDebugEnabled() {
        return isEnabled(LogLevel.DEBUG);
    }

    public void d(String message) {
        log(LogLevel.DEBUG, message, null);
    }

    public void d(String format, Object... args) {
        // Checked up front so the concatenation is skipped entirely when debug output is dropped.
        if (isDebugEnabled()) {
            StringBuilder message = new StringBuilder(format);
            for (Object arg : args) {
                message.append(arg);
            }
            log(LogLevel.DEBUG, message.toString(), null);
        }
    }

    public void i(String message) {
        log(LogLevel.INFO, message, null);
    }

    public void i(Throwable t, String message) {
        log(LogLevel.INFO, message, t);
    }

    public void w(String message) {
        log(LogLevel.WARN, message, null);
    }

    public void w(Throwable t) {
        log(LogLevel.WARN, String.valueOf(t), t);
    }

    public void w(Throwable t, String message) {
        log(LogLevel.WARN, message, t);
    }

    public void e(String message) {
        log(LogLevel.ERROR, message, null);
    }

    public void e(Throwable t, String message) {
        log(LogLevel.ERROR, message, t);
    }

    private boolean isEnabled(LogLevel level) {
        // Example: with the level at WARN (priority 5), an INFO message (4) fails the test and is
        // dropped, while ERROR (6) passes.
        return level.priority >= logLevel.priority;
    }

    private void log(LogLevel level, String message, Throwable t) {
        if (isEnabled(level)) {
            Log.println(level.priority, tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
        }
    }
}
