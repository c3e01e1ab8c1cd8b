/*
 * Keeps a single Otto bus for the whole process; ThreadEnforcer.ANY skips Otto's thread check, so
 * posts and registrations work from background threads.
 */
package com.fennotor.mobile.le.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one event bus of the LE service and the SDK. Devices post from background threads,
 * so the bus accepts posts from any thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
