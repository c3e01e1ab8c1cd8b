package com.fennotor.mobile.sdk;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceFileConfig;

import rx.Subscriber;

/**
 * Reads the device's file config and writes it back with the high bit set; the caller gets the
 * response to that write.
 */
public class ResetArmandRequest extends ArmbandRequest<DeviceFileConfig> {
    private static final Logger LOG = Logger.getInstance(ResetArmandRequest.class);


    public ResetArmandRequest(PacketRequester packetRequester, Subscriber<? super DeviceFileConfig> subscriber) {
        super(packetRequester, subscriber);
    }

    @Override
    protected DeviceFileConfig doRequest() throws GeckoServiceException {
        LOG.d("Starting a new armband request");

        //read current configuration packet
        // This read response is changed and resubmitted, so all its other fields go back as read.
        DeviceFileConfig deviceFileConfigResponse = submitPacket(new DeviceFileConfig());
        LOG.d("We got the deviceFileConfig: "+ deviceFileConfigResponse);

        //send it back, but with the high bit set
        deviceFileConfigResponse.setHighBit(true);
        deviceFileConfigResponse = submitPacket(deviceFileConfigResponse, true);
        LOG.d("We got the write response for DeviceFileConfig:" + deviceFileConfigResponse);

        return deviceFileConfigResponse;
    }

}
