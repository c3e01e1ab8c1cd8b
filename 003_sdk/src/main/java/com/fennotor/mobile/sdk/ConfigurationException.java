/*
 * Checked exception with no fields and only the default constructor.
 */
package com.fennotor.mobile.sdk;

public class ConfigurationException extends Exception {

}
