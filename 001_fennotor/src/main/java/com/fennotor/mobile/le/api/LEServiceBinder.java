package com.fennotor.mobile.le.api;

import android.os.Binder;

/**
 * A binder that will maintain the service for applications that leverage
 * a service binding.  Applications that do not need the service binding
 * may use {@link LEServiceManager} instead.
 *
 */
public class LEServiceBinder extends Binder {

    /**
     * Every getService caller gets this same instance.
     */
    private final LEService service;

    public LEServiceBinder(LEService service) {
        this.service = service;
    }

    public LEService getService() {
        return service;
    }
}
