package com.fennotor.mobile.sdk.service;

import com.fennotor.btle.packet.SecurityPipeOpen;

/**
 * Calls back to the caller with the result of the security negotiation.
 */
public interface SecurityServiceListener {
    /**
     * AUTH_PAIR_REQUIRED means the device is unpaired and no key was submitted.
     * AUTH_FAILED_CHALLENGE covers other handshake failures.
     */
    enum SecurityServiceError {
        AUTH_PAIR_REQUIRED,
        AUTH_FAILED_CHALLENGE
    }

    void onSuccess(SecurityPipeOpen pipeOpen);

    void onError(SecurityServiceError error);
}
