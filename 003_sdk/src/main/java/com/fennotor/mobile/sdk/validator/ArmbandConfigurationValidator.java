/*
 * Checks an ArmbandConfiguration field by field against fixed numeric and date ranges. It collects
 * one ValidationError per broken bound instead of stopping at the first. A null configuration
 * throws, and an empty returned list means every check passed. Every numeric bound is inclusive,
 * so a value equal to a limit is accepted.
 */
package com.fennotor.mobile.sdk.validator;

import com.fennotor.mobile.sdk.model.ArmbandConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class ArmbandConfigurationValidator implements DataValidator<ArmbandConfiguration> {

    private static final LocalDate BIRTHDATE_DAY_ZERO = new LocalDate(1900, 1, 1);
    /**
     * The upper birthdate limit is day zero plus 0xFFFF days. Accepted birthdates therefore span
     * day offsets 0 through 65535, the range of an unsigned 16-bit count.
     */
    private static final LocalDate MAX_BIRTHDATE = BIRTHDATE_DAY_ZERO.plusDays(0xFFFF);

    @Override
    public List<ValidationError> validate(final ArmbandConfiguration value) {
        if (value == null) {
            throw new IllegalArgumentException("ArmbandConfiguration must not be null.");
        }

        List<ValidationError> errors = new ArrayList<ValidationError>();

        // Mass is compared as a double: 655.0 and 1.0 pass, while 655.1 and 0.9 fail.
        if (value.getMassInKg() > 655.0) {
            errors.add(error(ValidationError.Field.MASS, "Maximum mass value is 655"));
        }

        if (value.getMassInKg() < 1.0) {
            errors.add(error(ValidationError.Field.MASS, "Minimum mass value is 1"));
        }

        // Each field has a maximum check and a minimum check. Because each range is non-empty, at
        // most one of the pair can fire for a given value.
        if (value.getHeightInCm() > 255) {
            errors.add(error(ValidationError.Field.HEIGHT, "Maximum height value is 255"));
        }

        if (value.getHeightInCm() < 0) {
            errors.add(error(ValidationError.Field.HEIGHT, "Minimum height value is 0"));
        }

        if (value.getModerateThreshold() > 25.5) {
            errors.add(error(ValidationError.Field.MOD_ACTIVITY_THRESHOLD, "Maximum moderate activity threshold is 25.5"));
        }

        if (value.getModerateThreshold() < 0.0) {
            errors.add(error(ValidationError.Field.MOD_ACTIVITY_THRESHOLD, "Minimum moderate activity threshold is 0"));
        }

        if (value.getVigorousThreshold() > 25.5) {
            errors.add(error(ValidationError.Field.VIG_ACTIVITY_THRESHOLD, "Maximum vigorous activity threshold is 25.5"));
        }

        if (value.getVigorousThreshold() < 0.0) {
            errors.add(error(ValidationError.Field.VIG_ACTIVITY_THRESHOLD, "Minimum vigorous activity threshold is 0"));
        }

        if (value.getDayWrap() > 1439) {
            errors.add(error(ValidationError.Field.DAY_WRAP, "Maximum day wrap value is 1439"));
        }

        if (value.getDayWrap() < 0) {
            errors.add(error(ValidationError.Field.DAY_WRAP, "Minimum day wrap value is 0"));
        }

        if (value.getSleepWrap() > 1439) {
            errors.add(error(ValidationError.Field.SLEEP_WRAP, "Maximum sleep wrap value is 1439"));
        }

        if (value.getSleepWrap() < 0) {
            errors.add(error(ValidationError.Field.SLEEP_WRAP, "Minimum sleep wrap value is 0"));
        }

        // The else-if chain yields at most one birthdate error, and a null birthday is reported
        // rather than thrown. isBefore and isAfter are strict, so both limit dates themselves are
        // accepted.
        if (value.getUserBirthday() == null) {
            errors.add(error(ValidationError.Field.BIRTHDATE, "Birth date is required."));
        } else if (value.getUserBirthday().isBefore(BIRTHDATE_DAY_ZERO)) {
            errors.add(error(ValidationError.Field.BIRTHDATE, "Birth date are expected to be on or after " + BIRTHDATE_DAY_ZERO));
        } else if (value.getUserBirthday().isAfter(MAX_BIRTHDATE)) {
            errors.add(error(ValidationError.Field.BIRTHDATE, "Birth date must be sometime before " + MAX_BIRTHDATE));
        }

        // A null user ID is allowed. Length is measured after trim, so "  ABC  " counts as 3
        // characters, and a 15-character ID is rejected.
        if (value.getUserId() != null && value.getUserId().trim().length() > 14) {
            errors.add(error(ValidationError.Field.USER_ID, "User ID has a max length of 14 characters"));
        }

        return errors;
    }

    private ValidationError error(ValidationError.Field field, String msg) {
        return new ValidationError(field, msg);
    }


}
