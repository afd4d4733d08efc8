/*
 * Checks the product key screen: a key wrapped in braces is refused by a local check before any
 * request, a well-formed key is refused by the licence service with its message and nothing is
 * saved, and both Sign Up and the Done menu item open registration.
 */
package com.almetix.eligibilityinquiryclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;

public class ProductKeyTest extends AppTest {

    @Test
    public void keysAreCheckedOnTheDeviceThenRefusedByTheLicenceService() throws Exception {
        Activity screen = start(ProductKeyActivity_.class, null);
        // Braces around the key are enough to fail the local check, whose message differs from the
        // server's.
        type(screen, R.id.product_key, "{8c5b0a51-7f1e-4c3a-9d2b-0e4f6a7b8c9d}");
        screen.findViewById(R.id.productkey_next_button).performClick();
        assertEquals("Valid Product Key is required", nextAlert());

        type(screen, R.id.product_key, "8c5b0a51-7f1e-4c3a-9d2b-0e4f6a7b8c9d");
        screen.findViewById(R.id.productkey_next_button).performClick();
        assertEquals("The request is invalid." + System.lineSeparator() + "The product key is not valid.", nextAlert());
        // After a refusal no 'userId' may be saved, since RegisterTest treats a saved 'userId' as
        // an accepted key.
        assertEquals("", context().getSharedPreferences("eligibilityPreference", Context.MODE_PRIVATE).getString("userId", ""));
    }

    @Test
    public void doneAndSignUpOpenRegistration() throws Exception {
        Activity screen = start(ProductKeyActivity_.class, null);
        clickText(screen, "Sign Up");
        assertEquals(RegisterActivity_.class.getName(), nextStarted(screen).getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.done);
        assertEquals(RegisterActivity_.class.getName(), nextStarted(screen).getComponent().getClassName());
    }
}
