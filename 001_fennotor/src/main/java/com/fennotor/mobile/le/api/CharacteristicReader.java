/*
 * Turns the asynchronous characteristic read of an LEService into a blocking call. A temporary
 * DataHandler is registered, the read is started, and the caller waits on a one-shot latch until a
 * matching MSG_READ reply arrives or the wait times out, after which the handler is removed.
 */
package com.fennotor.mobile.le.api;

import android.bluetooth.BluetoothDevice;
import android.os.Message;

import com.fennotor.utils.LEMessageUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class CharacteristicReader {

    private final BluetoothDevice device;
    private final LEService leService;

    public CharacteristicReader(BluetoothDevice device, LEService leService) {
        this.device = device;
        this.leService = leService;
    }

    public String readCharacteristic(final Gatt.Characteristic characteristic)
            throws GattException, InterruptedException {

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> value = new AtomicReference<>();
        DataHandler dataHandler = new DataHandler() {
            @Override
            public void handleMessage(Message message, boolean encrypted) {
                // Only a read reply whose UUID string equals this characteristic's lower-case UUID
                // text counts; other messages are ignored.
                if (message.what == LEMessage.MSG_READ &&
                        characteristic.getUUID().toString().equals(LEMessageUtil.getUuid(message.getData()))) {
                    value.set(LEMessageUtil.getTextValue(message.getData()));
                    latch.countDown();
                }
            }
        };

        try {
            // The handler is registered before the read starts, so a quick reply is not missed;
            // the finally block removes it even if read throws.
            leService.addDataHandler(dataHandler);
            leService.read(device, characteristic);
            // wait a bounded time for the read result
            latch.await(1250, TimeUnit.MILLISECONDS);
            // If no matching reply came within 1250 ms, the reference still holds its initial
            // null, so null is returned.
            return value.get();
        } finally {
            leService.removeDataHandler(dataHandler);
        }
    }
}
