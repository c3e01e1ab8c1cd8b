/*
 * Converts between joda-time values and the armband's minute counts, zone offsets and 16-bit
 * birthday day counts, using static helpers with no state. One floor division, toMinutes, turns
 * instants and zone offsets alike into minutes. Reading turns an offset in minutes into a
 * fixed-offset zone. Writing takes the offset and the next change from the caller's full zone.
 * Birthdays are range-checked going in and masked to 16 bits coming out.
 */
package com.fennotor.btle.toolkit;

import com.fennotor.btle.packet.DeviceTime;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Converts between the armband's time values and joda-time.
 * <p>
 * The armband counts time in whole minutes since the Unix epoch (1970-01-01T00:00Z, so in UTC)
 * plus the seconds within the current minute. A DeviceTime also carries the offset of the user's
 * time zone in minutes east of UTC, the minute (since the epoch) of the next offset change, 0 when
 * none is known, and the offset in minutes that applies from then on.
 * <p>
 * Birthdays are days since 1900-01-01, in 16 bits (0..0xFFFF).
 */
public class DeviceTimeUtil {

    private static final long MILLIS_PER_MINUTE = 60 * 1000L;
    private static final long MILLIS_PER_SECOND = 1000L;

    /** Day 0 of the armband's birthday count. */
    private static final LocalDate BIRTHDAY_DAY_ZERO = new LocalDate(1900, 1, 1);
    private static final int MAX_BIRTHDAY = 0xFFFF;

    private DeviceTimeUtil() {
    }

    /**
     * @return the current minute since the epoch
     */
    public static int getMinutesSinceEpoch() {
        return toMinutes(System.currentTimeMillis());
    }

    /**
     * @param dateTime an instant
     * @return the minute since the epoch that holds the instant
     */
    public static int getMinutesSinceEpoch(DateTime dateTime) {
        // Drops the seconds, so 10:15:59 and 10:15:00 give the same minute.
        return toMinutes(dateTime.getMillis());
    }

    /**
     * @param minutesSinceEpoch a minute since the epoch, as the armband counts it
     * @return the start of that minute, in UTC
     */
    public static DateTime getDateTime(int minutesSinceEpoch) {
        // The multiplication is done in long, because the constant is long, which avoids int
        // overflow: minute 25,000,000 is 1.5e12 ms, far past Integer.MAX_VALUE.
        return new DateTime(minutesSinceEpoch * MILLIS_PER_MINUTE, DateTimeZone.UTC);
    }

    /**
     * @param deviceTime a DeviceTime read from or written to the armband
     * @return its instant (minutes and seconds since the epoch) in the time zone of its offset, or
     *         null for a null DeviceTime
     */
    public static DateTime getDateTime(DeviceTime deviceTime) {
        if (deviceTime == null) {
            return null;
        }
        // Both products are long, and the seconds are added back, so minute 100 with 30 seconds is
        // 6,030,000 ms.
        long millis = deviceTime.getMinutesSinceEpoch() * MILLIS_PER_MINUTE
                + deviceTime.getSecondsInMinute() * MILLIS_PER_SECOND;
        return new DateTime(millis, getZone(deviceTime));
    }

    /**
     * @param deviceTime a DeviceTime read from the armband
     * @return the id of the fixed-offset zone of its offset, such as "+01:00", "-05:30" or "UTC"
     */
    public static String getTimeZone(DeviceTime deviceTime) {
        return getZone(deviceTime).getID();
    }

    /**
     * @param dateTime the time to give the armband, in the user's time zone
     * @return a DeviceTime holding its minute and second since the epoch, the zone's offset at
     *         that time and its next offset change
     */
    public static DeviceTime getDeviceTime(DateTime dateTime) {
        long millis = dateTime.getMillis();
        DateTimeZone zone = dateTime.getZone();
        // The offset is taken at the given instant, so a zone with summer time gives its summer or
        // winter offset according to the date.
        int offset = zone.getOffset(millis);

        DeviceTime deviceTime = new DeviceTime();
        deviceTime.setMinutesSinceEpoch(toMinutes(millis));
        // Floor division and floor modulo keep the seconds in 0..59 even before the epoch: -1,500
        // ms is second -2, giving 58.
        deviceTime.setSecondsInMinute((int) Math.floorMod(Math.floorDiv(millis, MILLIS_PER_SECOND), 60L));
        // toMinutes works on offsets as well: +05:30 is 19,800,000 ms, which gives 330.
        deviceTime.setTimezoneOffset(toMinutes(offset));

        // nextTransition returns the same instant when the zone has no later change, which is why
        // the test is strictly greater than.
        long nextTransition = zone.nextTransition(millis);
        if (nextTransition > millis) {
            deviceTime.setNextTimezoneChange(toMinutes(nextTransition));
            deviceTime.setNextTimezoneOffset(toMinutes(zone.getOffset(nextTransition)));
        } else {
            // A fixed zone never changes: no next change, and the offset stays.
            deviceTime.setNextTimezoneChange(0);
            deviceTime.setNextTimezoneOffset(toMinutes(offset));
        }
        return deviceTime;
    }

    /**
     * @param zone the user's time zone; null means the default zone
     * @return a DeviceTime of the current time in that zone
     */
    public static DeviceTime getDeviceTimeNow(DateTimeZone zone) {
        return getDeviceTime(new DateTime(zone == null ? DateTimeZone.getDefault() : zone));
    }

    /**
     * Parses an ISO 8601 date-time such as "2015-03-07T10:15:30+0100" or
     * "2015-03-07T09:15:30.000Z".
     *
     * @param zone the zone of the result; null keeps the offset parsed from the text
     * @param text the date-time text
     * @return the instant the text names, in the given zone
     * @throws IllegalArgumentException if the text is not an ISO date-time
     */
    public static DateTime getTimeFromString(DateTimeZone zone, String text) {
        if (text == null) {
            throw new IllegalArgumentException("No time to parse.");
        }
        // Surrounding whitespace is trimmed first. withOffsetParsed gives the result the offset
        // written in the text, such as +01:00, before any zone override.
        DateTime dateTime = ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text.trim());
        return zone == null ? dateTime : dateTime.withZone(zone);
    }

    /**
     * @param birthday a birthday as the armband stores it: days since 1900-01-01 in 16 bits
     * @return the date
     */
    public static LocalDate getBirthday(int birthday) {
        // The mask keeps only the low 16 bits, so 0x10000 maps back to day 0 and -1 maps to day
        // 65535.
        return BIRTHDAY_DAY_ZERO.plusDays(birthday & MAX_BIRTHDAY);
    }

    /**
     * @param birthday a date from 1900-01-01 to 0xFFFF days later
     * @return the days since 1900-01-01
     * @throws IllegalArgumentException if the date is null or out of that range
     */
    public static int getBirthday(LocalDate birthday) {
        if (birthday == null) {
            throw new IllegalArgumentException("A birthday is required.");
        }
        // daysBetween counts whole days from day zero, so 1900-01-02 is 1 and a date before 1900
        // is negative and rejected.
        int days = Days.daysBetween(BIRTHDAY_DAY_ZERO, birthday).getDays();
        if (days < 0 || days > MAX_BIRTHDAY) {
            throw new IllegalArgumentException("Birthday " + birthday + " is outside "
                    + BIRTHDAY_DAY_ZERO + " .. " + BIRTHDAY_DAY_ZERO.plusDays(MAX_BIRTHDAY));
        }
        return days;
    }

    private static DateTimeZone getZone(DeviceTime deviceTime) {
        // An offset of 60 minutes becomes 3,600,000 ms and the zone "+01:00", and 0 gives UTC.
        return DateTimeZone.forOffsetMillis((int) (deviceTime.getTimezoneOffset() * MILLIS_PER_MINUTE));
    }

    private static int toMinutes(long millis) {
        // floorDiv rounds toward negative infinity, so -1 ms falls in minute -1 rather than 0; the
        // int cast then narrows the result.
        return (int) Math.floorDiv(millis, MILLIS_PER_MINUTE);
    }
}
