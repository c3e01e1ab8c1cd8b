package com.fennotor.mobile.sdk.service;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.packet.SecurityAuthenticate;
import com.fennotor.btle.packet.SecurityExchangeNonce;
import com.fennotor.btle.packet.SecurityPacket;
import com.fennotor.btle.packet.SecurityPairingKey;
import com.fennotor.btle.packet.SecurityPipeOpen;
import com.fennotor.btle.toolkit.SecurityEngine;
import com.fennotor.btle.toolkit.service.PacketService;
import com.fennotor.mobile.sdk.DevicePipe;
import com.fennotor.mobile.sdk.GeckoServiceException;
import com.fennotor.mobile.sdk.PacketListener;
import com.fennotor.utils.ByteUtils;

import java.util.Arrays;

/**
 * A service to handle pairing and authentication
 */
public class SecurityService implements PacketListener {
    private static final Logger LOG = Logger.getInstance(SecurityService.class);

    /**
     * Generated once per instance. It is sent as this side's nonce in startSession and later
     * combined with the band's nonce in warmUp.
     */
    final byte[] sessionKey;
    /**
     * Arrays.copyOf keeps exactly 15 bytes, truncating or zero-padding the generated key as
     * needed.
     */
    final byte[] authPayloadRequest;

    private final PacketService packetService;
    private final DevicePipe geckoService;
    private final SecurityPipeOpen securityPipeOpen;
    private final SecurityServiceListener listener;

    private final byte[] pairingKey;
    private final boolean submitPK;

    /**
     * True only between sending the AUTH request and handling a reply. Any unexpected packet in
     * that window ends negotiation with AUTH_FAILED_CHALLENGE.
     */
    boolean authorizationRequested = false;

    /**
     * @param geckoService   the instance of gecko service to use for requests
     * @param packetService  used for setting up flags
     * @param listener       a listener to handle the response of the security service
     * @param pairingKey     a pairing key to be used for setting up encryption
     * @param submitPK       if true, a fresh pairing key submission will be tried
     */
    public SecurityService(DevicePipe geckoService, SecurityPipeOpen securityPipeOpen, PacketService packetService,
                            SecurityServiceListener listener,byte[] pairingKey, boolean submitPK) {
        this.pairingKey = ByteUtils.copyByteArray(pairingKey);
        this.submitPK = submitPK;
        this.listener = listener;
        this.geckoService = geckoService;
        this.packetService = packetService;
        this.securityPipeOpen = securityPipeOpen;
        sessionKey = SecurityEngine.generatePairingKey();
        authPayloadRequest = Arrays.copyOf(SecurityEngine.generatePairingKey(),15);
        // From here on, GEC_SECURITY replies reach onReceive. Each path that reports a result
        // through onFinished or handleSecurityAuth unsubscribes first.
        geckoService.subscribe(this, PacketType.GEC_SECURITY);
    }

    /**
     * Starts the handshake; the outcome arrives later through the listener. The returned flag only
     * reflects SecurityEngine.isInitialized() at the moment of return.
     */
    public boolean enableEncryption() {
        try {
            LOG.d("Enabling Security...");

            //reset any previous crypto state first
            SecurityEngine.shutdown();

            /* In registration mode, submit the pairing key first. */
            if (submitPK && isPipeInRegistrationMode()) {
                LOG.d("Pipe is open on REGISTRATION mode, let's set the pairing key");
                SecurityPairingKey pk = new SecurityPairingKey();
                pk.setPayload(pairingKey);
                geckoService.writePacket(pk);
            } else {
                // Neither submitting a key nor already paired: fail at once with
                // AUTH_PAIR_REQUIRED, and send nothing to the device.
                if (securityPipeOpen.getPaired() == SecurityPipeOpen.PipeOpenPaired.GEC_PIPE_OPEN_UNPAIRED) {
                    onFinished(SecurityServiceListener.SecurityServiceError.AUTH_PAIR_REQUIRED);
                } else {
                    startSession();
                }
            }

            SecurityEngine.getInstance();
            return SecurityEngine.isInitialized();

        } catch (GeckoServiceException geckoServiceException) {
            LOG.e(geckoServiceException,"Failed to request a session.");
            onFinished(SecurityServiceListener.SecurityServiceError.AUTH_FAILED_CHALLENGE);
        }

        return false;
    }

    /**
     * A helper method to check if the pipe is in registration mode.
     *
     * @return true if it is in registration mode
     */
    private boolean isPipeInRegistrationMode() {
        return SecurityPipeOpen.AdvertiseIntent.GEC_PIPE_OPEN_MODE_REGISTRATION
                .equals(this.securityPipeOpen.getAdvertiseIntent());
    }

    /**
     * A helper method to manage the cleanup of the service and notify the listener.
     *
     * @param error the error that occurred, or null if the operation was successful
     */
    private void onFinished(SecurityServiceListener.SecurityServiceError error) {
        // Unsubscribes before calling back, so no further packets reach this instance once a
        // result is reported.
        geckoService.unsubscribe(this);

        if (error != null) {
            // Something bad happened, notify the caller
            listener.onError(error);
        } else {
            //Send success reply
            listener.onSuccess(this.securityPipeOpen);
        }
    }

    private void startSession() throws GeckoServiceException {
        SecurityExchangeNonce exchangeNonce = new SecurityExchangeNonce();
        exchangeNonce.setPayload(sessionKey);
        LOG.d("Sending exchangeNonce:"+exchangeNonce);

        geckoService.writePacket(exchangeNonce);
    }

    @Override
    public void onReceive(Packet packet) {
        // Only GEC_SECURITY is subscribed, but any other type is routed to handleUnexpectedPacket.
        switch (packet.getType()) {
            case GEC_SECURITY:
                handleSecurityPacket((SecurityPacket) packet);
                break;
            default:
                handleUnexpectedPacket(packet);
                break;
        }
    }
    private void handleSecurityPacket(SecurityPacket securityPacket) {
        switch (securityPacket.getCommand()) {
            case GEC_SECURITY_SET_PK:
                handleSetSecurityPKResponse((SecurityPairingKey)securityPacket);
                break;
            case GEC_SECURITY_EXCH_NONCE:
                handleBandNonce((SecurityExchangeNonce) securityPacket);
                break;
            case GEC_SECURITY_AUTH:
                handleSecurityAuth((SecurityAuthenticate) securityPacket);
                break;
            default:
                handleUnexpectedPacket(securityPacket);
                break;
        }
    }

    /**
     * Final step of the handshake. It unsubscribes whatever the outcome, and the finally block
     * clears authorizationRequested even if initialize throws.
     */
    private void handleSecurityAuth(SecurityAuthenticate securityAuthenticateResponse) {
        try {
        //We're getting authenticate response
            geckoService.unsubscribe(SecurityService.this);
            boolean securityAuthPass = SecurityEngine.getInstance().initialize(securityAuthenticateResponse);
            if(securityAuthPass) {
                // Apply the encryption flag to all the packets written
                packetService.addFlags(16);
                listener.onSuccess(securityPipeOpen);
            } else {
                listener.onError(SecurityServiceListener.SecurityServiceError.AUTH_FAILED_CHALLENGE);
            }
        }finally {
            authorizationRequested = false;
        }
    }

    /**
     * Order matters: the engine must be warmed up with the pairing key and both nonces before the
     * AUTH request is written. Any exception ends negotiation with AUTH_FAILED_CHALLENGE, and
     * authorizationRequested stays false.
     */
    private void handleBandNonce(SecurityExchangeNonce bandNonce) {
        LOG.d("Received bandNonce:" + ByteUtils.toHex(bandNonce.getPayload()));
        try {
            SecurityEngine.warmUp(pairingKey, sessionKey, bandNonce.getPayload());
            SecurityAuthenticate authenticate = new SecurityAuthenticate();
            LOG.d("Auth request: " + ByteUtils.toHex(authPayloadRequest));
            authenticate.setPayload(authPayloadRequest);
            authenticate.setHighBit(true);

            LOG.d("Sending AUTH request");
            packetService.setFlags(1);
            geckoService.writePacket(authenticate);
            // Set only after the write succeeds, so a failed write leaves the flag false.
            authorizationRequested = true;
        } catch (Exception e) {
            LOG.e(e, "Error initializing the Security Engine");
            onFinished(SecurityServiceListener.SecurityServiceError.AUTH_FAILED_CHALLENGE);
        }
    }
    /**
     * Reaching here means the pairing key was accepted; continue with the same nonce exchange used
     * for already-paired devices.
     */
    private void handleSetSecurityPKResponse(SecurityPairingKey securityPairingKeyResponse) {
        //We're getting pairing key reply. It didn't fail if we are here
        LOG.d("Security Pairing Key response: " + ByteUtils.toHex(securityPairingKeyResponse.getBytes()));
        // OK rinse and repeat - Security handshake starts here
        try {
            startSession();
        } catch (GeckoServiceException e) {
            LOG.e(e,"Error starting a session.");
            onFinished(SecurityServiceListener.SecurityServiceError.AUTH_FAILED_CHALLENGE);
        }
    }

    /**
     * Outside the AUTH window, stray packets are only logged and negotiation continues.
     */
    private void handleUnexpectedPacket(Packet packet) {
        if(authorizationRequested) {
            authorizationRequested = false;
            onFinished(SecurityServiceListener.SecurityServiceError.AUTH_FAILED_CHALLENGE);
        }
        LOG.w("Ignoring Packet during encryption negotiation phase: "+packet);
    }
}
