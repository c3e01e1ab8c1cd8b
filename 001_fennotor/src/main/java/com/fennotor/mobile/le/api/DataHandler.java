package com.fennotor.mobile.le.api;

import android.os.Message;

/**
 * A handler for LE callbacks.
 */
public interface DataHandler {

	/**
	 * This method accepts the application specific <tt>actions</tt> submitted to the {@link LEService} message queue.
	 * 
     * @param msg the message to be handled.
     */
	public void handleMessage(Message msg, boolean encrypted);
	
}
