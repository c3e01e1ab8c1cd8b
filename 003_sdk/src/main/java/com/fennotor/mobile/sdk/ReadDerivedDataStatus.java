/*
 * Empty class with no fields or methods.
 */
package com.fennotor.mobile.sdk;

public class ReadDerivedDataStatus {
}
