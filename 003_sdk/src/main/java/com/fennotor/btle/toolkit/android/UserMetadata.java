/*
 * Plain holder whose public fields carry the user's profile and daily targets to the collector,
 * each field name serving as its JSON key.
 */
package com.fennotor.btle.toolkit.android;

/**
 * The user part of CollectorMetaData: the armband's UserInfo, UserTargets and UserIdentifier in
 * the collector's field names.
 */
public class UserMetadata {

    /**
     * id is the only object field, so Gson leaves it out while it is null; the primitive fields
     * are always written, as 0 or false when unset.
     */
    public String id;
    public boolean right_handed;
    /** Age in whole years at the armband's time. */
    public int age;
    /** Birth date as the basic ISO date in an int, e.g. 19850307. */
    public int birth_date;
    public boolean smoker;
    public boolean ecg_enabled;
    /** Height in cm. */
    public int height;
    /** Mass in kg. */
    public double mass;
    public boolean bin_tweaks_enabled;
    public boolean female;
    public double moderate_activity_threshold;
    public double vigorous_activity_threshold;
    /** Minute of the day the sleep day wraps. */
    public int sleep_wrap;
    public boolean configured;
    /** Minute of the day the activity day wraps. */
    public int day_wrap;
    public int sleep_minutes_target;
    public int steps_target;
    public int calories_target;
    public int met_minutes_target;
    public int minutes_activity_target;
    public int minutes_vigorous_activity_target;
}
