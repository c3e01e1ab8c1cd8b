package com.fennotor.mobile.le.api;

@SuppressWarnings("UnusedDeclaration") //Meant to be public API
public class GattServiceNotFoundException extends GattException {

    private final Gatt.Service service;

    public GattServiceNotFoundException(Gatt.Service service) {
        // The message uses the enum name, for example "FENNOTOR service was not found on this
        // device.".
        super(service.name() + " service was not found on this device.");
        this.service = service;
    }

    public Gatt.Service getService() {
        return service;
    }
}
