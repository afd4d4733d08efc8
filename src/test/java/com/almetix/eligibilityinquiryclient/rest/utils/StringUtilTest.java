/*
 * Checks StringUtil: null and whitespace-only strings count as blank, an email address needs a
 * domain after '@', and isMatch is true only when the pattern matches the whole string, and false
 * for an invalid or null pattern.
 */
package com.almetix.eligibilityinquiryclient.rest.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void checksBlanksEmailsAndWholeMatches() {
        assertTrue(StringUtil.isNullOrWhitespace(null) && StringUtil.isNullOrWhitespace(" \t"));
        assertFalse(StringUtil.isNullOrWhitespace(" a "));
        assertTrue(StringUtil.isEmailAddress("provider@clinic.example"));
        assertFalse(StringUtil.isEmailAddress("provider@") || StringUtil.isEmailAddress(" "));
        assertTrue(StringUtil.isMatch("G\\d{4}", "G0402"));
        assertFalse(StringUtil.isMatch("G\\d{4}", "G04021") || StringUtil.isMatch("[", "[") || StringUtil.isMatch(null, "x"));
    }
}
