/*
 * Event object that carries the LEService which has finished setting up, for bus subscribers to
 * read.
 */
package com.fennotor.mobile.le.bus;

import com.fennotor.mobile.le.api.LEService;

public class ServiceManageInitializedEvent {

    private final LEService service;

    public ServiceManageInitializedEvent(LEService service) {
        this.service = service;
    }

    public LEService getService() {
        return service;
    }
}
