/*
 * Writes each estimate bin packet to the armband in array order and returns the armband's
 * responses as a new OffBodyEstimateBins.
 */
package com.fennotor.mobile.sdk;

import com.fennotor.btle.packet.EEBins;
import com.fennotor.mobile.sdk.model.OffBodyEstimateBins;

import rx.Subscriber;

public class ConfigureEstimateBinsRequest extends ArmbandRequest<OffBodyEstimateBins> {

    private final OffBodyEstimateBins estimates;

    public ConfigureEstimateBinsRequest(OffBodyEstimateBins estimates, PacketRequester packetRequester, Subscriber<? super OffBodyEstimateBins> subscriber) {
        super(packetRequester, subscriber);
        this.estimates = estimates;
    }

    @Override
    protected OffBodyEstimateBins doRequest() throws GeckoServiceException {
        EEBins toSend[] = estimates.getBins();

        EEBins response[] = new EEBins[toSend.length];

        // An empty bin array sends nothing and yields an empty result. If one bin fails, the loop
        // stops: earlier bins are already written, and the subscriber gets only the error.
        for (int i=0; i<toSend.length; i++) {
            response[i] = this.submitPacket(toSend[i], true);
        }

        return new OffBodyEstimateBins(response);

    }
}
