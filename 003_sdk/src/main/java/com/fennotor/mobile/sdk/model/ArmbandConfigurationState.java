/*
 * Persists one ArmbandConfiguration in a private SharedPreferences file, one key per field, and
 * rebuilds it later. saveState writes all fields in a single editor commit. getState reads each
 * key back with a fixed default and assembles a new configuration in the default time zone, and
 * disposeState clears the file. Enums are stored as small int codes and doubles as strings, and
 * the birthday is split into year, month and day keys.
 */
package com.fennotor.mobile.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennotor.btle.packet.Gender;
import com.fennotor.btle.packet.Handedness;
import com.fennotor.btle.toolkit.DeviceTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class ArmbandConfigurationState 
{
	/**
	 * Instances opened with the same preferences name share one file, so a save through one is
	 * visible to getState on another.
	 */
	private SharedPreferences preferences;
	private static final String PREFERENCES_NAME = "ArmbandConfigurationState";
    private static final String MASS_IN_KG = "massInKg";
    private static final String HEIGHT_IN_CM = "heightInCm";
    private static final String DATE_TIME = "dateTime";
    private static final String TIMEZONE_OFFSET = "timezoneOffset";
    private static final String NEXT_TIMEZONE_CHANGE = "nextTimezoneChange";
    private static final String NEXT_TIMEZONE_OFFSET = "nextTimezoneOffset";
    private static final String CONFIGURED = "configured";
    private static final String GENDER = "gender";
    private static final String HANDEDNESS = "handedness";
    private static final String SMOKER = "smoker";
    private static final String ENABLE_OFF_BODY_EST = "enableOffBodyEstimates";
    private static final String ENABLE_ECG_SENSOR = "enableEcgSensor";
    private static final String ENABLE_ALWAYS_ON = "enableAlwaysOn";
    private static final String USER_BIRTHDAY_YEAR = "userBirthdayYear";
    private static final String USER_BIRTHDAY_MONTH = "userBirthdayMonth";
    private static final String USER_BIRTHDAY_DAY = "userBirthdayDay";
    private static final String MODERATE_THRESHOLD = "moderateThreshold";
    private static final String VIGOROUS_THRESHOLD = "vigorousThreshold";
    private static final String USER_ID = "userId";
    private static final String DAY_WRAP = "dayWrap";
    private static final String SLEEP_WRAP = "sleepWrap";
    
    public ArmbandConfigurationState(Context context) 
    {
    	preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Returns false without writing for a null config, otherwise true after the commit. The
     * config's device time and birthday must be non-null, as both are dereferenced.
     */
    public boolean saveState(ArmbandConfiguration config) 
    {
    	if (config == null) 
    	{
    		return false;
    	}
    	SharedPreferences.Editor editor = preferences.edit();
    	// SharedPreferences has no double type; Double.toString text keeps full precision where
    	// putFloat would round, and getState parses it back.
    	editor.putString(MASS_IN_KG, Double.toString(config.getMassInKg()));
    	editor.putInt(HEIGHT_IN_CM, config.getHeightInCm());
    	// Only the instant in epoch millis is kept; the DateTime's zone is dropped and getState
    	// attaches the default zone.
    	editor.putLong(DATE_TIME, config.getDeviceTime().getMillis());
    	editor.putInt(TIMEZONE_OFFSET, config.getTimezoneOffset());
    	editor.putInt(NEXT_TIMEZONE_CHANGE, config.getNextTimezoneChange());
    	editor.putInt(NEXT_TIMEZONE_OFFSET, config.getNextTimezoneOffset());
    	editor.putBoolean(CONFIGURED, config.isConfigured());
    	editor.putInt(GENDER, getSimplifiedGender(config.getGender()));
    	editor.putInt(HANDEDNESS, getSimplifiedHandedness(config.getHandedness()));
    	editor.putBoolean(SMOKER, config.isSmoker());
    	editor.putBoolean(ENABLE_OFF_BODY_EST, config.isEnableOffBodyEstimates());
    	editor.putBoolean(ENABLE_ECG_SENSOR, config.isEnableEcgSensor());
    	editor.putBoolean(ENABLE_ALWAYS_ON, config.isEnableAlwaysOn());
    	// LocalDate months run 1 to 12; getState subtracts one for Calendar.
    	editor.putInt(USER_BIRTHDAY_YEAR, config.getUserBirthday().getYear());
    	editor.putInt(USER_BIRTHDAY_MONTH, config.getUserBirthday().getMonthOfYear());
    	editor.putInt(USER_BIRTHDAY_DAY, config.getUserBirthday().getDayOfMonth());
    	editor.putString(MODERATE_THRESHOLD, Double.toString(config.getModerateThreshold()));
    	editor.putString(VIGOROUS_THRESHOLD, Double.toString(config.getVigorousThreshold()));
    	editor.putString(USER_ID, config.getUserId());
    	editor.putInt(DAY_WRAP, config.getDayWrap());
    	editor.putInt(SLEEP_WRAP, config.getSleepWrap());
    	// commit performs the write synchronously on the calling thread, unlike apply.
    	editor.commit();
    	return true;
    }
    
    /**
     * Always returns a new configuration, even when nothing was saved. Absent keys fall back to
     * defaults: 0 for numbers, false for flags, FEMALE gender, RIGHT handedness and the user id
     * android-1.
     */
    public ArmbandConfiguration getState() 
    {
    	ArmbandConfiguration config = new ArmbandConfiguration(DateTimeZone.getDefault());
    	config.setMassInKg(Double.parseDouble(preferences.getString(MASS_IN_KG,"0")));
    	config.setHeightInCm(preferences.getInt(HEIGHT_IN_CM, 0));
    	config.setDeviceTime(getDateTime(config.getDateTimeZone(),preferences.getLong(DATE_TIME, 0)));
    	config.setTimezoneOffset(preferences.getInt(TIMEZONE_OFFSET, 0));
    	config.setNextTimezoneChange(preferences.getInt(NEXT_TIMEZONE_CHANGE, 0));
    	config.setNextTimezoneOffset(preferences.getInt(NEXT_TIMEZONE_OFFSET, 0));
    	config.setConfigured(preferences.getBoolean(CONFIGURED, false));
    	config.setGender(fromSimplifiedGender(preferences.getInt(GENDER, 1)));
    	config.setHandedness(fromSimplifiedHandedness(preferences.getInt(HANDEDNESS, 1)));
    	config.setSmoker(preferences.getBoolean(SMOKER, false));
    	config.setEnableOffBodyEstimates(preferences.getBoolean(ENABLE_OFF_BODY_EST, false));
    	config.setEnableEcgSensor(preferences.getBoolean(ENABLE_ECG_SENSOR, false));
    	config.setEnableAlwaysOn(preferences.getBoolean(ENABLE_ALWAYS_ON, false));
    	// Only year, month and day are set; fromCalendarFields ignores the time of day the
    	// Calendar starts with.
    	Calendar birthdayCalendar = Calendar.getInstance();
    	birthdayCalendar.set(Calendar.YEAR, preferences.getInt(USER_BIRTHDAY_YEAR,0));
    	// Calendar.MONTH is zero-based, so a stored month of 3 (March) becomes 2.
    	birthdayCalendar.set(Calendar.MONTH, preferences.getInt(USER_BIRTHDAY_MONTH,0)-1);
    	birthdayCalendar.set(Calendar.DAY_OF_MONTH, preferences.getInt(USER_BIRTHDAY_DAY,0));
    	config.setUserBirthday(LocalDate.fromCalendarFields(birthdayCalendar));
    	config.setModerateThreshold(Double.parseDouble(preferences.getString(MODERATE_THRESHOLD,"0")));
    	config.setVigorousThreshold(Double.parseDouble(preferences.getString(VIGOROUS_THRESHOLD,"0")));
    	config.setUserId(preferences.getString(USER_ID,"android-1"));
    	config.setDayWrap(preferences.getInt(DAY_WRAP, 0));
    	config.setSleepWrap(preferences.getInt(SLEEP_WRAP, 0));
    	return config;
    }
    
    /**
     * Removes every key in the file; a later getState then returns the all-default configuration.
     */
    public void disposeState()
    {
    	preferences.edit().clear().commit();
    }
    
    /**
     * Formats the stored epoch millis as text in the JVM default time zone with a numeric offset
     * such as +0200, then passes that text and the given zone to DeviceTimeUtil. The pattern stops
     * at whole seconds, so 12:30:45.678 becomes 12:30:45 and the milliseconds are lost.
     */
    private DateTime getDateTime(DateTimeZone timeZone,long time) 
    {
    	SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    	return(DeviceTimeUtil.getTimeFromString(timeZone, isoFormat.format(time)));
    }
    
    /**
     * Storage code for gender: MALE is 0, FEMALE is 1, and any other value, including null, is 2.
     */
    private int getSimplifiedGender(Gender gender)
    {
    	// Test the gender
	   if (gender == Gender.MALE)
	   {
		   return(0);
	   }
	   else if (gender == Gender.FEMALE)
	   {
		   return(1);
	   }
	   else
	   {
		   return(2);
	   }
    }

    /**
     * Inverse of getSimplifiedGender; any code other than 0 or 1 reads as UNKNOWN, so only MALE
     * and FEMALE round-trip unchanged.
     */
    private Gender fromSimplifiedGender(int gender)
    {
    	// Test the gender
	   if (gender == 0)
	   {
		   return(Gender.MALE);
	   }
	   else if (gender == 1)
	   {
		   return(Gender.FEMALE);
	   }
	   else
	   {
		   return(Gender.UNKNOWN);
	   }
    }

    /**
     * Same scheme for handedness: LEFT is 0, RIGHT is 1, and anything else, including null, is 2.
     */
    private int getSimplifiedHandedness(Handedness handedness)
    {
    	// Test the handedness
	   if (handedness == Handedness.LEFT)
	   {
		   return(0);
	   }
	   else if (handedness == Handedness.RIGHT)
	   {
		   return(1);
	   }
	   else
	   {
		   return(2);
	   }
    }

    /**
     * Codes other than 0 and 1 read back as UNKNOWN.
     */
    private Handedness fromSimplifiedHandedness(int handedness)
    {
    	// Test the handedness
	   if (handedness == 0)
	   {
		   return(Handedness.LEFT);
	   }
	   else if (handedness == 1)
	   {
		   return(Handedness.RIGHT);
	   }
	   else
	   {
		   return(Handedness.UNKNOWN);
	   }
    }
}
