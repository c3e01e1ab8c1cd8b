// Stand-in for the armband (a device): a simulated armband attached through Robolectric's Bluetooth shadows.
package com.fennotor.armband.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.fennotor.btle.packet.EventDetail;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.packet.PipeOpenPayload;
import com.fennotor.btle.packet.SecurityAuthenticate;
import com.fennotor.btle.packet.SecurityExchangeNonce;
import com.fennotor.btle.packet.SecurityPacket;
import com.fennotor.btle.packet.SecurityPairingKey;
import com.fennotor.btle.packet.SecurityPipeOpen;
import com.fennotor.btle.toolkit.CRCUtils;
import com.fennotor.btle.toolkit.DeviceTimeUtil;
import com.fennotor.btle.toolkit.SecurityEngine;
import com.fennotor.btle.toolkit.service.PacketService;
import com.fennotor.btle.toolkit.service.ToolkitFactory;
import com.fennotor.btle.toolkit.utils.AdvertisementPacketParserUtil;
import com.fennotor.btle.toolkit.utils.ScanMode;
import com.fennotor.mobile.le.api.Gatt;

import org.joda.time.DateTimeZone;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the armband, a device that cannot be had here. It advertises to the LE scans of
 * Robolectric's BluetoothAdapter, takes each new GATT connection through ShadowBluetoothDevice's
 * connection interceptor, offers the FENNOTOR, ASIMOV and DEVICE_INFORMATION services, and speaks
 * the packet protocol through the project's own PacketService and SecurityEngine. Every callback
 * to the phone runs on the armband's own thread. It keeps the last payload written of each packet
 * type and answers a read with it.
 */
public class SimulatedArmband {

    private static final int PIPE_PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_READ
            | BluetoothGattCharacteristic.PERMISSION_WRITE;
    private static final ThreadFactory DAEMON = runnable -> {
        Thread thread = new Thread(runnable, "simulated-armband");
        thread.setDaemon(true);
        return thread;
    };

    /** Advertises every armband on the air, one after another, ten times a second. */
    private static final ScheduledExecutorService AIR = Executors.newSingleThreadScheduledExecutor(DAEMON);
    private static final List<SimulatedArmband> ON_AIR = new CopyOnWriteArrayList<>();
    private static final Set<SimulatedArmband> CONNECTED = new CopyOnWriteArraySet<>();

    static {
        AIR.scheduleAtFixedRate(SimulatedArmband::advertise, 100, 100, TimeUnit.MILLISECONDS);
    }

    private final ExecutorService radio = Executors.newSingleThreadExecutor(DAEMON);
    private final PacketService packetService = ToolkitFactory.getPacketService("1.0");
    final Map<PacketType, byte[]> held = new ConcurrentHashMap<>();
    private final ArmbandPartitions partitions = new ArmbandPartitions(this);
    private final ArmbandFirmware firmware = new ArmbandFirmware(this);
    private final BluetoothDevice device;
    private final String name;
    private final long serialNumber;
    private volatile int rssi = -60;
    private volatile long disconnectDelay;
    private volatile byte[] pairingKey;
    private volatile boolean pairingMode;
    private volatile boolean bootloader;
    private volatile boolean refusingDeviceTime;
    private final Set<PacketType> unanswered = ConcurrentHashMap.newKeySet();
    /** The off-body estimate bins written, by their offset (0, 8 or 16). */
    private final Map<Byte, byte[]> bins = new ConcurrentHashMap<>();
    private volatile int gattStatus = BluetoothGatt.GATT_SUCCESS;
    private volatile Link link;
    private UUID pipe = Gatt.Characteristic.FENNOTOR_PIPE.getUUID();
    /** The session after the nonce exchange, and once the AUTH reply is sent. */
    private SecurityEngine pending;
    private SecurityEngine session;

    /**
     * @param name "Core Armband" or "LeMond"
     */
    public SimulatedArmband(String name, long serialNumber, String address) {
        this.name = name;
        this.serialNumber = serialNumber;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        held.put(PacketType.GEC_DEVICE_INFO, ByteBuffer.allocate(18).putInt((int) serialNumber).putShort((short) 1)
                .put(new byte[]{2, 1, 4, 7}).putInt(0).putShort((short) 512).put(new byte[]{1, 0}).array());
        held.put(PacketType.GEC_DEVICE_STATUS, new byte[]{80, 10, 0b0011, 1, 0});
        held.put(PacketType.GEC_DEVICE_TIME, payload(DeviceTimeUtil.getDeviceTimeNow(DateTimeZone.UTC).getBytes()));
        held.put(PacketType.GEC_DEVICE_CALIBRATION, ByteBuffer.allocate(15).putShort((short) 12).putShort((short) -7)
                .putShort((short) 3).putShort((short) 1020).putShort((short) 1011).putShort((short) 998)
                .putShort((short) 300).put((byte) 1).array());
    }

    /** Gives the armband a pairing key; an armband without one is unpaired. */
    public SimulatedArmband pairedWith(byte[] key) {
        pairingKey = key == null ? null : key.clone();
        return this;
    }

    /** In pairing mode the armband advertises ScanMode.PAIR and takes a submitted pairing key. */
    public SimulatedArmband inPairingMode(boolean pairingMode) {
        this.pairingMode = pairingMode;
        return this;
    }

    /** In bootloader mode the pipe opens with a pipe-open event reporting the bootloader. */
    public SimulatedArmband inBootloader(boolean bootloader) {
        this.bootloader = bootloader;
        return this;
    }

    /**
     * Reports this GATT status with each connection and service discovery; 133 (GATT_ERROR) is a
     * failing link.
     */
    public SimulatedArmband withGattStatus(int gattStatus) {
        this.gattStatus = gattStatus;
        return this;
    }

    /**
     * An armband refusing a device time keeps its own clock, a whole minute behind the time
     * written, and answers the write with that.
     */
    public SimulatedArmband refusingDeviceTime(boolean refusing) {
        this.refusingDeviceTime = refusing;
        return this;
    }

    /** The armband leaves every packet of this type unanswered. */
    public SimulatedArmband notAnswering(PacketType type) {
        unanswered.add(type);
        return this;
    }

    public SimulatedArmband withRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }

    /** The armband takes this long to drop the link when the phone disconnects. */
    public SimulatedArmband disconnectingAfter(long millis) {
        this.disconnectDelay = millis;
        return this;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The armband's firmware side: the image it holds and how it answers a transfer. */
    public ArmbandFirmware firmware() {
        return firmware;
    }

    /** The armband's partitions: the records it holds and how it uploads them. */
    public ArmbandPartitions partitions() {
        return partitions;
    }

    public byte[] getPairingKey() {
        return pairingKey == null ? null : pairingKey.clone();
    }

    public boolean isConnected() {
        return link != null;
    }

    /**
     * Puts the armband on the air (advertising, answering connections) or takes it off, which
     * drops its link.
     */
    public void setOnAir(boolean onAir) {
        if (onAir) {
            if (!ON_AIR.contains(this)) {
                ON_AIR.add(this);
            }
        } else {
            ON_AIR.remove(this);
            radio.execute(() -> drop(link, 8));
        }
    }

    /** The user presses the armband's button. */
    public void pressButton() {
        push(deviceEvent(EventDetail.GEC_EVENT_INFO_OFFBODY_BUTTON));
    }

    /** The armband reports an event, such as GEC_EVENT_INFO_BUTTON_REG. */
    public void pushEvent(EventDetail detail) {
        push(deviceEvent(detail));
    }

    /** The last packet of this type the armband holds (written, or its own). */
    public Packet held(PacketType type) throws Exception {
        byte[] payload = held.get(type);
        return payload == null ? null : packetService.unmarshal(frame(type, false, payload));
    }

    /**
     * Keeps the main looper running, as the host does, until the condition holds or the time
     * is up.
     */
    public static boolean runMainLooperUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return true;
    }

    /** Sends a frame to the phone on the open pipe, from the armband's thread. */
    public void push(byte[] frame) {
        radio.execute(() -> send(frame));
    }

    /** Builds a frame: type code and high bit, flags 0, length, payload and check. */
    public static byte[] frame(PacketType type, boolean highBit, byte[] payload) {
        ByteBuffer out = ByteBuffer.allocate(payload.length + 5);
        out.put((byte) (type.getCode() | (highBit ? 0x80 : 0))).put((byte) 0).put((byte) payload.length).put(payload);
        out.putShort((short) CRCUtils.calculate(Arrays.copyOf(out.array(), payload.length + 3)));
        return out.array();
    }

    private static byte[] payload(byte[] frame) {
        return Arrays.copyOfRange(frame, 3, frame.length - 2);
    }

    private byte[] deviceEvent(EventDetail detail, int... data) {
        ByteBuffer payload = ByteBuffer.allocate(5 + data.length)
                .putInt(DeviceTimeUtil.getMinutesSinceEpoch()).put((byte) detail.ordinal());
        for (int value : data) {
            payload.put((byte) value);
        }
        return frame(PacketType.GEC_DEVICE_EVENT, false, payload.array());
    }

    private static void advertise() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                for (SimulatedArmband armband : ON_AIR) {
                    callback.onLeScan(armband.device, armband.rssi, armband.scanRecord());
                }
            }
        } catch (RuntimeException e) {
            // A scan started or stopped while advertising, or Robolectric is between tests (no
            // adapter); the next round catches up. Anything thrown here would end the schedule.
        }
    }

    private byte[] scanRecord() {
        ScanMode mode = pairingMode ? ScanMode.PAIR : ScanMode.NORMAL;
        return ByteBuffer.allocate(13).put(new byte[]{2, AdvertisementPacketParserUtil.AD_TYPE_FLAGS, 6})
                .put(new byte[]{8, (byte) AdvertisementPacketParserUtil.AD_TYPE_MANUFACTURER_SPECIFIC_DATA,
                        (byte) 0xFF, (byte) 0xFF, (byte) mode.getCode()})
                .putInt((int) serialNumber).put((byte) 0).array();
    }

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link newLink = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(newLink);
        for (BluetoothGattService service : services(shadow)) {
            shadow.addDiscoverableService(service);
        }
        // Through the shadow's connect(), which marks the client connected (so its disconnect()
        // reaches the armband) and calls Link back with STATE_CONNECTED.
        gatt.connect();
    }

    private List<BluetoothGattService> services(ShadowBluetoothGatt shadow) {
        List<BluetoothGattService> services = new ArrayList<>();
        for (Gatt.Service id : Gatt.Service.values()) {
            services.add(new BluetoothGattService(id.getUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        for (Gatt.Characteristic id : new Gatt.Characteristic[]{Gatt.Characteristic.FENNOTOR_PIPE,
                Gatt.Characteristic.ASIMOV_PIPE}) {
            BluetoothGattCharacteristic pipe = new BluetoothGattCharacteristic(id.getUUID(), PIPE_PROPERTIES, PERMISSIONS);
            pipe.addDescriptor(new BluetoothGattDescriptor(Gatt.Descriptor.CLIENT_CONFIG.getUUID(), PERMISSIONS));
            services.get(id.getService().ordinal()).addCharacteristic(pipe);
            shadow.allowCharacteristicNotification(pipe);
        }
        String[] revisions = {firmwareVersion(), "1.0"};
        Gatt.Characteristic[] ids = {Gatt.Characteristic.FIRMWARE_REVISION, Gatt.Characteristic.SOFTWARE_REVISION};
        for (int i = 0; i < ids.length; i++) {
            BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(ids[i].getUUID(),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            revision.setValue(revisions[i]);
            services.get(Gatt.Service.DEVICE_INFORMATION.ordinal()).addCharacteristic(revision);
        }
        return services;
    }

    private String firmwareVersion() {
        byte[] info = held.get(PacketType.GEC_DEVICE_INFO);
        return info[7] + "." + info[8] + "." + info[9];
    }

    /** Answers a connection request, if the armband is on the air. */
    private void connect(Link newLink) {
        if (!ON_AIR.contains(this)) {
            return;
        }
        link = newLink;
        pending = null;
        session = null;
        CONNECTED.add(this);
        updateConnectionStates();
        newLink.phone.onConnectionStateChange(newLink.gatt, gattStatus, BluetoothProfile.STATE_CONNECTED);
    }

    private void drop(Link droppedLink, int status) {
        if (droppedLink == null || droppedLink != link) {
            return;
        }
        CONNECTED.remove(this);
        updateConnectionStates();
        // A closed client has unregistered its callback, as on a phone.
        if (!shadowOf(droppedLink.gatt).isClosed()) {
            droppedLink.phone.onConnectionStateChange(droppedLink.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        }
        // Cleared last, so isConnected() turns false once the phone has handled the drop.
        link = null;
    }

    private static void updateConnectionStates() {
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        ShadowBluetoothManager.reset();
        for (SimulatedArmband armband : CONNECTED) {
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, armband.device);
        }
    }

    private void pipeOpened(UUID characteristic) throws Exception {
        pipe = characteristic;
        if (bootloader) {
            send(deviceEvent(EventDetail.GEC_EVENT_INFO_PIPEOPEN,
                    PipeOpenPayload.DeviceMode.GEC_PIPE_OPEN_MODE_BOOTLOADER.ordinal()));
        } else if ("Core Armband".equals(name)) {
            SecurityPipeOpen pipeOpen = new SecurityPipeOpen();
            pipeOpen.setPayload(new byte[]{(byte) (pairingKey == null ? 0 : 1), (byte) (pairingMode ? 1 : 0)});
            send(packetService.marshal(pipeOpen));
        }
    }

    /** Sends a frame to the phone on the open pipe; call it on the armband's thread. */
    void send(byte[] frame) {
        Link current = link;
        if (current == null) {
            return;
        }
        try {
            byte[] value = session != null ? session.encrypt(frame) : frame;
            BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(pipe, PIPE_PROPERTIES, PERMISSIONS);
            notification.setValue(value);
            current.phone.onCharacteristicChanged(current.gatt, notification, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void receive(byte[] value) throws Exception {
        byte[] frame = session != null ? session.decrypt(value) : value;
        Packet packet = packetService.unmarshal(frame);
        if (packet instanceof SecurityPacket) {
            handshake((SecurityPacket) packet);
        } else {
            byte[] payload = payload(frame);
            if (!partitions.answer(packet, payload) && !firmware.answer(packet, payload)) {
                answer(packet.getType(), (frame[0] & 0x80) != 0, payload);
            }
        }
    }

    /**
     * A write (high bit set) is kept; either way the armband answers with what it holds of that
     * type (estimate bins: of that offset), or with the request itself when it holds nothing.
     */
    private void answer(PacketType type, boolean write, byte[] payload) {
        if (unanswered.contains(type)) {
            return;
        }
        if (write && type == PacketType.GEC_DEVICE_TIME && refusingDeviceTime) {
            ByteBuffer time = ByteBuffer.wrap(payload.clone());
            long seconds = time.getInt(0) * 60L + (time.get(4) & 0xFF) - 60;
            send(frame(type, false, time.putInt(0, (int) (seconds / 60)).put(4, (byte) (seconds % 60)).array()));
            return;
        }
        if (type == PacketType.GEC_USER_EE_BINS) {
            if (write) {
                bins.put(payload[4], payload);
            }
            send(frame(type, false, bins.getOrDefault(payload[4], payload)));
            return;
        }
        if (write) {
            held.put(type, payload);
        }
        send(frame(type, false, held.getOrDefault(type, payload)));
    }

    private void handshake(SecurityPacket packet) throws Exception {
        switch (packet.getCommand()) {
            case GEC_SECURITY_SET_PK:
                if (pairingMode) {
                    pairingKey = packet.getPayload();
                    pairingMode = false;
                    SecurityPairingKey accepted = new SecurityPairingKey();
                    accepted.setPayload(pairingKey);
                    send(packetService.marshal(accepted));
                }
                break;
            case GEC_SECURITY_EXCH_NONCE:
                if (pairingKey != null) {
                    byte[] bandNonce = SecurityEngine.generatePairingKey();
                    pending = new SecurityEngine(pairingKey, packet.getPayload(), bandNonce);
                    SecurityExchangeNonce nonce = new SecurityExchangeNonce();
                    nonce.setPayload(bandNonce);
                    send(packetService.marshal(nonce));
                }
                break;
            case GEC_SECURITY_AUTH:
                if (pending != null) {
                    SecurityAuthenticate token = new SecurityAuthenticate();
                    token.setPayload(pending.getAuthToken());
                    send(packetService.marshal(token));
                    session = pending;
                    pending = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sits between Robolectric's BluetoothGatt and the phone's callback: what the phone writes
     * reaches the armband, and the armband answers from its own thread.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback phone;

        Link(BluetoothGatt gatt, BluetoothGattCallback phone) {
            this.gatt = gatt;
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // BluetoothGatt.connect() on an existing client, or disconnect().
            radio.execute(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connect(this);
                } else {
                    LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(disconnectDelay));
                    drop(this, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            int reported = status == BluetoothGatt.GATT_SUCCESS ? gattStatus : status;
            radio.execute(() -> phone.onServicesDiscovered(gatt, reported));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            radio.execute(() -> phone.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            radio.execute(() -> {
                phone.onCharacteristicWrite(gatt, characteristic, status);
                try {
                    receive(value);
                } catch (Exception e) {
                    // The armband drops what it cannot read, as a real one would.
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            boolean enabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            radio.execute(() -> {
                phone.onDescriptorWrite(gatt, descriptor, status);
                if (enabled) {
                    try {
                        pipeOpened(descriptor.getCharacteristic().getUuid());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
    }
}
