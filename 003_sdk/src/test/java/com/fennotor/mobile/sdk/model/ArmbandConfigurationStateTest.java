/*
 * Round-trips an ArmbandConfiguration through ArmbandConfigurationState, which keeps it in
 * SharedPreferences. A configuration with every field set away from its default is saved, then
 * read back by a separate state instance, then disposed and read again as defaults. fields()
 * flattens the getters into one list, so a single assertEquals compares every field.
 */
package com.fennotor.mobile.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennotor.btle.packet.Gender;
import com.fennotor.btle.packet.Handedness;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** An armband configuration kept in SharedPreferences. */
@RunWith(RobolectricTestRunner.class)
public class ArmbandConfigurationStateTest {

    @Test
    public void savesGetsAndDisposesState() {
        ArmbandConfigurationState state = new ArmbandConfigurationState(RuntimeEnvironment.getApplication());
        ArmbandConfiguration config = new ArmbandConfiguration(DateTimeZone.UTC);
        config.setMassInKg(72.25);
        config.setHeightInCm(181);
        config.setDeviceTime(new DateTime(2024, 3, 1, 12, 30, 15, DateTimeZone.UTC));
        config.setTimezoneOffset(-480);
        config.setNextTimezoneChange(28000000);
        config.setNextTimezoneOffset(-420);
        config.setConfigured(true);
        config.setGender(Gender.MALE);
        config.setHandedness(Handedness.LEFT);
        config.setSmoker(true);
        config.setEnableOffBodyEstimates(true);
        config.setEnableEcgSensor(true);
        config.setEnableAlwaysOn(true);
        config.setUserBirthday(new LocalDate(1980, 7, 14));
        config.setModerateThreshold(3.5);
        config.setVigorousThreshold(6.25);
        config.setUserId("user-7");
        config.setDayWrap(240);
        config.setSleepWrap(600);
        assertTrue(state.saveState(config));

        // A fresh instance reads from storage, not from the memory of the object that saved.
        assertEquals(fields(config), fields(new ArmbandConfigurationState(RuntimeEnvironment.getApplication()).getState()));

        state.disposeState();
        ArmbandConfiguration empty = state.getState();
        // After disposeState, getState returns defaults: zeros, false, FEMALE, RIGHT and
        // "android-1" as the user id. Only the first 18 fields are compared, which leaves the
        // birthday out.
        assertEquals(Arrays.asList(0.0, 0, 0L, 0, 0, 0, false, Gender.FEMALE, Handedness.RIGHT, false, false, false,
                false, 0.0, 0.0, "android-1", 0, 0), fields(empty).subList(0, 18));
    }

    /** The stored fields, the birthday last. */
    private static List<Object> fields(ArmbandConfiguration c) {
        // The device time is compared as epoch millis, so equal instants match whatever zone
        // object they carry.
        return Arrays.asList(c.getMassInKg(), c.getHeightInCm(), c.getDeviceTime().getMillis(), c.getTimezoneOffset(),
                c.getNextTimezoneChange(), c.getNextTimezoneOffset(), c.isConfigured(), c.getGender(),
                c.getHandedness(), c.isSmoker(), c.isEnableOffBodyEstimates(), c.isEnableEcgSensor(),
                c.isEnableAlwaysOn(), c.getModerateThreshold(), c.getVigorousThreshold(), c.getUserId(),
                c.getDayWrap(), c.getSleepWrap(), c.getUserBirthday());
    }
}
