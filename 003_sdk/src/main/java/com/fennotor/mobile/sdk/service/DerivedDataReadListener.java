package com.fennotor.mobile.sdk.service;

import com.fennotor.btle.packet.Packet;

import java.util.List;

/**
 * The callback interface to indicate that derived data has been read, that reading failed,
 * or that it was cancelled.
 */
public interface DerivedDataReadListener {

    /**
     * Each of these callbacks ends one retrieval. CollectorUploadTask counts down its wait on any
     * of them.
     */
    void readPackets(List<Packet> derivedData);

    void onError(Throwable error);

    void onCancelled();
}
