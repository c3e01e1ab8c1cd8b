package com.fennotor.mobile.le.api;

import com.fennotor.android.utils.Logger;
import com.fennotor.mobile.le.impl.android.AndroidLEService;
import com.fennotor.mobile.le.impl.android.NewAndroidLEService;
import com.fennotor.mobile.le.impl.samsung.SamsungLEService;

/**
 * A class to ascertain Device Bluetooth support depending on the device.
 */
class BluetoothSupport {

    private static final Logger LOG = Logger.getInstance(BluetoothSupport.class);

    /**
     * Provides the class of the available LEService.
     *
     * @return The class of the available LEService, or {@code null} if none apply.
     */
    public static Class<? extends LEService> discoverLEService() {

        // The framework LE API is preferred. If AndroidLEService cannot be loaded, the Samsung API
        // is tried next. On success the result is NewAndroidLEService.
        try {
            // If we find a class and the wrapper reports it's supported, we'll assume it's the one.
            if (Class.forName("com.fennotor.mobile.le.impl.android.AndroidLEService") != null &&
                    AndroidLEService.isSupported()) {
                LOG.d("Looks like AndroidLE is supported.");
                return NewAndroidLEService.class;
            }
        } catch (ClassNotFoundException e) {
            LOG.i(e, "We could not load the AndroidLEService class.  Let's see if the " +
                    "Samsung LE API is present.");
        }

        if (SamsungLEService.isSupported()) {
            return SamsungLEService.class;
        }

        // A null result leaves LEServiceManager in NOT_INITIALIZED, so every later initialize()
        // runs discovery again.
        LOG.e("No supported LEServices class found on this device. Returning null");

        return null;
    }
}
