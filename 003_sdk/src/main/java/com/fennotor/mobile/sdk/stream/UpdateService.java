/*
 * Turns periodic device update packets on or off and routes received updates to up to three typed
 * listeners. setDevicesUpdates subscribes packetListener to minute, high and cumulative update
 * packets when any update flag is on. It unsubscribes when all four flags are off, then always
 * submits the DeviceUpdates request with its high bit set. Incoming packets are dispatched by type
 * to the matching listener, each held in one field that its setter replaces.
 */
package com.fennotor.mobile.sdk.stream;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceUpdates;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.packet.UpdateCumulative;
import com.fennotor.btle.packet.UpdateHigh;
import com.fennotor.btle.packet.UpdateMinute;
import com.fennotor.mobile.sdk.DevicePipe;
import com.fennotor.mobile.sdk.PacketListener;
import com.fennotor.mobile.sdk.PacketRequester;
import com.fennotor.mobile.sdk.listener.ArmbandListener;

import rx.Subscriber;

public class UpdateService {
    private static final Logger LOG = Logger.getInstance(UpdateService.class);

    private final PacketRequester packetRequester;
    private final DevicePipe geckoService;
    /**
     * One listener per update type; a null listener means that type's packets are logged and
     * dropped.
     */
    private ArmbandListener<UpdateMinute> updateMinuteListener;
    private ArmbandListener<UpdateHigh> updateHighListener;
    private ArmbandListener<UpdateCumulative> updateCumulativeListener;

    public UpdateService(DevicePipe geckoService, PacketRequester packetRequester) {
        this.geckoService = geckoService;
        this.packetRequester = packetRequester;
    }

    public void setUpdateMinuteArmbandListener(ArmbandListener<UpdateMinute> listener) {
        updateMinuteListener = listener;
    }

    public void setUpdateHighArmbandListener(ArmbandListener<UpdateHigh> listener) {
        updateHighListener = listener;
    }

    public void setUpdateCumulativeArmbandListener(ArmbandListener<UpdateCumulative> listener) {
        updateCumulativeListener = listener;
    }

    public void setDevicesUpdates(final DeviceUpdates deviceUpdates, final Subscriber<? super DeviceUpdates> subscriber) {
        // The yesterday flag alone keeps the subscription active; for example, with only yesterday
        // enabled, all three update types are still subscribed.
        if(!deviceUpdates.isUpdateMinuteEnabled() && !deviceUpdates.isUpdateCumulativeEnabled() && !deviceUpdates.isUpdateHighEnabled() && !deviceUpdates.isUpdateYesterdayEnabled()) {
            //if all updates are disabled, we can unsubscribe from the update packets
            geckoService.unsubscribe(packetListener);
        } else {
            //subscribe for any of the update packets
            geckoService.subscribe(packetListener, PacketType.GEC_UPDATE_MINUTE, PacketType.GEC_UPDATE_HIGH, PacketType.GEC_UPDATE_CUMULATIVE);
        }

        // Set whether the call subscribes or unsubscribes, before the request is written.
        deviceUpdates.setHighBit(true);
        LOG.d("Making a request to write device updates: "+deviceUpdates);
        // The subscription change above is made first, whatever the outcome of this request, which
        // the subscriber receives from PacketRequester.
        packetRequester.submit(deviceUpdates, 20000, subscriber);
    }

    private final PacketListener packetListener = new PacketListener() {
        public void onReceive(Packet packet) {
            switch (packet.getType()) {
                case GEC_UPDATE_MINUTE:
                    UpdateMinute updateMinute = (UpdateMinute) packet;
                    LOG.d("We received updateMinute:" + updateMinute);
                    // Setters may be called at any time, so a listener can be missing when its
                    // packet arrives; the packet is then only logged.
                    if (updateMinuteListener != null)
                        updateMinuteListener.onSuccess(updateMinute);
                    break;
                case GEC_UPDATE_HIGH:
                    UpdateHigh updateHigh = (UpdateHigh) packet;
                    LOG.d("We received updateHigh:" + updateHigh);
                    if (updateHighListener != null)
                        updateHighListener.onSuccess(updateHigh);
                    break;
                case GEC_UPDATE_CUMULATIVE:
                    UpdateCumulative updateCumulative = (UpdateCumulative) packet;
                    LOG.d("UpdateCumulative on handleMessage:"+updateCumulative);
                    if(updateCumulativeListener != null)
                        updateCumulativeListener.onSuccess(updateCumulative);
                    break;
                // Reached only if the pipe delivers a packet type other than the three subscribed
                // above.
                default:
                    LOG.d("We're not handling this packet: "+packet.getType());
                    break;
            }
        }
    };
}
