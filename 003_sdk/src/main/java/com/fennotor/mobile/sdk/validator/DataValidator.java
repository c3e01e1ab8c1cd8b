/*
 * Contract for checking an object and returning the problems found as a list of ValidationErrors.
 */
package com.fennotor.mobile.sdk.validator;

import java.util.List;

public interface DataValidator<T> {
    List<ValidationError> validate(T obj);
}
