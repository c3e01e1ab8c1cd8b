package com.fennotor.btle.toolkit.android;

/**
 * Metadata sent to the collector with each backup, next to the GeckoDataFile. The public field
 * names are the JSON keys written by GeckoDataFileJsonSerializer.
 */
public class CollectorMetaData {

    /** Time zone of the armband's clock, as DeviceTimeUtil.getTimeZone gives it (e.g. "+01:00"). */
    public String tz;

    /** Serial number of the armband. */
    public String bid;

    /** Category of the upload. */
    public String cat;

    /** Experiment the upload belongs to. */
    public String experiment;

    /** Start of the uploaded data. */
    public int start;

    /** The user the armband is configured for. */
    public UserMetadata user;

    /** The armband's status, identity, clock and calibration. */
    public DeviceMetadata device;
}
