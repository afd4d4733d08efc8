/*
 * Checks the sign-in screen: a registered account opens the patient list carrying a non-empty
 * access token and a provider id, a wrong password shows the server's reason and starts nothing,
 * and a malformed email is refused before any request while Sign Up still opens registration.
 */
package com.almetix.eligibilityinquiryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class SignInTest extends AppTest {

    @Test
    public void signInOpensThePatientListWithTokenAndProvider() throws Exception {
        String email = newEmail();
        register(email);
        Intent patients = signIn(email, PASSWORD);

        assertEquals(PatientActivity_.class.getName(), patients.getComponent().getClassName());
        assertFalse(patients.getStringExtra("AccessToken").isEmpty());
        // The provider id must be 36 lowercase hex digits and dashes, the shape of a UUID string.
        assertTrue(patients.getStringExtra("PROVIDER_ID").matches("[0-9a-f-]{36}"));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServerMessage() throws Exception {
        String email = newEmail();
        register(email);
        Activity main = launch();
        type(main, R.id.email, email);
        type(main, R.id.password, "wrong");
        main.findViewById(R.id.sign_in_button).performClick();

        // Server refusals show 'The request is invalid.' and then the reason on its own line.
        assertEquals("The request is invalid." + System.lineSeparator() + "The user name or password is incorrect.", nextAlert());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void malformedInputSendsNothing() throws Exception {
        Activity main = launch();
        type(main, R.id.email, "not an email");
        type(main, R.id.password, PASSWORD);
        main.findViewById(R.id.sign_in_button).performClick();

        // The local check's message has no 'The request is invalid.' line, which tells it apart
        // from a server refusal.
        assertEquals("Valid Email and Password are required", nextAlert());
        main.findViewById(R.id.sign_up_button).performClick();
        assertEquals(RegisterActivity_.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
