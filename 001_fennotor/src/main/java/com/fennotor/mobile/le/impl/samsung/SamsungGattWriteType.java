/*
 * Maps the API's GattWriteType to an int write type. Each of the three known types gets a fixed
 * value, and any other value throws IllegalArgumentException.
 */
package com.fennotor.mobile.le.impl.samsung;

import com.fennotor.mobile.le.api.GattWriteType;

public class SamsungGattWriteType {

    public static int toSamsungWriteType(GattWriteType gattWriteType) {
        // A null argument throws NullPointerException from the switch itself.
        switch (gattWriteType) {
            case WRITE_TYPE_SIGNED:
                return 4;
            case WRITE_TYPE_NO_RESPONSE:
                return 1;
            case WRITE_TYPE_DEFAULT:
                return 2;
            default:
                throw new IllegalArgumentException("Unknown GattWriteType: " + gattWriteType.name());
        }
    }
}
