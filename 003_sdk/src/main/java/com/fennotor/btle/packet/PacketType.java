/*
 * Maps the 7-bit type code of a frame to a packet type and to a factory for the class that reads
 * it. A static table indexed by code is filled once from values() when the class loads, and two
 * constants with the same code are rejected. forCode() then finds a code by direct indexing.
 * Packet.fromFrame calls forCode and create, and Packet.toFrame writes getCode() into the type
 * byte. Most factories ignore the payload. GEC_SECURITY passes it to SecurityPacket.forCommand to
 * choose a subclass. The shared opaque classes receive the type, so one class serves several
 * codes.
 */
package com.fennotor.btle.packet;

import java.util.function.BiFunction;

/**
 * The packet types of the protocol, each with its 7-bit code (the first frame byte without the
 * high bit) and the class a frame of that type is read into.
 */
public enum PacketType {
    GEC_DEVICE_INFO(0x01, (type, payload) -> new DeviceInfo()),
    GEC_DEVICE_STATUS(0x02, (type, payload) -> new DeviceStatus()),
    GEC_DEVICE_TIME(0x03, (type, payload) -> new DeviceTime()),
    GEC_DEVICE_MANAGE(0x04, (type, payload) -> new DeviceManage()),
    GEC_DEVICE_RECORD(0x05, (type, payload) -> new DeviceRecord()),
    GEC_DEVICE_FILE_CONFIG(0x06, (type, payload) -> new DeviceFileConfig()),
    GEC_DEVICE_CALIBRATION(0x07, (type, payload) -> new DeviceCalibration()),
    GEC_DEVICE_UPDATES(0x08, (type, payload) -> new DeviceUpdates()),
    GEC_DEVICE_STREAM(0x09, (type, payload) -> new DeviceStream()),
    GEC_DEVICE_AUDIO(0x0A, (type, payload) -> new DeviceAudio()),
    GEC_DEVICE_EVENT(0x0B, (type, payload) -> new DeviceEvent()),
    GEC_DEVICE_FIRMWARE(0x0C, (type, payload) -> new FirmwareUpgrade()),
    GEC_RADIO_TIMING(0x0D, (type, payload) -> new RadioTiming()),
    /**
     * This is the only factory that reads the payload. When forCommand finds no command, it throws
     * IllegalArgumentException, which fromFrame reports as PacketUnmarshalException.
     */
    GEC_SECURITY(0x0E, (type, payload) -> SecurityPacket.forCommand(payload)),

    GEC_USER_INFO(0x10, (type, payload) -> new UserInfo()),
    GEC_USER_ID(0x11, (type, payload) -> new UserIdentifier()),
    GEC_USER_TARGETS(0x12, (type, payload) -> new UserTargets()),
    GEC_USER_EE_BINS(0x13, (type, payload) -> new EEBins()),

    GEC_UPLOAD_STATUS(0x18, (type, payload) -> new UploadStatus()),
    GEC_UPLOAD_REQUEST(0x19, (type, payload) -> new UploadRequest()),
    GEC_UPLOAD_SEEK(0x1A, (type, payload) -> new UploadSeek()),
    GEC_UPLOAD_CONFIRM(0x1B, (type, payload) -> new UploadConfirm()),
    /**
     * The type is passed in so that getType() reports GEC_PACKET_CLEARED even though OpaquePacket
     * is shared.
     */
    GEC_PACKET_CLEARED(0x1C, (type, payload) -> new OpaquePacket(type)),

    GEC_UPDATE_MINUTE(0x20, (type, payload) -> new UpdateMinute()),
    GEC_UPDATE_HIGH(0x21, (type, payload) -> new UpdateHigh()),
    GEC_UPDATE_CUMULATIVE(0x22, (type, payload) -> new UpdateCumulative()),

    /**
     * Seven sensor codes share HighRate. The type argument keeps them apart after reading.
     */
    GEC_SENSORS_RAW(0x30, (type, payload) -> new HighRate(type)),
    GEC_SENSORS_CAL(0x31, (type, payload) -> new HighRate(type)),
    GEC_SENSORS_ACCEL(0x32, (type, payload) -> new HighRate(type)),
    GEC_SENSORS_GSRTEMP(0x33, (type, payload) -> new HighRate(type)),
    GEC_SENSORS_ECG_RAW(0x34, (type, payload) -> new HighRate(type)),
    GEC_SENSORS_ECG_CAL(0x35, (type, payload) -> new HighRate(type)),
    GEC_SENSORS_ACCEL_ECG(0x36, (type, payload) -> new HighRate(type)),

    /**
     * The three aggregate codes, and the heartbeat codes further down, all read into DataRecord,
     * told apart by the type they receive.
     */
    GEC_AGG_1OF3(0x40, (type, payload) -> new DataRecord(type)),
    GEC_AGG_2OF3(0x41, (type, payload) -> new DataRecord(type)),
    GEC_AGG_3OF3(0x42, (type, payload) -> new DataRecord(type)),
    GEC_ALG_MINUTE(0x48, (type, payload) -> new AlgorithmMinuteData()),
    GEC_ALG_2(0x49, (type, payload) -> new AlgorithmType2()),

    GEC_BEAT(0x50, (type, payload) -> new DataRecord(type)),
    GEC_BEAT_TIMING(0x51, (type, payload) -> new DataRecord(type)),
    GEC_BEAT_ANALYSIS(0x52, (type, payload) -> new DataRecord(type)),

    ASIMOV_HR_DATA(0x60, (type, payload) -> new HighRate(type)),
    ASIMOV_RR_DATA(0x61, (type, payload) -> new HighRate(type)),
    ASIMOV_GSR_DATA(0x62, (type, payload) -> new HighRate(type)),
    ASIMOV_COMBINED_DATA(0x63, (type, payload) -> new HighRate(type));

    /**
     * The 128 slots cover every 7-bit code. Gaps in the numbering stay null, and forCode returns
     * that null for unknown codes.
     */
    private static final PacketType[] BY_CODE = new PacketType[0x80];

    static {
        for (PacketType type : values()) {
            // Two constants with the same code would leave one of them unreachable in decoding, so
            // class loading fails instead.
            if (BY_CODE[type.code] != null) {
                throw new ExceptionInInitializerError("Duplicate packet type code " + type.code);
            }
            BY_CODE[type.code] = type;
        }
    }

    private final int code;
    private final BiFunction<PacketType, byte[], Packet> factory;

    PacketType(int code, BiFunction<PacketType, byte[], Packet> factory) {
        this.code = code;
        this.factory = factory;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the type with this 7-bit code, or null.
     */
    static PacketType forCode(int code) {
        // Masking keeps the index within 0..127. A full type byte such as 0x83 therefore cannot
        // run past the table and resolves like 0x03.
        return BY_CODE[code & 0x7F];
    }

    /**
     * Creates the (empty) packet a frame of this type with this payload is read into.
     */
    Packet create(byte[] payload) {
        // Each call returns a new instance, so decoded packets never share field state.
        return factory.apply(this, payload);
    }
}
