/*
 * Checks the patient list screen. It shows the signed-in provider's patients by full name, picking
 * a row starts the inquiry with token, name and id, a restart without extras lists them again, and
 * a refused token raises an alert. The menu test checks that each item starts its screen exactly
 * once and that Done returns to sign-in and ends the session on the server.
 */
package com.almetix.eligibilityinquiryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.almetix.eligibilityinquiryclient.rest.utils.JSONHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PatientListTest extends AppTest {

    @Test
    public void listShowsTheProvidersPatientsAndOpensTheInquiry() throws Exception {
        Intent signedIn = signedIn();
        String id = addPatient(signedIn, "Ada", "Lovelace");
        PatientActivity list = patientList(signedIn);
        ListView rows = list.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        // Each row view is a TextView holding the patient's first and last name joined by a space.
        assertEquals("Ada Lovelace", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());

        rows.performItemClick(null, 0, 0);
        Intent inquiry = nextStarted(list);
        assertEquals(EligibilityInquiryActivity_.class.getName(), inquiry.getComponent().getClassName());
        // The token is passed on unchanged, so the inquiry calls the service as the same user.
        assertEquals(signedIn.getStringExtra("AccessToken"), inquiry.getStringExtra("AccessToken"));
        assertEquals("Ada Lovelace", inquiry.getStringExtra("PATIENT_NAME"));
        assertEquals(id, inquiry.getStringExtra("PATIENT_ID"));

        // Started again without extras, it restores the provider and the token it saved.
        ListView again = patientList(null).findViewById(R.id.list);
        assertEquals(1, again.getAdapter().getCount());

        // A token the server does not accept makes the listing fail, which must show as an alert.
        start(PatientActivity_.class, new Intent(signedIn).putExtra("AccessToken", "expired"));
        assertEquals("Listing patients failed", nextAlert());
    }

    @Test
    public void menuOpensEachScreenOnceAndDoneSignsOut() throws Exception {
        Intent signedIn = signedIn();
        ShadowActivity list = shadowOf(patientList(signedIn));
        // Menu ids and the screens they should open, paired by index.
        int[] items = {R.id.action_services, R.id.action_hcpcs, R.id.add_patient};
        Class<?>[] screens = {ServiceTypeActivity_.class, HcpcsActivity_.class, PatientRegisterActivity_.class};
        for (int i = 0; i < items.length; i++) {
            list.clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), list.getNextStartedActivity().getComponent().getClassName());
            // A second started activity would mean one click opened the screen twice.
            assertNull(list.getNextStartedActivity());
        }

        list.clickMenuItem(R.id.done);
        assertEquals(MainActivity_.class.getName(), list.getNextStartedActivity().getComponent().getClassName());
        List<NameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("Authorization", "Bearer " + signedIn.getStringExtra("AccessToken")));
        // Polls until a provider-id request with the old token throws IOException, showing the
        // server no longer accepts it; while the call still succeeds, it keeps waiting.
        waitFor(() -> {
            try {
                new JSONHttpClient().GetWithHeader(ServiceUrl.PROVIDERID, headers, new ArrayList<NameValuePair>(), String.class);
                return false;
            } catch (IOException signedOut) {
                return true;
            }
        });
    }
}
