package com.fennotor.mobile.sdk;

import com.fennotor.mobile.sdk.task.ConnectionResult;

/**
 * Notification about attempts to connect to the device. When the connection
 * attempt completes the supplied Armband either contains a good armband to read
 * and write against or an error. By definition if the armband is non-null then
 * the connection was successful.
 */
public interface ConnectionListener {

    /**
     * Called when a connection attempt finishes. The result carries either a usable armband or the
     * error.
     */
    void connectionCompleted(final ConnectionResult result);

    /**
     * Notification issued when an armband disconnects unexpectedly from the
     * client. Callers of the ArmbandManager may want to remove any references
     * to the Armband object since it is now useless.
     */
    void onDisconnect(Armband armband);

}
