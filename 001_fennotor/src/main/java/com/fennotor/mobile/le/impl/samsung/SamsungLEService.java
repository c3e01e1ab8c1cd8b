/*
 * Adapts the Samsung BLE GATT SDK to AbstractLEService. init finds the default adapter and builds
 * a BluetoothGattProxy wired to gattCallbacks. The public methods forward scanning, connecting,
 * discovery, reads, writes and notification setup to that proxy. SDK events come back through
 * gattCallbacks, which packs the device, connection state, UUID or value into a Bundle and passes
 * it to notifyDataHandlers together with the autoConnect flag stored by the last connect call.
 * Every GATT method uses bluetoothGatt, which init creates only when an adapter exists, so init
 * has to run first.
 */
package com.fennotor.mobile.le.impl.samsung;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fennotor.android.utils.Logger;
import com.fennotor.mobile.le.api.AbstractLEService;
import com.fennotor.mobile.le.api.Gatt;
import com.fennotor.mobile.le.api.GattCharacteristicNotFoundException;
import com.fennotor.mobile.le.api.GattNotInitializedException;
import com.fennotor.mobile.le.api.GattServiceNotFoundException;
import com.fennotor.mobile.le.api.GattWriteType;
import com.fennotor.mobile.le.api.LEMessage;
import com.fennotor.utils.LEMessageUtil;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SamsungLEService extends AbstractLEService {

    private static final Logger LOG = Logger.getInstance(SamsungLEService.class);

    private final Context context;

    /**
     * Looked up in init. connect(String) uses it to turn an address into a BluetoothDevice.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Created by init with gattCallbacks. All GATT operations go through it, and the connection
     * callbacks check it for null before notifying handlers.
     */
    private BluetoothGattProxy bluetoothGatt;

    /**
     * Last value given to connect(BluetoothDevice, boolean). Each notifyDataHandlers call that
     * takes a flag forwards it.
     */
    private boolean autoConnect;

    /**
     * Set by setLogHandler and read only by log().
     */
    private Handler logHandler;

    public SamsungLEService(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void init() {
        // The adapter is looked up once and then reused, but every init that gets past this check
        // builds and initialises a new proxy.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Returning here leaves bluetoothGatt as it was, null on a first call.
            if (bluetoothAdapter == null) {
                LOG.w("Bluetooth is not supported on this Android device.");
                return;
            }
        }
        // gattCallbacks is assigned while the object is constructed, so it is non-null here and
        // the proxy can route SDK events into the callback below.
        bluetoothGatt = new BluetoothGattProxy(context, gattCallbacks);
        bluetoothGatt.init();
    }

    @Override
    public void unregisterApp() {
        // The profile proxy is closed first and the app unregistered second, both on the proxy
        // made by init.
        bluetoothGatt.closeProfileProxy();
        bluetoothGatt.unRegisterApp();
    }

    @Override
    public boolean discoverServices(BluetoothDevice device) {
        return bluetoothGatt.discoverServices(device);
    }

    @Override
    public boolean read(BluetoothDevice device, Gatt.Characteristic characteristic) throws GattNotInitializedException,
            GattServiceNotFoundException, GattCharacteristicNotFoundException
    {
        return bluetoothGatt.readCharacteristic(device, characteristic);
    }

    @Override
    public boolean writeCharacteristic(BluetoothDevice device, Gatt.Characteristic characteristic, byte[] bytes,
        GattWriteType writeType) throws GattServiceNotFoundException, GattCharacteristicNotFoundException,
        GattNotInitializedException
    {
        // The API's write type is mapped to the SDK's int write type before the proxy queues the
        // write.
        int samsungWriteType = SamsungGattWriteType.toSamsungWriteType(writeType);
        return bluetoothGatt.writeCharacteristic(device, characteristic, samsungWriteType, bytes);
    }

    /**
     * Retrieve the list of services of a connected device from the bluetoothGatt.
     * 
     * @return the list of services, or an empty list if the device is not connected.
     */
    public List<BluetoothGattService> listServices(BluetoothDevice device) throws GattNotInitializedException {

        // The state is asked of the proxy on each call, so the result reflects that moment only.
        int connectionStatus = bluetoothGatt.getConnectionState(device);

        // Any other state returns a new, mutable empty list, never null.
        if (BluetoothProfile.STATE_CONNECTED == connectionStatus) {
            log("Confirmed connected state, listing services");
            return bluetoothGatt.getServices(device);
        } else {
            log("Could not list services. The devices is not connected. Status: " + connectionStatus);
            return new ArrayList<BluetoothGattService>();
        }
    }

    /**
     * Static, so it can run before any instance exists. It probes for the SDK callback class by
     * name through this class's loader.
     */
    public static boolean isSupported() {
        Class<?> callbackClass;
        boolean result = true;
        try {
            // ClassLoader.loadClass reports a missing class by throwing ClassNotFoundException, so
            // in practice the catch is the path that yields false.
            callbackClass = SamsungLEService.class.getClassLoader().loadClass(
                    "com.samsung.android.sdk.bt.gatt.BluetoothGattCallback");
            LOG.i("Is the Samsung BTGattCallback class found: " + (callbackClass != null));
            if (callbackClass == null) {
                result = false;
            }
        }
        catch (ClassNotFoundException ignored) {
            LOG.w(ignored, "Samsung BLE API not found on this device.");
            result = false;
        }
        return result;
    }

    /**
     * Sends MSG_LOG with the text under EXTRA_MSG. It is a no-op until setLogHandler
     * supplies a handler.
     */
    private void log(String logMsg) {
        if (logHandler != null) {
            Bundle bundle = new Bundle();
            // Message.obtain takes a pooled message bound to logHandler, so sendToTarget delivers
            // it on that handler's thread.
            Message msg = Message.obtain(logHandler, LEMessage.MSG_LOG);
            bundle.putString(LEMessage.EXTRA_MSG, logMsg);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    @Override
    public void scan(boolean start) throws GattNotInitializedException {
        // Starting a scan filters on two service UUIDs, and results arrive through onScanResult.
        if (start) {
            // Start looking for our services.
            UUID[] services = new UUID[] {
                    Gatt.Service.FENNOTOR.getUUID(), Gatt.Service.DEVICE_INFORMATION.getUUID()
            };
            bluetoothGatt.startScan(services);
        }
        else {
            bluetoothGatt.stopScan();
        }
    }

    @Override
    public boolean connect(String address) throws GattNotInitializedException
    {
        // Connecting by address always passes autoConnect false and needs the adapter found by
        // init.
        return connect(bluetoothAdapter.getRemoteDevice(address), false);
    }

    @Override
    public boolean connect(BluetoothDevice device, boolean autoConnect) throws GattNotInitializedException
    {
        // Any running scan is stopped before connecting. The flag is saved so later callbacks can
        // report it to handlers.
        bluetoothGatt.stopScan();
        this.autoConnect = autoConnect;
        LOG.d("Connecting to device: ", device.getAddress());
        return bluetoothGatt.connect(device, autoConnect);
    }

    @Override
    public void cancelConnection(BluetoothDevice device) throws GattNotInitializedException {
        bluetoothGatt.cancelConnection(device);
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() throws GattNotInitializedException {
        return bluetoothGatt.getConnectedDevices();
    }

    /**
     * {@link BluetoothGattCallback} implementation. It parses the data and passes it
     * along to the registered data handlers.
     */
    private BluetoothGattCallback gattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onDescriptorWrite(BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
            // Only logs the status. Handlers get no message for descriptor writes.
            super.onDescriptorWrite(bluetoothGattDescriptor, status);
            LOG.d("Status: " + status);
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results are passed to notifyDeviceFound without any filtering here.
            notifyDeviceFound(device, rssi, scanRecord);
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
        {
            LOG.d("onConnectionStateChange ("+device.getAddress()+")");

            // -123 is the GATT error status.
            if (status == -123)
            {
                LOG.d("A GATT error has occurred.");

                // On this error, only a device reported as connected is disconnected. Any other
                // state is just logged.
                if (newState == BluetoothProfile.STATE_CONNECTED)
                {
                    LOG.d("This GATT error occurred with a connected device.  Disconnecting.");

                    try
                    {
                        // Goes through the outer cancelConnection, which forwards to the proxy.
                        cancelConnection(device);
                    }
                    catch (GattNotInitializedException e)
                    {
                        LOG.e(e, "Gatt failure when trying to cancel an existing connection.");
                    }
                }
            }

            else
            {
                Bundle bundle;
                
                // The proxy is reset before handlers hear of the connection. With a null
                // bluetoothGatt, neither notification is sent.
                if (newState == BluetoothProfile.STATE_CONNECTED && bluetoothGatt != null) {
                    bluetoothGatt.reset();
                    LOG.d("connected to device." + device);
                    bundle = new Bundle();
                    bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                    // Both transitions use MSG_CONNECTION_STATE_CHANGE, with STATE_CONNECTED or
                    // STATE_DISCONNECTED under EXTRA_CONNECTION_STATE.
                    bundle.putInt(LEMessage.EXTRA_CONNECTION_STATE, LEMessage.STATE_CONNECTED);
                    notifyDataHandlers(LEMessage.MSG_CONNECTION_STATE_CHANGE, bundle, autoConnect);
                }
                // A disconnect sends the same message type with no reset. Other newState values,
                // such as connecting, send nothing.
                if (newState == BluetoothProfile.STATE_DISCONNECTED && bluetoothGatt != null) {
                    bundle = new Bundle();
                    bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                    bundle.putInt(LEMessage.EXTRA_CONNECTION_STATE, LEMessage.STATE_DISCONNECTED);
                    notifyDataHandlers(LEMessage.MSG_CONNECTION_STATE_CHANGE, bundle, autoConnect);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, int status) {
            LOG.d("onServicesDiscovered.");
            // Starts empty, so a GattNotInitializedException falls through to the size check below
            // and leads to a cancel attempt.
            List<BluetoothGattService> services = Collections.emptyList();
            try {
                services = bluetoothGatt.getServices(device);
            }
            catch (GattNotInitializedException gattNotInitializedException) {
                LOG.w(gattNotInitializedException, "Bluetooth GATT not initialized.");
            }
            for (BluetoothGattService service : services) {
                LOG.d("Found service: " + service.getUuid());
            }
            // Only the count is checked, not which UUIDs were found. With 0 or 1 services the link
            // is cancelled and handlers get no MSG_SERVICES_DISCOVERED.
            if (services.size() < 2) {
                LOG.d("Could not find required services, canceling connection.");
                try {
                    // Calls the proxy directly. A failure here is only logged, and handlers are
                    // not told.
                    bluetoothGatt.cancelConnection(device);
                }
                catch (GattNotInitializedException e) {
                    LOG.w(e, "Failed to cancel connection to device " + device.getAddress());
                }
            }
            else {
                Bundle bundle = new Bundle();
                LEMessageUtil.putDevice(bundle, device);
                // MSG_SERVICES_DISCOVERED carries the device, stored by LEMessageUtil, and the success flag that
                // LEMessageUtil.isDiscoverySuccess reads.
                bundle.putBoolean(LEMessage.EXTRA_GATT_SUCCESS, true);
                notifyDataHandlers(LEMessage.MSG_SERVICES_DISCOVERED, bundle, autoConnect);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            LOG.d("Received char change on thread " + Thread.currentThread().getName());
            // Notifications use MSG_CHARACTERISTIC_CHANGED, which sendCharacteristicEvent sends as raw bytes.
            sendCharacteristicEvent(characteristic, LEMessage.MSG_CHARACTERISTIC_CHANGED);
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic btCharacteristic, int status) {
            // The read status is not checked. MSG_READ is sent with the string value whatever
            // status reports.
            sendCharacteristicEvent(btCharacteristic, LEMessage.MSG_READ);
        }

        @Override
        public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
            // Only logs. No message goes to handlers.
            LOG.d("onDescriptorRead");
        }
        
        @Override
        public void onAppRegistered(int status)
        {
            // Forwards straight to the handlers, without the autoConnect flag.
            LOG.d("onAppRegistered");
            // MSG_SERVICE_READY carries no bundle.
            notifyDataHandlers(LEMessage.MSG_SERVICE_READY);
        }
    };

    /**
     * Sends the characteristic's value and UUID to the data handlers.
     * 
     * @param characteristic the characteristic whose value is sent
     * @param message the message code; MSG_CHARACTERISTIC_CHANGED sends the raw bytes, others the string value
     */
    private void sendCharacteristicEvent(BluetoothGattCharacteristic characteristic, int message) {
        // Each event also carries EXTRA_UUID as the characteristic UUID's string form.
        Bundle bundle = new Bundle();
        if (message == LEMessage.MSG_CHARACTERISTIC_CHANGED) {
            bundle.putByteArray(LEMessage.EXTRA_VALUE, characteristic.getValue());
        }
        else {
            // getStringValue(0) decodes the value starting at offset 0.
            bundle.putString(LEMessage.EXTRA_VALUE, characteristic.getStringValue(0));
        }
        bundle.putString(LEMessage.EXTRA_UUID, characteristic.getUuid().toString());
        notifyDataHandlers(message, bundle, autoConnect);
    }

    /**
     * Maps an API characteristic to the SDK object in two steps: the service by its UUID, then the
     * characteristic inside it. A null at either step becomes the matching checked exception.
     * setNotifications is its only caller.
     */
    private BluetoothGattCharacteristic getGattCharacteristic(BluetoothDevice device, Gatt.Characteristic characteristic)
            throws GattServiceNotFoundException, GattCharacteristicNotFoundException, GattNotInitializedException
    {
        BluetoothGattService service = bluetoothGatt.getService(device, characteristic.getService().getUUID());
        if (service == null)
        {
            throw new GattServiceNotFoundException(characteristic.getService());
        }

        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                service.getCharacteristic(characteristic.getUUID());
        if (bluetoothGattCharacteristic == null)
        {
            throw new GattCharacteristicNotFoundException(characteristic);
        }
        return bluetoothGattCharacteristic;
    }

    @Override
    public boolean setNotifications(BluetoothDevice device, Gatt.Characteristic characteristic,
            boolean enable)
                    throws GattNotInitializedException, GattServiceNotFoundException,
                    GattCharacteristicNotFoundException {
        // Throws before anything changes if the service or characteristic is missing on the
        // device.
        BluetoothGattCharacteristic gattChar = getGattCharacteristic(device, characteristic);
        log("notification set to " + enable + " for char: " + characteristic.getUUID());
        // The local notification setting is made first, and the remote client config descriptor is
        // written afterwards.
        bluetoothGatt.setCharacteristicNotification(gattChar, enable);

        BluetoothGattDescriptor clientConfig =
                gattChar.getDescriptor(Gatt.Descriptor.CLIENT_CONFIG.getUUID());
        // Returns false when the characteristic has no client config descriptor, after the local
        // setting above has already been applied.
        if (clientConfig == null) {
            return false;
        }

        // Example: enable true picks ENABLE_NOTIFICATION_VALUE, and false picks
        // DISABLE_NOTIFICATION_VALUE.
        byte[] value = (enable) ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        // The write is addressed by device, characteristic and descriptor UUID rather than by the
        // descriptor object found above. That object only confirms the descriptor exists.
        return bluetoothGatt.writeDescriptor(device,
                characteristic, Gatt.Descriptor.CLIENT_CONFIG.getUUID(), value);

    }

    @Override
    public void setDelayReconnectInMillis(final int delay) {
    }
    
    @Override
    public int getDelayReconnectInMillis()
    {
        return 0;
    }
    
    @Override
    public void setLogHandler(final Handler handler) {
        logHandler = handler;
    }
    
}
