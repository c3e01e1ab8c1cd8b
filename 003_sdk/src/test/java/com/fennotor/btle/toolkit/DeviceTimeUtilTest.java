/*
 * Checks DeviceTimeUtil's conversions between Joda date-times, minute counts since the epoch,
 * DeviceTime packets and 16-bit birthday day counts, using one fixed Berlin winter time as the
 * reference.
 */
package com.fennotor.btle.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fennotor.btle.packet.DeviceTime;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;

public class DeviceTimeUtilTest {

    private static final DateTimeZone BERLIN = DateTimeZone.forID("Europe/Berlin");
    private static final DateTime TIME = new DateTime(2015, 3, 7, 10, 15, 30, BERLIN);

    @Test
    public void minutesAndDateTimesConvertBothWays() {
        int minutes = DeviceTimeUtil.getMinutesSinceEpoch(TIME);
        // Minutes are counted in UTC. Berlin is one hour ahead in winter, so the expected count
        // comes from 09:15 UTC.
        assertEquals(new DateTime(2015, 3, 7, 9, 15, DateTimeZone.UTC).getMillis() / 60000, minutes);
        // The minute count drops the seconds, hence the comparison with second 0.
        assertTrue(DeviceTimeUtil.getDateTime(minutes).isEqual(TIME.withSecondOfMinute(0)));
        // The delta of 1 allows for a minute boundary passing between the two clock readings.
        assertEquals(System.currentTimeMillis() / 60000, DeviceTimeUtil.getMinutesSinceEpoch(), 1);
        assertTrue(DeviceTimeUtil.getTimeFromString(BERLIN, "2015-03-07T09:15:30+0000").isEqual(TIME));

        DeviceTime deviceTime = DeviceTimeUtil.getDeviceTime(TIME);
        assertEquals(30, deviceTime.getSecondsInMinute());
        // Offsets are in minutes: 60 for one hour, 120 after the change.
        assertEquals(60, deviceTime.getTimezoneOffset());
        // Summer time starts on 2015-03-29 at 01:00 UTC: the offset becomes two hours.
        assertEquals(DeviceTimeUtil.getMinutesSinceEpoch(new DateTime(2015, 3, 29, 1, 0, DateTimeZone.UTC)),
                deviceTime.getNextTimezoneChange());
        assertEquals(120, deviceTime.getNextTimezoneOffset());
        // A DeviceTime keeps the seconds, so it converts back to the exact time.
        assertTrue(DeviceTimeUtil.getDateTime(deviceTime).isEqual(TIME));
        assertEquals("+01:00", DeviceTimeUtil.getTimeZone(deviceTime));
    }

    @Test
    public void birthdayIsDaysSince1900In16Bits() {
        LocalDate dayZero = new LocalDate(1900, 1, 1);
        assertEquals(0, DeviceTimeUtil.getBirthday(dayZero));
        // 0xFFFF, that is 65535 days, is the largest 16-bit count, checked in both directions.
        assertEquals(0xFFFF, DeviceTimeUtil.getBirthday(dayZero.plusDays(0xFFFF)));
        assertEquals(dayZero.plusDays(0xFFFF), DeviceTimeUtil.getBirthday(0xFFFF));
        // 1985-03-07: 85 years with 21 leap days (1904..1984), plus 31 + 28 + 6 days.
        int days = 85 * 365 + 21 + 31 + 28 + 6;
        // The sum is 31025 + 21 + 65 = 31111 days.
        assertEquals(days, DeviceTimeUtil.getBirthday(new LocalDate(1985, 3, 7)));
        assertEquals(new LocalDate(1985, 3, 7), DeviceTimeUtil.getBirthday(days));
        assertThrows(IllegalArgumentException.class, () -> DeviceTimeUtil.getBirthday(dayZero.minusDays(1)));
    }
}
