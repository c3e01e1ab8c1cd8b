/*
 * Plain public-field record of one tick's steps, energy, distance and activity, with a sleep check
 * over its activity type.
 */
package com.fennotor.mobile.sdk.model;

import com.fennotor.btle.packet.ActivityType;

/**
 * Holds the sensor derived data of a single tick.
 */
public class DerivedDataTick
{
  public long time;
  public int steps;
  public double kCalories;
  public long distanceInMeters;
  public ActivityType activityType;

  @Override
  public String toString()
  {
    return "time=" + time +
        " steps=" + steps +
        " kCalories=" + kCalories +
        " activityType=" + activityType +
        " distanceInMeters:" + distanceInMeters;
  }

  /**
   * True for the six numbered sleep stages, lying down and sleeping; a null activity type gives
   * false.
   */
  public boolean isSleep()
  {
    return activityType == ActivityType.ACT_SLEEP_STAGE_0
        || activityType == ActivityType.ACT_SLEEP_STAGE_1
        || activityType == ActivityType.ACT_SLEEP_STAGE_2
        || activityType == ActivityType.ACT_SLEEP_STAGE_3
        || activityType == ActivityType.ACT_SLEEP_STAGE_4
        || activityType == ActivityType.ACT_SLEEP_STAGE_5
        || activityType == ActivityType.ACT_LYING_DOWN
        || activityType == ActivityType.ACT_SLEEPING;
  }
}
