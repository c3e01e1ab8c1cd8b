/*
 * Checks under Robolectric, whose ShadowLog captures android.util.Log output, that raising the
 * shared level drops lower messages and keeps the rest.
 */
package com.fennotor.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * The level is static, so it is put back to DEBUG after each test to leave other tests
     * unaffected.
     */
    @After
    public void resetLevel() {
        Logger.setLogLevel(LogLevel.DEBUG);
    }

    @Test
    public void messagesBelowTheLevelAreDropped() {
        Logger log = Logger.getInstance(LoggerTest.class);
        Logger.setLogLevel(LogLevel.WARN);
        log.d("debug");
        log.i("info");
        log.w("warn");
        log.e(new IllegalStateException("boom"), "error");

        assertFalse(log.isDebugEnabled());
        // The tag is the class's simple name; only the WARN and ERROR lines arrive, the error with
        // its stack trace in a single entry.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LoggerTest");
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals(Log.ERROR, logs.get(1).type);
    }
}
