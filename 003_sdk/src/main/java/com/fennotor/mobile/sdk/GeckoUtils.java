/*
 * Static helpers for Gecko devices: reading a firmware version string from a firmware image
 * header, and building the DeviceRecord that GeckoDevice writes when pairing.
 */
package com.fennotor.mobile.sdk;

import com.fennotor.btle.packet.DeviceRecord;
import com.fennotor.mobile.sdk.model.FirmwareVersion;

public final class GeckoUtils {

    private GeckoUtils() {
    }

    public static FirmwareVersion getFirmwareVersion(byte[] firmwareImage) {
        int startIndex = 2;
        StringBuilder builder = new StringBuilder();
        // Reads at most the characters at indices 2 to 14, stopping early at a 0x00 byte followed
        // by 0xFE; e.g. bytes '1','.','2' at indices 2 to 4, then 0x00 and 0xFE, give "1.2".
        for (int i = startIndex; i < 0xF && i < firmwareImage.length; i++) {
            if (firmwareImage[i] == 0x00 && (firmwareImage[i + 1] & 0xFF) == 0xFE) {
                break;
            }
            // Each byte is cast straight to char, so the version is expected to be single-byte
            // text.
            builder.append((char) firmwareImage[i]);
        }
        return FirmwareVersion.parseInboundFirmwareVersion(builder.toString());
    }

    /**
     * Builds a new record on each call: every listed partition may be overwritten, the listed
     * sensor streams and the minute, beat timing and beat analysis outputs are off, and aggregates
     * and best-fit output are on.
     */
    public static final DeviceRecord getDefaultDeviceRecordConfiguration() {
        DeviceRecord deviceRecord = new DeviceRecord();
        deviceRecord.setLogPartitionOverwriteEnabled(true);
        deviceRecord.setSensorPartitionOverwriteEnabled(true);
        deviceRecord.setAggregatePartitionOverwriteEnabled(true);
        deviceRecord.setAlgorithmPartitionOverwriteEnabled(true);
        deviceRecord.setHeartBeatPartitionOverwriteEnabled(true);

        // Turn the sensors off.
        deviceRecord.setSensorsRawEnabled(false);
        deviceRecord.setSensorsCalEnabled(false);
        deviceRecord.setSensorsAccelEnabled(false);
        deviceRecord.setSensorsECGRawEnabled(false);
        deviceRecord.setSensorsECGCalEnabled(false);

        deviceRecord.setAggregatesAllEnabled(true);
        deviceRecord.setAlgorithmMinuteEnabled(false);
        deviceRecord.setAlgorithmBestFitEnabled(true);
        deviceRecord.setBeatTimingEnabled(false);
        deviceRecord.setBeatAnalysisEnabled(false);

        deviceRecord.setSensorsGSRTempEnabled(false);

        deviceRecord.setHighBit(true);
        return deviceRecord;
    }

}
