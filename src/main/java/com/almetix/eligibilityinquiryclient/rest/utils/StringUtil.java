/*
 * Static string checks: blank detection, email-format matching and regex matching that turns
 * errors into false.
 */
package com.almetix.eligibilityinquiryclient.rest.utils;

import android.util.Patterns;

import java.util.regex.Pattern;

public class StringUtil {

	public static boolean isNullOrWhitespace(String s) {
		return s == null || s.isEmpty() || s.trim().isEmpty();
	}
	
	public static boolean isEmailAddress(String s) {
		if(!isNullOrWhitespace(s)) {
			return(Patterns.EMAIL_ADDRESS.matcher(s).matches());
		}
		
		return false;
	}
	
	public static boolean isMatch(String pattern, String input) {
		boolean matchFound = false;
		
	    // An invalid pattern or a null argument raises a runtime exception, which is swallowed, so
	    // the method returns false.
	    try{
	    	matchFound = Pattern.compile(pattern).matcher(input).matches();
	    }
	    catch(RuntimeException pse){
	        
	    }
	    
	    return matchFound;
	}
}
