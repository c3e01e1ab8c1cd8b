/*
 * Plain holder of three public String fields with no behavior of its own.
 */
package com.fennotor.mobile.collector.model;

public class CollectorPayload {
    public String GEC_USER_INFO;
    public String GEC_DEVICE_STATUS;
    public String GEC_PARTITION_AGGREGATE;
}
