/*
 * Base class for the app's Robolectric tests. A backend server is started once per JVM, and its
 * address is put in a system property before any test runs. Helpers start activities, run the main
 * looper until a condition holds, and take the next started intent or alert. Others type into
 * views and build a signed-in session, by registering a random account over JSONHttpClient and
 * signing in through the real launcher screen.
 */
package com.almetix.eligibilityinquiryclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almetix.eligibilityinquiryclient.rest.utils.JSONHttpClient;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

import backend.BackendServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app under Robolectric, pointed at one backend stand-in for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by every account that register creates, so signIn can use it.
     */
    static final String PASSWORD = "Secret1!";
    static final BackendServer backend;

    static {
        try {
            backend = BackendServer.start(0);
        } catch (IOException e) {
            // A failed start fails class initialisation, so every subclass errors instead of
            // running with no server.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("eligibility.service.url", backend.url());
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static String newEmail() {
        return UUID.randomUUID() + "@clinic.example";
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible, so its
        // views are bound on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The launcher activity, started as the manifest names it. */
    static Activity launch() throws Exception {
        // Follows whatever the manifest marks as launcher instead of naming a class.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Runs the main looper until the condition holds; the app's AsyncTasks run on their own threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds, each giving 10 ms of looper time and a 5 ms real sleep, so about 5 s
        // of wall time before it fails.
        for (int i = 0; i < 1000; i++) {
            // Runs work posted to the main thread, including AsyncTask onPostExecute callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            // The real sleep gives the background threads time to finish their HTTP calls.
            Thread.sleep(5);
        }
        fail("timed out");
    }

    static Intent nextStarted(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, and the one-element array carries
        // it out of the lambda.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The alert that the app shows next (a progress dialog is no alert). */
    static AlertDialog nextDialog() throws Exception {
        // ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing the latest dialog makes the next call wait for a new alert rather than return
        // this one again.
        ShadowAlertDialog.reset();
        return dialog;
    }

    static String nextAlert() throws Exception {
        // getMessage gives a CharSequence, so it is turned into a String for comparison.
        return String.valueOf(shadowOf(nextDialog()).getMessage());
    }

    static void clickText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text contains the given text, ignoring case, and throws if
        // there is none.
        views.get(0).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void register(String email) {
        // Registers over HTTP directly, skipping RegisterActivity and its saved-key check; the
        // answer is ignored.
        new JSONHttpClient().PostObject(ServiceUrl.REGISTER, null, new RegisterBindingModel(email, PASSWORD, PASSWORD, "key"));
    }

    /** Signs in on the launcher; returns the intent that it starts the patient list with. */
    static Intent signIn(String email, String password) throws Exception {
        Activity main = launch();
        type(main, R.id.email, email);
        type(main, R.id.password, password);
        main.findViewById(R.id.sign_in_button).performClick();
        return nextStarted(main);
    }

    /** Adds a patient over the app's own client; returns its id. */
    static String addPatient(Intent signedIn, String first, String last) {
        String id = new JSONHttpClient().PostObject(ServiceUrl.ADDPATIENT, "Bearer " + signedIn.getStringExtra("AccessToken"),
                new PatientBindingModel(signedIn.getStringExtra("PROVIDER_ID"), "1950-04-01", first, last, "M100", "Female"));
        // The answer is the new id as a JSON string, so the quotes are stripped and "abc" becomes
        // abc.
        return id.replace("\"", "");
    }

    /** The patient list, once it has its rows. */
    static PatientActivity patientList(Intent intent) throws Exception {
        PatientActivity list = start(PatientActivity_.class, intent);
        // Waits until R.id.list has an adapter.
        waitFor(() -> ((ListView) list.findViewById(R.id.list)).getAdapter() != null);
        return list;
    }

    /** A new account, signed in. */
    static Intent signedIn() throws Exception {
        String email = newEmail();
        register(email);
        return signIn(email, PASSWORD);
    }
}
