package com.fennotor.mobile.sdk;

/**
 * Handle on a firmware transfer to an armband. It can be used to check
 * whether the transfer is still running and to cancel it.
 */
public interface FirmwareTransfer {

	/**
	 * True while the firmware transfer is still running.
	 */
	public boolean isTransferring();
	
	public void cancelTransfer();

}
