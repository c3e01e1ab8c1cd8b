/*
 * Checked exception that folds a list of ValidationError into its message.
 */
package com.fennotor.mobile.sdk.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when a value handed to the SDK fails validation. The message lists every error found.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param errors the errors a validator reported; the list is copied
     */
    public ValidationException(List<ValidationError> errors) {
        // The message is fixed at construction, for example "[HEIGHT: ..., MASS: ...]"; a null
        // list fails in the copy.
        super("Validation failed: " + new ArrayList<ValidationError>(errors));
    }
}
