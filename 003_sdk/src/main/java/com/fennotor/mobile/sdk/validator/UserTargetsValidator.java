/*
 * Range-checks six daily targets, each with separate upper and lower tests, and gathers every
 * failure into the returned list. A null argument throws IllegalArgumentException, and an empty
 * list means all targets are in range.
 */
package com.fennotor.mobile.sdk.validator;

import com.fennotor.btle.packet.UserTargets;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates the user targets to be sent to the armband.
 */
public class UserTargetsValidator implements DataValidator<UserTargets> {
    @Override
    public List<ValidationError> validate(UserTargets value) {
        if (value == null) {
            throw new IllegalArgumentException("ArmbandConfiguration must not be null.");
        }

        List<ValidationError> errors = new ArrayList<ValidationError>();

        // Activity, vigorous activity and sleep minutes targets all accept 0 through 1439
        // inclusive. A value of 1440 fails the upper test, and -1 fails the lower test.
        if (value.getActivityMinutesTarget() > 1439) {
            errors.add(error(ValidationError.Field.DAILY_ACTIVITY, "Maximum activity minutes is 1439"));
        }

        // Only negative values fail the lower tests in this method, so a target of 0 passes each
        // of them.
        if (value.getActivityMinutesTarget() < 0) {
            errors.add(error(ValidationError.Field.DAILY_ACTIVITY, "Minimum activity minutes is 1"));
        }

        if (value.getVigorousActivityMinutesTarget() > 1439) {
            errors.add(error(ValidationError.Field.DAILY_VIG_ACTIVITY, "Maximum vigorous activity minutes is 1439"));
        }

        if (value.getVigorousActivityMinutesTarget() < 0) {
            errors.add(error(ValidationError.Field.DAILY_VIG_ACTIVITY, "Minimum vigorous activity minutes is 1"));
        }

        // Calories and MET minutes accept 0 through 65535 inclusive, the unsigned 16-bit range.
        // For example, a calories target of 70000 adds one DAILY_CALORIES error.
        if (value.getCaloriesTarget() > 65535) {
            errors.add(error(ValidationError.Field.DAILY_CALORIES, "Maximum calorie target is 50000"));
        }

        if (value.getCaloriesTarget() < 0) {
            errors.add(error(ValidationError.Field.DAILY_CALORIES, "Minimum calorie target is 0"));
        }

        if (value.getMetMinutesTarget() > 65535) {
            errors.add(error(ValidationError.Field.DAILY_MET_MINUTES, "Maximum met minutes target is 65535"));
        }

        if (value.getMetMinutesTarget() < 0) {
            errors.add(error(ValidationError.Field.DAILY_MET_MINUTES, "Minimum met minutes target 0"));
        }

        if (value.getSleepMinutesTarget() > 1439) {
            errors.add(error(ValidationError.Field.DAILY_SLEEP_MINUTES, "Maximum sleep minutes target is 1439"));
        }

        if (value.getSleepMinutesTarget() < 0) {
            errors.add(error(ValidationError.Field.DAILY_SLEEP_MINUTES, "Minimum sleep minutes target is 1"));
        }

        // Steps accept 0 through 1048575, which is 2^20 minus 1, so 1048576 is the smallest value
        // rejected.
        if (value.getStepsTarget() > 1048575) {
            errors.add(error(ValidationError.Field.DAILY_STEPS, "Maximum steps target is 1048575"));
        }

        if (value.getStepsTarget() < 0) {
            errors.add(error(ValidationError.Field.DAILY_STEPS, "Minimum steps target 0"));
        }

        return errors;
    }

    private ValidationError error(ValidationError.Field field, String msg) {
        return new ValidationError(field, msg);
    }
}
