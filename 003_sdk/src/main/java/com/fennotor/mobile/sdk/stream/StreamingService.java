/*
 * Forwards device sensor stream packets to registered listeners and asks the device to change its
 * streaming settings. setDeviceStream subscribes the shared packetListener to sensor and
 * heart-rate packet types on the DevicePipe. It unsubscribes instead when a GeckoDevice request
 * enables no sensor stream, and it submits the request only for a GeckoDevice. Listeners live in a
 * set that packetListener walks on each packet, and removing the last listener also unsubscribes.
 */
package com.fennotor.mobile.sdk.stream;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceStream;
import com.fennotor.btle.packet.HighRate;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.mobile.sdk.DevicePipe;
import com.fennotor.mobile.sdk.GeckoDevice;
import com.fennotor.mobile.sdk.JawboneDevice;
import com.fennotor.mobile.sdk.PacketListener;
import com.fennotor.mobile.sdk.PacketRequester;
import com.fennotor.mobile.sdk.listener.ArmbandListener;

import java.util.HashSet;
import java.util.Set;

import rx.Subscriber;

/**
 * Request a device stream to be set.
 */
public class StreamingService {
    private static final Logger LOG = Logger.getInstance(StreamingService.class);

    private final PacketRequester packetRequester;
    private final DevicePipe geckoService;
    /**
     * A HashSet, so adding the same listener twice keeps one entry, and that listener is notified
     * once per packet.
     */
    private Set<ArmbandListener<HighRate>> streamingArmbandListeners = new HashSet<>();

    public StreamingService(DevicePipe geckoService, PacketRequester packetRequester) {
        this.geckoService = geckoService;
        this.packetRequester = packetRequester;
    }

    public void addStreamingArmbandListener(ArmbandListener<HighRate> streamingArmbandListener) {
        this.streamingArmbandListeners.add(streamingArmbandListener);
    }

    public void removeStreamingArmbandListener(ArmbandListener<HighRate> streamingArmbandListener) {
        this.streamingArmbandListeners.remove(streamingArmbandListener);
        // Size is never negative, so this fires exactly when the set is empty, even if the removed
        // listener was not in it.
        if(streamingArmbandListeners.size() <= 0) {
            stopStream();
        }
    }

    private void stopStream() {
        geckoService.unsubscribe(packetListener);
    }

    public void setDeviceStream(final DeviceStream deviceStream, final Subscriber<? super DeviceStream> subscriber, JawboneDevice jawboneDevice) {
        // Seven stream flags are checked, and listening stops only for a GeckoDevice with all of
        // them off; any other device type always subscribes, whatever its flags.
        if (jawboneDevice instanceof GeckoDevice && !deviceStream.isStreamSensorsAccelerometerECGEnabled() && !deviceStream.isStreamSensorsAccelerometerEnabled()
                && !deviceStream.isStreamSensorsCalibratedEnabled() && !deviceStream.isStreamSensorsECGCalibratedEnabled() && !deviceStream.isStreamSensorsECGRawEnabled()
                && !deviceStream.isStreamSensorsGSRTemperatureEnabled() && !deviceStream.isStreamSensorsRawEnabled()) {
            stopStream();
        } else {
            //TODO: determine which packets we actually need to listen for.
            geckoService.subscribe(packetListener, PacketType.GEC_SENSORS_ACCEL, PacketType.GEC_SENSORS_ACCEL_ECG, PacketType.GEC_SENSORS_CAL, PacketType.GEC_SENSORS_ECG_CAL
                    , PacketType.GEC_SENSORS_ECG_RAW, PacketType.GEC_SENSORS_GSRTEMP, PacketType.GEC_SENSORS_ECG_RAW, PacketType.ASIMOV_HR_DATA, PacketType.ASIMOV_RR_DATA
                    , PacketType.ASIMOV_GSR_DATA, PacketType.ASIMOV_COMBINED_DATA);
            if (!deviceStream.isStreamSensorsECGRawEnabled() && !deviceStream.isStreamSensorsECGCalibratedEnabled()
                    && deviceStream.isStreamSensorsAccelerometerECGEnabled()) {}
        }

        // Set on every request, including one that turns all streams off.
        deviceStream.setHighBit(true);
        LOG.d("Making a request to write device streaming: " + deviceStream);
        if(jawboneDevice instanceof GeckoDevice) {
            // For other device types only the subscription changes; this method writes nothing and
            // does not notify the subscriber.
            packetRequester.submit(deviceStream, 20000, subscriber);
        }
    }

    private final PacketListener packetListener = new PacketListener() {
        public void onReceive(Packet packet) {
            for(ArmbandListener<HighRate> listener: streamingArmbandListeners) {
                // Each packet is cast to HighRate, and the same instance is passed to every
                // listener in the set.
                listener.onSuccess((HighRate)packet);
            }
        }
    };
}
