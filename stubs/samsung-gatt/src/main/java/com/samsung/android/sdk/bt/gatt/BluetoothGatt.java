// Stand-in for the Samsung BLE SDK (com.samsung.android.sdk.bt.gatt), routed to android.bluetooth.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Samsung GATT client profile proxy. It keeps one framework BluetoothGatt per device address
 * (opened by connect) and forwards the framework callbacks to the registered Samsung callback.
 */
@SuppressWarnings("deprecation")
public class BluetoothGatt implements BluetoothProfile {
    private final Context context;
    private final BluetoothAdapter adapter;
    private final Map<String, android.bluetooth.BluetoothGatt> gatts = new ConcurrentHashMap<>();
    private volatile BluetoothGattCallback callback;

    private final BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, scanRecord) -> {
        BluetoothGattCallback cb = callback;
        if (cb != null) {
            cb.onScanResult(device, rssi, scanRecord);
        }
    };

    private final android.bluetooth.BluetoothGattCallback frameworkCallback = new FrameworkCallback();

    BluetoothGatt(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    /** Keeps the callback and reports onAppRegistered(0) through it later on the main looper. */
    public boolean registerApp(final BluetoothGattCallback callback) {
        if (callback == null) {
            return false;
        }
        this.callback = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (this.callback == callback) {
                callback.onAppRegistered(0);
            }
        });
        return true;
    }

    /** Drops the callback, stops the scan and closes every framework connection. */
    public void unregisterApp() {
        callback = null;
        adapter.stopLeScan(scanCallback);
        for (android.bluetooth.BluetoothGatt gatt : gatts.values()) {
            gatt.close();
        }
        gatts.clear();
    }

    public boolean startScan() {
        return adapter.startLeScan(scanCallback);
    }

    public void stopScan() {
        adapter.stopLeScan(scanCallback);
    }

    /** Replaces (closes) any earlier framework connection to the same device. */
    public boolean connect(BluetoothDevice device, boolean autoConnect) {
        android.bluetooth.BluetoothGatt old = gatts.remove(device.getAddress());
        if (old != null) {
            old.close();
        }
        android.bluetooth.BluetoothGatt gatt = device.connectGatt(context, autoConnect, frameworkCallback);
        if (gatt == null) {
            return false;
        }
        gatts.put(device.getAddress(), gatt);
        return true;
    }

    /** Disconnects; the framework gatt stays open so the disconnection is still reported. */
    public void cancelConnection(BluetoothDevice device) {
        android.bluetooth.BluetoothGatt gatt = gatts.get(device.getAddress());
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public boolean removeBond(BluetoothDevice device) {
        return device.removeBond();
    }

    public boolean discoverServices(BluetoothDevice device) {
        android.bluetooth.BluetoothGatt gatt = gatts.get(device.getAddress());
        return gatt != null && gatt.discoverServices();
    }

    /** Empty until services have been discovered on a connection opened by connect. */
    public List<BluetoothGattService> getServices(BluetoothDevice device) {
        List<BluetoothGattService> services = new ArrayList<>();
        android.bluetooth.BluetoothGatt gatt = gatts.get(device.getAddress());
        if (gatt != null) {
            for (android.bluetooth.BluetoothGattService s : gatt.getServices()) {
                services.add(new BluetoothGattService(device, s));
            }
        }
        return services;
    }

    public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
        android.bluetooth.BluetoothGatt gatt = gatts.get(device.getAddress());
        android.bluetooth.BluetoothGattService s = gatt == null ? null : gatt.getService(uuid);
        return s == null ? null : new BluetoothGattService(device, s);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        android.bluetooth.BluetoothGatt gatt = gatts.get(characteristic.device.getAddress());
        return gatt != null && gatt.readCharacteristic(characteristic.characteristic);
    }

    /** Writes the value and write type already set on the characteristic. */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        android.bluetooth.BluetoothGatt gatt = gatts.get(characteristic.device.getAddress());
        return gatt != null && gatt.writeCharacteristic(characteristic.characteristic);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        android.bluetooth.BluetoothGatt gatt = gatts.get(characteristic.device.getAddress());
        return gatt != null && gatt.setCharacteristicNotification(characteristic.characteristic, enable);
    }

    public boolean readDescriptor(BluetoothGattDescriptor descriptor) {
        android.bluetooth.BluetoothGatt gatt = gatts.get(descriptor.device.getAddress());
        return gatt != null && gatt.readDescriptor(descriptor.descriptor);
    }

    /** Writes the value already set on the descriptor. */
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        android.bluetooth.BluetoothGatt gatt = gatts.get(descriptor.device.getAddress());
        return gatt != null && gatt.writeDescriptor(descriptor.descriptor);
    }

    public boolean readRemoteRssi(BluetoothDevice device) {
        android.bluetooth.BluetoothGatt gatt = gatts.get(device.getAddress());
        return gatt != null && gatt.readRemoteRssi();
    }

    // BluetoothProfile: connection states come from the framework's BluetoothManager (GATT profile).

    @Override
    public int getConnectionState(BluetoothDevice device) {
        BluetoothManager manager = manager();
        return manager == null ? STATE_DISCONNECTED : manager.getConnectionState(device, GATT);
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        BluetoothManager manager = manager();
        return manager == null ? Collections.<BluetoothDevice>emptyList() : manager.getConnectedDevices(GATT);
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        BluetoothManager manager = manager();
        return manager == null ? Collections.<BluetoothDevice>emptyList()
                : manager.getDevicesMatchingConnectionStates(GATT, states);
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    private BluetoothManager manager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /** The Samsung SDK reports GATT statuses as signed bytes: 133 (GATT_ERROR) becomes -123. */
    private static int status(int status) {
        return status > 127 && status < 256 ? status - 256 : status;
    }

    /** Forwards framework callbacks to the registered Samsung callback, if any. */
    private class FrameworkCallback extends android.bluetooth.BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(android.bluetooth.BluetoothGatt gatt, int status, int newState) {
            if (newState == STATE_CONNECTED) {
                // The connection may be reported before connectGatt has returned it to connect.
                gatts.put(gatt.getDevice().getAddress(), gatt);
            }
            BluetoothGattCallback cb = callback;
            if (cb != null) {
                cb.onConnectionStateChange(gatt.getDevice(), status(status), newState);
            }
        }

        @Override
        public void onServicesDiscovered(android.bluetooth.BluetoothGatt gatt, int status) {
            BluetoothGattCallback cb = callback;
            if (cb != null) {
                cb.onServicesDiscovered(gatt.getDevice(), status(status));
            }
        }

        @Override
        public void onCharacteristicRead(android.bluetooth.BluetoothGatt gatt,
                android.bluetooth.BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback cb = callback;
            if (cb != null) {
                cb.onCharacteristicRead(new BluetoothGattCharacteristic(gatt.getDevice(), characteristic), status(status));
            }
        }

        // API 33+ variants carry the value; it is stored on the characteristic/descriptor, whose
        // getValue the Samsung callers read, and only the older variant is forwarded.
        @Override
        public void onCharacteristicRead(android.bluetooth.BluetoothGatt gatt,
                android.bluetooth.BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            characteristic.setValue(value);
            onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(android.bluetooth.BluetoothGatt gatt,
                android.bluetooth.BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback cb = callback;
            if (cb != null) {
                cb.onCharacteristicWrite(new BluetoothGattCharacteristic(gatt.getDevice(), characteristic), status(status));
            }
        }

        @Override
        public void onCharacteristicChanged(android.bluetooth.BluetoothGatt gatt,
                android.bluetooth.BluetoothGattCharacteristic characteristic) {
            BluetoothGattCallback cb = callback;
            if (cb != null) {
                cb.onCharacteristicChanged(new BluetoothGattCharacteristic(gatt.getDevice(), characteristic));
            }
        }

        @Override
        public void onCharacteristicChanged(android.bluetooth.BluetoothGatt gatt,
                android.bluetooth.BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(android.bluetooth.BluetoothGatt gatt,
                android.bluetooth.BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCallback cb = callback;
            if (cb != null) {
                cb.onDescriptorRead(new BluetoothGattDescriptor(gatt.getDevice(), descriptor), status(status));
            }
        }

        @Override
        public void onDescriptorRead(android.bluetooth.BluetoothGatt gatt,
                android.bluetooth.BluetoothGattDescriptor descriptor, int status, byte[] value) {
            descriptor.setValue(value);
            onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(android.bluetooth.BluetoothGatt gatt,
                android.bluetooth.BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCallback cb = callback;
            if (cb != null) {
                cb.onDescriptorWrite(new BluetoothGattDescriptor(gatt.getDevice(), descriptor), status(status));
            }
        }

        @Override
        public void onReliableWriteCompleted(android.bluetooth.BluetoothGatt gatt, int status) {
            BluetoothGattCallback cb = callback;
            if (cb != null) {
                cb.onReliableWriteCompleted(gatt.getDevice(), status(status));
            }
        }

        @Override
        public void onReadRemoteRssi(android.bluetooth.BluetoothGatt gatt, int rssi, int status) {
            BluetoothGattCallback cb = callback;
            if (cb != null) {
                cb.onReadRemoteRssi(gatt.getDevice(), rssi, status(status));
            }
        }
    }
}
