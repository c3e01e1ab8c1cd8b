/*
 * Reads the armband's file partition configuration by submitting one freshly constructed
 * DeviceFileConfig packet through the inherited submitPacket. The response packet is returned as
 * the result.
 */
package com.fennotor.mobile.sdk;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceFileConfig;

import rx.Subscriber;

public class ReadPartitionsConfigurationRequest extends
		ArmbandRequest<DeviceFileConfig> {
	private static final Logger LOG = Logger.getInstance(ReadPartitionsConfigurationRequest.class);

	public ReadPartitionsConfigurationRequest(PacketRequester packetRequester,
                                              Subscriber<? super DeviceFileConfig> subscriber) {
		super(packetRequester, subscriber);
	}

	@Override
	protected DeviceFileConfig doRequest() throws GeckoServiceException {
		LOG.d("Starting a new armband request");
		
		// The response, not the request object, is returned; any GeckoServiceException from
		// submitPacket propagates out of doRequest.
		DeviceFileConfig readDeviceFileConfig = submitPacket(new DeviceFileConfig());

		LOG.d("We got the deviceFileConfig: "+readDeviceFileConfig);
		return readDeviceFileConfig;
	}

}
