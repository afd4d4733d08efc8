/*
 * Checks the registration screen. With no product key saved, registering goes to the key check;
 * with one saved under 'userId', a new account registers, its confirmation dialog leads to
 * sign-in, and the account can sign in. Registering the same email again shows the server's
 * 'already taken' reason, and mismatched passwords are refused locally without starting any
 * screen.
 */
package com.almetix.eligibilityinquiryclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;

public class RegisterTest extends AppTest {

    /**
     * Types the three fields and presses Register; callers then read the alert or the started
     * activity that follows.
     */
    private static Activity fill(String email, String password, String confirmation) {
        Activity register = start(RegisterActivity_.class, null);
        type(register, R.id.email, email);
        type(register, R.id.password, password);
        type(register, R.id.confirm_password, confirmation);
        register.findViewById(R.id.register_button).performClick();
        return register;
    }

    @Test
    public void withoutASavedProductKeyRegisterOpensTheKeyCheck() throws Exception {
        Activity register = fill(newEmail(), PASSWORD, PASSWORD);
        assertEquals(ProductKeyActivity_.class.getName(), nextStarted(register).getComponent().getClassName());
    }

    @Test
    public void aNewAccountRegistersThenSignsIn() throws Exception {
        // Behind the licence check: the key saved where ProductKeyActivity keeps an accepted one.
        context().getSharedPreferences("eligibilityPreference", Context.MODE_PRIVATE).edit()
                .putString("userId", "8c5b0a51-7f1e-4c3a-9d2b-0e4f6a7b8c9d").commit();
        String email = newEmail();
        Activity register = fill(email, PASSWORD, PASSWORD);
        AlertDialog done = nextDialog();
        // Pressing the success dialog's positive button is what starts the sign-in screen.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity_.class.getName(), nextStarted(register).getComponent().getClassName());
        // The new account must sign in and land on the patient list.
        assertEquals(PatientActivity_.class.getName(), signIn(email, PASSWORD).getComponent().getClassName());

        fill(email, PASSWORD, PASSWORD);
        // Server refusals are shown as the message, then each reason on its own line.
        assertEquals("The request is invalid." + System.lineSeparator() + "Name " + email + " is already taken.", nextAlert());
        Activity mismatch = fill(newEmail(), PASSWORD, "other");
        assertEquals("Valid Email and matching Passwords are required", nextAlert());
        // A failed local check must start no activity.
        assertEquals(null, shadowOf(mismatch).getNextStartedActivity());
    }
}
