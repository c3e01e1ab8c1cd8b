/*
 * Unchecked exception used to report connection, publishing and setup failures, optionally
 * wrapping the cause.
 */
package com.fennotor.mobile.collector.impl;

public class CollectorClientException extends RuntimeException {

	public CollectorClientException(String message, Throwable e) {
		super(message, e);
	}

	public CollectorClientException(String message) {
		super(message);
	}

}
