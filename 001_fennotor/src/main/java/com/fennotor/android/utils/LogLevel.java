/*
 * Maps the logger's four filter levels onto android.util.Log priorities; filtering compares those
 * priorities, never the declaration order.
 */
package com.fennotor.android.utils;

import android.util.Log;

/**
 * The levels {@link Logger} filters by, from the most to the least verbose.
 */
public enum LogLevel {
    DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

    /** The matching android.util.Log priority. */
    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
