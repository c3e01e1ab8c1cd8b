/*
 * Connects LEService notifications to typed packet listeners for one BluetoothDevice. The
 * constructor registers deviceMessageHandler with the LEService, and close removes it and clears
 * all subscriptions. Incoming characteristic-change messages for this device are decrypted when
 * the SecurityEngine singleton has decryption enabled, unmarshalled by the PacketService, and sent
 * to the listeners for that packet type. Outgoing packets are marshalled and encrypted only when
 * both the engine and the packet enable encryption. The SecurityEngine is shared global state read
 * on every read and write.
 */
package com.fennotor.mobile.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.toolkit.PacketMarshalException;
import com.fennotor.btle.toolkit.PacketUnmarshalException;
import com.fennotor.btle.toolkit.SecurityEngine;
import com.fennotor.btle.toolkit.service.PacketService;
import com.fennotor.mobile.le.api.DataHandler;
import com.fennotor.mobile.le.api.Gatt;
import com.fennotor.mobile.le.api.GattException;
import com.fennotor.mobile.le.api.GattWriteType;
import com.fennotor.mobile.le.api.LEMessage;
import com.fennotor.mobile.le.api.LEService;
import com.fennotor.mobile.sdk.service.GeckoSecurityException;
import com.fennotor.utils.ByteUtils;
import com.fennotor.utils.LEMessageUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes packets to the FENNOTOR_PIPE characteristic and sends each received notification,
 * unmarshalled, to the listeners registered for its packet type.
 */
public class GeckoPipe implements DevicePipe {

    private static final Logger DEFAULT_LOGGER = Logger.getInstance(GeckoPipe.class);

    private final LEService leService;
    private final BluetoothDevice device;
    private final PacketService packetService;
    private final Logger appLogger;
    /**
     * Each list is a CopyOnWriteArrayList, so a listener may unsubscribe itself inside onReceive,
     * as GeckoDevice's handshake listener does, without disturbing the loop in notifyListeners.
     */
    private Map<PacketType, List<PacketListener>> packetListeners = new HashMap<PacketType, List<PacketListener>>();

    public GeckoPipe(BluetoothDevice device, LEService leService, PacketService packetService) {
        this(device, leService, packetService, DEFAULT_LOGGER);
    }

    /**
     * Field initializers run before this body, so deviceMessageHandler already exists when it is
     * registered; callers must call close to unregister it.
     */
    GeckoPipe(BluetoothDevice device, LEService leService, PacketService packetService, Logger logger) {
        this.device = device;
        this.leService = leService;
        this.packetService = packetService;
        this.appLogger = logger;
        appLogger.d("Invoking GeckoPipe leService.addDataHandler(deviceMessageHandler) from this = " + this + " handler=" + deviceMessageHandler + " leService:" + leService);
        boolean result = leService.addDataHandler(deviceMessageHandler);
        appLogger.d("Adding new data handler returned " + result);
    }

    @Override
    public boolean writePacket(Packet packet) throws GeckoServiceException {
        try {
            SecurityEngine securityEngine = SecurityEngine.getInstance();

            // A missing engine counts as encryption disabled, so packets go out in plain form
            // before security is established.
            boolean isEncryptionEnabled = securityEngine != null && securityEngine.isEncryptionEnabled();
            boolean packetEnc = packet.isEncryptionEnabled();

            byte[] data = packetService.marshal(packet);
            if (isEncryptionEnabled && packetEnc) {
                appLogger.d("Writing out an encrypted version of packet " + packet.getType());
                // Delegates to the private byte[] overload, whose return value is the LEService
                // writeCharacteristic result.
                return writePacket(SecurityEngine.getInstance().encrypt(data));
            } else {
                appLogger.d(String.format("Encryption enabled=%s, packet encryption enabled: %s", isEncryptionEnabled, packetEnc));
                appLogger.d("Writing unencrypted packet: " + ByteUtils.toHex(data));
                return writePacket(data);
            }
        } catch (PacketMarshalException e) {
            // Marshal and GATT failures are both wrapped in the one checked GeckoServiceException
            // that callers such as GeckoDevice catch and log.
            throw new GeckoServiceException("Failed to marshal packet: " + packet.toString(), e);
        } catch (GattException gatt) {
            throw new GeckoServiceException("Unable to communicate with device - GATT error.", gatt);
        }
    }
    
    private boolean writePacket(byte[] packet) throws GattException {
        // Every write targets FENNOTOR_PIPE with the no-response write type.
        return leService.writeCharacteristic(device, Gatt.Characteristic.FENNOTOR_PIPE, packet, GattWriteType.WRITE_TYPE_NO_RESPONSE);
    }

    @Override
    public void close() {
        appLogger.d("Closing " + this.toString());
        boolean result = leService.removeDataHandler(deviceMessageHandler);
        appLogger.d("Removing data handler returned " + result);
        appLogger.d("Data handler " + deviceMessageHandler + " has been removed from leService: " + leService);
        // After close, received data is no longer delivered because the handler is removed, and no
        // subscriptions remain.
        packetListeners.clear();
    }

    @Override
    public void subscribe(PacketListener packetListener, PacketType... packetTypes) {
        appLogger.d("Adding " + packetListener + " for these packet types: " + Arrays.toString(packetTypes));
        for (PacketType packetType : packetTypes) {
            // A listener is added at most once per packet type, but may be subscribed to several
            // types.
            if (packetListeners.containsKey(packetType)) {
                List<PacketListener> listeners = packetListeners.get(packetType);
                if (!listeners.contains(packetListener)) {
                    listeners.add(packetListener);
                }
            } else {
                List<PacketListener> listeners = new CopyOnWriteArrayList<PacketListener>();
                listeners.add(packetListener);
                packetListeners.put(packetType, listeners);
            }
        }
    }

    @Override
    public void unsubscribe(PacketListener packetListener) {
        // Removes the listener from every type it was on; emptied lists stay in the map.
        for (Map.Entry<PacketType, List<PacketListener>> entry : packetListeners.entrySet()) {
            if (entry.getValue().remove(packetListener)) {
                appLogger.d("Packet listener removed: " + packetListener.getClass().getName());
            }
        }
    }

    private void onDataReceived(byte[] value) {
        appLogger.d("Instance that received data: " + this.toString());
        appLogger.d("Received data from the pipe: " + ByteUtils.toHex(value) + " UUID:" + UUID.randomUUID());
        try {
            // A null notification value is logged and dropped without notifying anyone.
            if (value == null) {
                appLogger.w("Received NULL packet from the pipe.");
            } else {
                appLogger.d("SecurityEngine State:" + SecurityEngine.getInstance());
                // Decryption depends only on the engine's decryption flag, independent of whether
                // encryption is enabled for writes.
                if (SecurityEngine.getInstance() != null && SecurityEngine.getInstance().isDecryptionEnabled()) {
                    appLogger.d("Received possibly encrypted data: " + ByteUtils.toHex(value));
                    notifyListeners(unmarshalPacket(SecurityEngine.getInstance().decrypt(value)));
                } else {
                    appLogger.d("SecurityEngine is not initialized.  Parsing unencrypted packet.");
                    notifyListeners(unmarshalPacket(value));
                }
            }
        } catch (PacketUnmarshalException e) {
            appLogger.e(e, "Failed to unmarshal the following bytes: " + ByteUtils.toHex(value));
            // A parse failure while the engine waits for the auth token is treated as a failed
            // AUTH exchange and shuts the engine down, so later data is parsed unencrypted.
            if ((SecurityEngine.getInstance() != null)
                    && (SecurityEngine.getInstance().getEngineState().equals(SecurityEngine.SecurityEngineState.WAITING_FOR_AUTH_TOKEN))) {

                appLogger.e("It seems that the AUTH exchange failed. Data received: " + ByteUtils.toHex(value));
                SecurityEngine.shutdown();
            }
            // GeckoSecurityException is thrown from a method that declares no checked exceptions,
            // so it is unchecked and propagates out through handleMessage to the LEService caller.
            throw new GeckoSecurityException("We couldn't decrypt packet [" + ByteUtils.toHex(value) + "] Most likely the Security Engine was not initialized correctly");
        }
    }

    private Packet unmarshalPacket(byte[] value) throws PacketUnmarshalException {
        appLogger.d("Parsing the following bytes: " + ByteUtils.toHex(value));
        Packet packet = packetService.unmarshal(value);
        appLogger.d("Parsed the following packet: " + packet);
        return packet;
    }

    protected void notifyListeners(Packet packet) {
        // Packets of a type with no subscribers are only logged.
        if (packetListeners.containsKey(packet.getType())) {
            for (PacketListener listener : packetListeners.get(packet.getType())) {
                appLogger.d(String.format("Notifying %s that packet type '%s' was received.", listener.getClass()
                        .getSimpleName(), packet.getType()));
                listener.onReceive(packet);
            }
        } else {
            appLogger.d("No listeners registered for this packet type: " + packet.getType());
        }
    }

    private final DataHandler deviceMessageHandler = new DataHandler() {

        public void handleMessage(Message msg, boolean autoConnect) {
            BluetoothDevice sender = LEMessageUtil.getDevice(msg.getData());
            // Messages are handled when the sender matches this pipe's device, or when either
            // device is null; messages for other devices are ignored.
            if (sender == null || device == null || device.equals(sender)) {
                handleDeviceMessage(msg);
            }
        }

        private void handleDeviceMessage(Message msg) {
            Bundle data = msg.getData();
            // A characteristic notification carries pipe data.
            if (msg.what == LEMessage.MSG_CHARACTERISTIC_CHANGED) {
                byte[] value = LEMessageUtil.getValue(data);
                onDataReceived(value);
            }
        }

    };

}
