/*
 * Event object that carries the LEServiceManager whose service is not yet set up, so subscribers
 * can get the manager from the event.
 */
package com.fennotor.mobile.le.bus;

import com.fennotor.mobile.le.api.LEServiceManager;

public class ServiceManageNotInitializedEvent {

    private final LEServiceManager leServiceManager;

    public ServiceManageNotInitializedEvent(LEServiceManager leServiceManager) {
        this.leServiceManager = leServiceManager;
    }

    public LEServiceManager getLeServiceManager() {
        return leServiceManager;
    }
}
