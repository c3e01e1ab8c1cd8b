/*
 * Maps the UUIDs this library works with to enums for services, characteristics and descriptors,
 * and back again. Each characteristic names the service that holds it. Each fromUUID method
 * searches the enum values in order and returns null when nothing matches.
 */
package com.fennotor.mobile.le.api;

import java.util.UUID;

/**
 * Abstracted enums to provide a common interface to Android {@link android.bluetooth.BluetoothGatt}
 * and whatever is needed for {@link com.samsung.android.sdk.bt.gatt.BluetoothGatt}
 *
 */
public class Gatt {

    public enum Service {
        FENNOTOR("69075000-59b8-c41e-eda9-2583296d5c7a"),
        ASIMOV("69070000-59b8-c41e-eda9-2583296d5c7a"),
        DEVICE_INFORMATION("0000180a-0000-1000-8000-00805f9b34fb");

        private UUID uuid;

        private Service(String uuid) {
            this.uuid = UUID.fromString(uuid);
        }

        public UUID getUUID() {
            return uuid;
        }

        /**
         * This compares UUID objects, so letter case in the original string does not matter here.
         */
        public static Service fromUUID(UUID uuid) {
            for (Service service : Service.values()) {
                if (service.getUUID().equals(uuid)) {
                    return service;
                }
            }
            return null;
        }
    }

    public enum Characteristic {
        FIRMWARE_REVISION("00002a26-0000-1000-8000-00805f9b34fb", Service.DEVICE_INFORMATION),
        SOFTWARE_REVISION("00002a28-0000-1000-8000-00805f9b34fb", Service.DEVICE_INFORMATION),
        MANUFACTURER_NAME("00002a29-0000-1000-8000-00805f9b34fb", Service.DEVICE_INFORMATION),
        /**
         * UUID.fromString accepts these upper-case digits, but getUUID().toString() still gives
         * lower case.
         */
        HARDWARE_REVISION("00002A27-0000-1000-8000-00805f9b34fb", Service.DEVICE_INFORMATION),
        MODEL_NO("00002A24-0000-1000-8000-00805f9b34fb", Service.DEVICE_INFORMATION),
        SERIAL_NUMBER("00002A25-0000-1000-8000-00805f9b34fb", Service.DEVICE_INFORMATION),
        FENNOTOR_PIPE("69075001-59b8-c41e-eda9-2583296d5c7a", Service.FENNOTOR),
        ASIMOV_PIPE("69070001-59b8-c41e-eda9-2583296d5c7a", Service.ASIMOV);

        private UUID uuid;
        /**
         * The service this characteristic belongs to, as returned by getService.
         */
        private Service service;

        private Characteristic(String uuid, Service service) {
            this.uuid = UUID.fromString(uuid);
            this.service = service;
        }

        public UUID getUUID() {
            return uuid;
        }

        /**
         * This compares against UUID.toString(), which is lower case, so an upper-case input such
         * as the HARDWARE_REVISION string above finds nothing and returns null; callers must pass
         * the lower-case form.
         */
        public static Characteristic fromUUID(String uuid) {
            for (Characteristic characteristic : Characteristic.values()) {
                if (characteristic.getUUID().toString().equals(uuid)) {
                    return characteristic;
                }
            }
            return null;
        }

        public Service getService() {
            return service;
        }
    }

    public enum Descriptor {
        CLIENT_CONFIG("00002902-0000-1000-8000-00805f9b34fb");

        private final UUID uuid;

        Descriptor(String uuid) {
            this.uuid = UUID.fromString(uuid);
        }

        public UUID getUUID() {
            return uuid;
        }

        /**
         * This uses the same lower-case string match as Characteristic.fromUUID; an unknown or
         * null input returns null.
         */
        public static Descriptor fromUUID(String uuid) {
            for (Descriptor descriptor : Descriptor.values()) {
                if (descriptor.getUUID().toString().equals(uuid)) {
                    return descriptor;
                }
            }
            return null;
        }
    }

}
