/*
 * A checked GattException that records which Gatt.Characteristic could not be found.
 */
package com.fennotor.mobile.le.api;

@SuppressWarnings("UnusedDeclaration") //Meant to be public API
public class GattCharacteristicNotFoundException extends GattException {

    private final Gatt.Characteristic characteristic;

    public GattCharacteristicNotFoundException(Gatt.Characteristic characteristic) {
        // The message is the enum name, for example "SERIAL_NUMBER was not found."; a null
        // characteristic throws here.
        super(characteristic.name() + " was not found.");
        this.characteristic = characteristic;
    }

    public Gatt.Characteristic getCharacteristic() {
        return characteristic;
    }
}
