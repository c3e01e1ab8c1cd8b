/*
 * Reads three packets from the armband in a fixed order (status, then info, then time) and
 * combines them into one ArmbandInfo for the subscriber. Each read goes through the base class's
 * submitPacket with its fixed timeout.
 */
package com.fennotor.mobile.sdk;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceInfo;
import com.fennotor.btle.packet.DeviceStatus;
import com.fennotor.btle.packet.DeviceTime;
import com.fennotor.mobile.sdk.model.ArmbandInfo;

import rx.Subscriber;

class ArmbandInformationRequest extends ArmbandRequest<ArmbandInfo> {

	private static final Logger LOG = Logger.getInstance(ArmbandInformationRequest.class);

    ArmbandInformationRequest(PacketRequester packetRequester, Subscriber<? super ArmbandInfo> subscriber) {
        super(packetRequester, subscriber);
    }

    @Override
    protected ArmbandInfo doRequest() throws GeckoServiceException {
        LOG.d("Executing reads for armband information packets.");
        // These are reads, so the write bit is cleared. A GeckoServiceException at any step skips
        // the later reads and reaches the subscriber through onError.
        DeviceStatus deviceStatus = this.submitPacket(new DeviceStatus());
        DeviceInfo deviceInfo = this.submitPacket(new DeviceInfo());
        DeviceTime deviceTime = this.submitPacket(new DeviceTime());
        return new ArmbandInfo(deviceTime, deviceInfo, deviceStatus);
    }

}
