/*
 * Reads three EEBins packets from the armband in turn through the inherited submitPacket, at
 * offsets 0, 8 and 16, and wraps them in an OffBodyEstimateBins.
 */
package com.fennotor.mobile.sdk;

import com.fennotor.btle.packet.EEBins;
import com.fennotor.mobile.sdk.model.OffBodyEstimateBins;

import rx.Subscriber;

public class ReadEstimateBinsRequest extends ArmbandRequest<OffBodyEstimateBins> {

	public ReadEstimateBinsRequest(PacketRequester packetRequester, Subscriber<? super OffBodyEstimateBins> subscriber) {
		super(packetRequester, subscriber);
	}

	@Override
	protected OffBodyEstimateBins doRequest() throws GeckoServiceException {
		EEBins[] bins = new EEBins[3];
		
		// A GeckoServiceException from any read propagates, so later bins are not requested.
		bins[0] = readBin(0);
		bins[1] = readBin(8);
		bins[2] = readBin(16);
		
		return new OffBodyEstimateBins(bins);
	}

	private EEBins readBin(int offset) throws GeckoServiceException {
		EEBins bin = new EEBins();
		bin.setOffset(offset);
		
		return super.submitPacket(bin);
	}
}
