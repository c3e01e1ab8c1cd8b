package com.fennotor.mobile.sdk;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.Packet;

import rx.Subscriber;

/**
 * Request for an armband read or write, run as a Runnable. The result of
 * {@link #doRequest()} is delivered to the subscriber; any exception thrown
 * by the request is reported through the subscriber's onError.
 */
public abstract class ArmbandRequest<T> implements Runnable {

    private static final Logger LOG = Logger.getInstance(ArmbandRequest.class);

    private final PacketRequester packetRequester;

    private final Subscriber<? super T> subscriber;

    public ArmbandRequest(PacketRequester packetRequester, Subscriber<? super T> subscriber) {
        this.packetRequester = packetRequester;
        this.subscriber = subscriber;
    }

    /**
     * Exceptions thrown by onNext or onCompleted are only logged in the inner catch. That way a
     * subscriber that fails after a successful result never also receives onError.
     */
    public void run() {
        try {
            LOG.d("Executing armband request.");
            T result = doRequest();
            try {
                subscriber.onNext(result);
                subscriber.onCompleted();
            } catch (Exception e) {
                LOG.w(e, "Caught an unhandled exception while invoking success listener.");
            }
        } catch (Exception e) {
            LOG.w(e, "Armband request threw an exception.");
            subscriber.onError(e);
        }
    }

    /**
     * Runs the reads and writes for this request on the thread that calls run(). Any exception
     * thrown becomes the subscriber's onError.
     */
    protected abstract T doRequest() throws GeckoServiceException;

    /**
     * Plain read: clears the packet's high bit before sending.
     */
    protected <T extends Packet> T submitPacket(T pkt) throws GeckoServiceException {
        return submitPacket(pkt, false);
    }

    /**
     * The high bit of the packet is set for a write and cleared for a read, so the packet passed
     * in is changed. Every submit uses the fixed timeout DEFAULT_READ_TIMEOUT_MILLIS.
     */
    protected <T extends Packet> T submitPacket(T pkt, boolean writeNotRead) throws GeckoServiceException {
        pkt.setHighBit(writeNotRead);
        T response = packetRequester.submit(pkt, BMLEArmband.DEFAULT_READ_TIMEOUT_MILLIS);
        LOG.d(String.format("We got %s", response.getClass().getSimpleName()));
        return response;
    }

}
