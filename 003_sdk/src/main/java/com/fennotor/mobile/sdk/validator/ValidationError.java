/*
 * Immutable pair of a field tag and a message, read back only through toString.
 */
package com.fennotor.mobile.sdk.validator;

/**
 * One problem found by a DataValidator: the field that failed and a message describing the
 * accepted range.
 */
public class ValidationError {

    /**
     * The configuration fields the validators check.
     */
    public enum Field {
        /**
         * Each constant's name appears verbatim in an error's text.
         */
        BIRTHDATE,
        DAILY_ACTIVITY,
        DAILY_CALORIES,
        DAILY_MET_MINUTES,
        DAILY_SLEEP_MINUTES,
        DAILY_STEPS,
        DAILY_VIG_ACTIVITY,
        DAY_WRAP,
        DEVICE_UPDATE_PING_INTERVAL,
        EE_BIN,
        HEIGHT,
        MASS,
        MOD_ACTIVITY_THRESHOLD,
        RADIO_MAX_INTERVAL,
        RADIO_MIN_INTERVAL,
        RADIO_SLAVE_LATENCY,
        RADIO_TIMEOUT,
        SLEEP_WRAP,
        USER_ID,
        VIG_ACTIVITY_THRESHOLD
    }

    private final Field field;
    private final String message;

    /**
     * @param field   the field that failed validation
     * @param message what is wrong with its value
     */
    public ValidationError(Field field, String message) {
        this.field = field;
        this.message = message;
    }

    @Override
    public String toString() {
        // Gives, for example, "HEIGHT: " followed by the message; ValidationException builds its
        // text from this form.
        return field + ": " + message;
    }
}
