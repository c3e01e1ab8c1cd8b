package com.fennotor.mobile.sdk;

import com.fennotor.btle.packet.DeviceTime;
import com.fennotor.btle.packet.UserIdentifier;
import com.fennotor.btle.packet.UserInfo;
import com.fennotor.mobile.sdk.model.ArmbandConfiguration;

import rx.Subscriber;

/**
 * A wrapper for reading downlink information from the armband.  This includes the deviceTime, userInfo, and userIdentifier.
 * 
 * @see ArmbandConfiguration
 *
 */
public class ReadConfigurationRequest extends ArmbandRequest<ArmbandConfiguration> {


	/**
	 * Creates a request that reads the armband configuration.
	 */
	public ReadConfigurationRequest(PacketRequester packetRequester,
                                    Subscriber<? super ArmbandConfiguration> subscriber) {
		super(packetRequester, subscriber);
	}

	@Override
	protected ArmbandConfiguration doRequest() throws GeckoServiceException {
		
		// Three blocking requests in this order; any failure stops the remaining ones and no
		// configuration is built.
		UserInfo userInfo = submitPacket(new UserInfo());
		DeviceTime deviceTime = submitPacket(new DeviceTime());
		UserIdentifier userIdentifier = submitPacket(new UserIdentifier());
		return new ArmbandConfiguration(userInfo, deviceTime, userIdentifier);
	}
	
}
