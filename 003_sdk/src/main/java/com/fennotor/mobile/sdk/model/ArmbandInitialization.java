/*
 * Empty marker type with no fields or behaviour.
 */
package com.fennotor.mobile.sdk.model;

public class ArmbandInitialization 
{
}
