package com.fennotor.mobile.sdk.model;

/**
 * The serial number of the armband.
 */
public class SerialNumber {

    /**
     * This is never null, because the constructor maps null to an empty string.
     */
    private final String mSerialNumber;

    /**
     * Constructs this serial number.
     * @param value The serial number; surrounding whitespace is trimmed and null becomes empty.
     */
    public SerialNumber(String value) {
        // Trimming means a value of only whitespace ends up empty, and isValid then reports it
        // invalid.
        mSerialNumber = (value == null) ? "" : value.trim();
    }

    /**
     * Validates this serial number.
     * @return true if the serial number is not empty; false otherwise.
     */
    public boolean isValid() {
        return !mSerialNumber.isEmpty();
    }

    /**
     * Returns this serial number.
     * @return The trimmed serial number string.
     */
    public String getValue() {
        return mSerialNumber;
    }

    @Override
    public String toString() {
        return "SerialNumber[" + mSerialNumber + "]";
    }

}
