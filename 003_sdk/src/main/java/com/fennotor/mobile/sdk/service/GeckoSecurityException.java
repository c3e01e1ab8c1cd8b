/*
 * Unchecked exception for security failures; one constructor wraps the GeckoServiceException that
 * caused it.
 */
package com.fennotor.mobile.sdk.service;

import com.fennotor.mobile.sdk.GeckoServiceException;

public class GeckoSecurityException extends RuntimeException {
    public GeckoSecurityException(String message, GeckoServiceException e) {
        super(message, e);
    }

    public GeckoSecurityException(String message) {
        super(message);
    }
}
