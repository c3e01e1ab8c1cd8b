/*
 * Range-checks the four radio timing values of a RadioTiming and adds one error per value out of
 * range, so a single call can report all four. A null argument throws instead.
 */
package com.fennotor.mobile.sdk.validator;

import com.fennotor.btle.packet.RadioTiming;

import java.util.ArrayList;
import java.util.List;

public class RadioTimingValidator implements DataValidator<RadioTiming> {
    @Override
    public List<ValidationError> validate(final RadioTiming value) {
        if (value == null) {
            throw new IllegalArgumentException("ArmbandConfiguration must not be null.");
        }

        List<ValidationError> errors = new ArrayList<ValidationError>();

        // Both intervals and the timeout share the inclusive range 0 to 65535, the span of an
        // unsigned 16-bit value. For example, a max interval of 70000 adds one RADIO_MAX_INTERVAL
        // error.
        if (value.getMinInterval() < 0 || value.getMinInterval() > 65535) {
            errors.add(error(ValidationError.Field.RADIO_MIN_INTERVAL, "Acceptable values are 0 to 65535"));
        }

        if (value.getMaxInterval() < 0 || value.getMaxInterval() > 65535) {
            errors.add(error(ValidationError.Field.RADIO_MAX_INTERVAL, "Acceptable values are 0 to 65535"));
        }

        // Slave latency is held to 0 through 4 inclusive, so a value of 5 is rejected.
        if (value.getSlaveLatency() < 0 || value.getSlaveLatency() > 4) {
            errors.add(error(ValidationError.Field.RADIO_SLAVE_LATENCY, "Acceptable values are 0 to 4"));
        }

        if (value.getTimeout() < 0 || value.getTimeout() > 65535) {
            errors.add(error(ValidationError.Field.RADIO_TIMEOUT, "Acceptable values are 0 to 65535"));
        }

        return errors;
    }

    private ValidationError error(ValidationError.Field field, String msg) {
        return new ValidationError(field, msg);
    }
}
