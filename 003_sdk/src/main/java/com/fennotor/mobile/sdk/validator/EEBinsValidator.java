/*
 * Checks the 24 hourly bins of an OffBodyEstimateBins, indexes 0 to 23. It returns one error for
 * each bin outside 0 to 7.9 inclusive, and a null argument throws.
 */
package com.fennotor.mobile.sdk.validator;

import com.fennotor.mobile.sdk.model.OffBodyEstimateBins;

import java.util.ArrayList;
import java.util.List;

public class EEBinsValidator implements DataValidator<OffBodyEstimateBins> {
    @Override
    public List<ValidationError> validate(final OffBodyEstimateBins value) {
        if (value == null) {
            throw new IllegalArgumentException("ArmbandConfiguration must not be null.");
        }

        List<ValidationError> errors = new ArrayList<ValidationError>();

        // create list for invalid hours
        for (int i = 0; i < 24; i++) {
            // For example, a bin of 8.0 at hour 5 adds an EE_BIN error naming hour 5, while
            // exactly 7.9 passes.
            if (value.getBin(i) < 0 || value.getBin(i) > 7.9) {
                errors.add(new ValidationError(ValidationError.Field.EE_BIN, "Invalid EE bin value for hour " + i));
            }
        }

        return errors;
    }
}
