/*
 * Single-method callback taking no arguments and returning nothing, supplied for later invocation.
 */
package com.almetix.eligibilityinquiryclient.rest.activities;

public interface AlertMessageBoxOkClickCallback {

	public void run();
	
}
