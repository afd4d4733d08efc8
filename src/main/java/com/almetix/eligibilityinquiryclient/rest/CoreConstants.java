/*
 * Shared constants: three minutes in milliseconds and the platform line separator.
 */
package com.almetix.eligibilityinquiryclient.rest;

public class CoreConstants {

	public static final int THREE_MINUTES = 1000 * 60 * 3;
	
	public static final String ENVIRONMENT_NEWLINE = System.getProperty("line.separator");
	
}
