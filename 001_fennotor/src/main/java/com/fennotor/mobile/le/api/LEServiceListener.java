/*
 * Callback pair reporting a ready LEService or a disconnected LEServiceManager.
 */
package com.fennotor.mobile.le.api;

public interface LEServiceListener {

    public void serviceReady(LEService leService);

    public void serviceDisconnected(LEServiceManager serviceManager);

}
