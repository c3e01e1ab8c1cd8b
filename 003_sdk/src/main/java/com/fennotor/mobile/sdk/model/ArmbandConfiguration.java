/*
 * Holds one armband configuration as mutable fields: the user profile, activity thresholds, day
 * and sleep wrap values, user id, and the device clock with its current and next timezone values.
 * It is built in one of two ways. The first copies from three btle packet objects. The second
 * starts empty from a time zone, so that a caller such as ArmbandConfigurationState can fill it
 * through the setters. Each getter returns the field as last written, and no field is validated or
 * range-checked.
 */
package com.fennotor.mobile.sdk.model;

import com.fennotor.btle.packet.DeviceTime;
import com.fennotor.btle.packet.Gender;
import com.fennotor.btle.packet.Handedness;
import com.fennotor.btle.packet.UserIdentifier;
import com.fennotor.btle.packet.UserInfo;
import com.fennotor.btle.toolkit.DeviceTimeUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class ArmbandConfiguration 
{
	private double massInKg;
	private int heightInCm;
	private DateTime dateTime;
	/**
	 * Raw timezone values as the DeviceTime packet carries them; their units are not converted
	 * here.
	 */
	private int timezoneOffset;
	private int nextTimezoneChange;
	private int nextTimezoneOffset;
	private boolean configured;
	private Gender gender;
	private Handedness handedness;
	private boolean smoker;
	private boolean enableOffBodyEstimates;
	private boolean enableEcgSensor;
	private boolean enableAlwaysOn;
	private LocalDate userBirthday;
	private double moderateThreshold;
	private double vigorousThreshold;
	private String userId;
	private int dayWrap;
	private int sleepWrap;
	/**
	 * Set only by the zone-taking constructor and never by the packet constructor, so it is null
	 * on configurations built from packets; there is no setter.
	 */
	private DateTimeZone dateTimeZone;
	
	/**
	 * Copies every profile and clock field out of the packets, so all three arguments must be
	 * non-null. DeviceTimeUtil converts the birthday and device clock to Joda types, while the
	 * timezone values stay as the raw ints the packet reports.
	 */
	public ArmbandConfiguration(UserInfo userInfo, DeviceTime deviceTime, UserIdentifier userIdentifier)
	{
	    massInKg = userInfo.getMassInKg();
      heightInCm = userInfo.getHeightInCm();
      configured = userInfo.isConfigured();
      gender = userInfo.getGender();
      handedness = userInfo.getHandedness();
      smoker = userInfo.isSmoker();
      enableOffBodyEstimates = userInfo.isEnableOffBodyEstimates();
      enableEcgSensor = userInfo.isEnableEcgSensor();
      dayWrap = userInfo.getDayWrap();
      sleepWrap = userInfo.getSleepWrap();
      userBirthday = DeviceTimeUtil.getBirthday(userInfo.getBirthDay());
      moderateThreshold = userInfo.getModerateThreshold();
      vigorousThreshold = userInfo.getVigorousThreshold();
      dateTime = DeviceTimeUtil.getDateTime(deviceTime);
      timezoneOffset = deviceTime.getTimezoneOffset();
      nextTimezoneChange = deviceTime.getNextTimezoneChange();
      nextTimezoneOffset = deviceTime.getNextTimezoneOffset();
      userId = userIdentifier.getUserId();
      enableAlwaysOn = userInfo.isEnableAlwaysOn();
	}

  /**
   * Leaves every other field at its Java default (0, false, null) until set.
   * ArmbandConfigurationState.getState uses this constructor, then calls each setter and reads the
   * zone back to rebuild the device time.
   */
  public ArmbandConfiguration(DateTimeZone dateTimeZone) {
    this.dateTimeZone = dateTimeZone;
  }

  public double getMassInKg() {
	  return massInKg;
  }
  
  public void setMassInKg(double massInKg) {
	  this.massInKg = massInKg;
  }

  public int getHeightInCm() {
    return(heightInCm);
  }

  public void setHeightInCm(int heightInCm) {
    this.heightInCm = heightInCm;
  }

  /**
   * Device clock as a Joda DateTime; null on a zone-constructed configuration until setDeviceTime
   * is called.
   */
  public DateTime getDeviceTime() {
    return(dateTime);
  }

  public void setDeviceTime(DateTime dateTime) {
    this.dateTime = dateTime;
  }

  public boolean isConfigured() {
    return configured;
  }

  public void setConfigured(boolean configured) {
    this.configured = configured;
  }

  public Gender getGender() {
    return gender;
  }

  public void setGender(Gender gender) {
    this.gender = gender;
  }

  public Handedness getHandedness() {
    return handedness;
  }

  public void setHandedness(Handedness handedness) {
    this.handedness = handedness;
  }

  public boolean isSmoker() {
    return smoker;
  }

  public void setSmoker(boolean smoker) {
    this.smoker = smoker;
  }

  public boolean isEnableOffBodyEstimates() {
    return enableOffBodyEstimates;
  }

  public void setEnableOffBodyEstimates(boolean enableOffBodyEstimates) {
    this.enableOffBodyEstimates = enableOffBodyEstimates;
  }

  public boolean isEnableEcgSensor() {
    return enableEcgSensor;
  }

  public void setEnableEcgSensor(boolean enableEcgSensor) {
    this.enableEcgSensor = enableEcgSensor;
  }

  public LocalDate getUserBirthday() {
    return(userBirthday);
  }

  public void setUserBirthday(LocalDate userBirthday) {
    this.userBirthday = userBirthday;
  }

  public double getModerateThreshold() {
    return moderateThreshold;
  }

  public void setModerateThreshold(double moderateThreshold) {
    this.moderateThreshold = moderateThreshold;
  }

  public double getVigorousThreshold() {
    return vigorousThreshold;
  }

  public void setVigorousThreshold(double vigorousThreshold) {
    this.vigorousThreshold = vigorousThreshold;
  }

  public String getUserId()
  {
    return userId;
  }

  public void setUserId(String userId)
  {
    this.userId = userId;
  }

  public int getDayWrap() {
    return dayWrap;
  }

  public void setDayWrap(int dayWrap) {
    this.dayWrap = dayWrap;
  }

  public int getSleepWrap() {
    return sleepWrap;
  }

  public void setSleepWrap(int sleepWrap) {
    this.sleepWrap = sleepWrap;
  }

  /**
   * Calendar date of the device clock in the clock's own zone, or null when no device time is set.
   */
  public LocalDate getDeviceTimeLocalDate()
  {
    LocalDate localDate = null;
    if (dateTime != null) {
      // Using the DateTime's zone rather than the default zone keeps the date local to the device.
      // For example, an instant at 23:30 UTC held in a UTC+02:00 zone is 01:30 there and yields
      // the following day.
      localDate = new LocalDate(dateTime.getMillis(), dateTime.getZone());
    }
    return localDate;
  }

  public void setNextTimezoneChange(int nextTimezoneChange) {
    this.nextTimezoneChange = nextTimezoneChange;
  }

  public int getNextTimezoneChange() {
    return nextTimezoneChange;
  }

  public void setNextTimezoneOffset(int nextTimezoneOffset) {
    this.nextTimezoneOffset = nextTimezoneOffset;
  }

  public int getNextTimezoneOffset() {
    return nextTimezoneOffset;
  }

  public void setTimezoneOffset(int timezoneOffset) {
    this.timezoneOffset = timezoneOffset;
  }

  public int getTimezoneOffset() {
    return timezoneOffset;
  }

  public DateTimeZone getDateTimeZone() {
    return dateTimeZone;
  }

  public boolean isEnableAlwaysOn() {
    return enableAlwaysOn;
  }

  public void setEnableAlwaysOn(final boolean enableAlwaysOn) {
    this.enableAlwaysOn = enableAlwaysOn;
  }
}
