package com.fennotor.mobile.sdk;

import com.fennotor.mobile.sdk.listener.PairingListener;

/**
 * Holds no state; pair returns without calling the listener.
 */
public class PairingService {
    
    /**
     * Pairing is not implemented here; this method does nothing.
     */
    public void pair(BMLEArmband armband, int timeout, PairingListener pairingListener){
        
    }
}
