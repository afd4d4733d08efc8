/*
 * Drives the eligibility inquiry screen end to end. A patient is added for a signed-in provider,
 * chosen service types and HCPCS codes are saved in preferences, and the patient is picked from
 * the list, so the inquiry runs on the intent the list built. The tests check how the answer fills
 * the three spinners and the benefit text, that an unknown patient id opens the error page with
 * 'Patient Not Found', and that the download menu item writes a PDF and asks to view it.
 */
package com.almetix.eligibilityinquiryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InquiryTest extends AppTest {

    /** The inquiry screen for a new patient, opened from the list, once its answer is shown. */
    private static EligibilityInquiryActivity inquiry() throws Exception {
        Intent signedIn = signedIn();
        addPatient(signedIn, "Ada", "Lovelace");
        // The saved codes sit between '|' marks; the answer test expects exactly service types 30
        // and 35 and HCPCS code G0402 in the spinners because of these two values.
        context().getSharedPreferences("PATIENT_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("SelectedServiceTypes", "|30|35|").putString("SelectedHCPCSCodes", "|G0402|").commit();
        // Granted before the screen starts, so every test using this helper runs with write access
        // to external storage, which the PDF download needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PatientActivity list = patientList(signedIn);
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // The inquiry starts from the intent the list fired, so it carries what the list put
        // there: token, patient name and patient id.
        EligibilityInquiryActivity inquiry = start(EligibilityInquiryActivity_.class, nextStarted(list));
        Spinner limitation = inquiry.findViewById(R.id.spinnerLimitation);
        // The helper returns only once the limitation spinner has an adapter, which the callers
        // treat as the answer having been handled.
        waitFor(() -> limitation.getAdapter() != null);
        return inquiry;
    }

    /**
     * Joins every item with a trailing ';', so a spinner holding null, 30 and 35 gives
     * 'null;30;35;'.
     */
    private static String items(Spinner spinner) {
        String items = "";
        for (int i = 0; i < spinner.getCount(); i++) {
            items += spinner.getItemAtPosition(i) + ";";
        }
        return items;
    }

    @Test
    public void answerFillsTheSpinnersAndTheBenefitText() throws Exception {
        EligibilityInquiryActivity inquiry = inquiry();
        Spinner services = inquiry.findViewById(R.id.spinnerServiceType);
        Spinner insurance = inquiry.findViewById(R.id.spinnerInsuranceType);
        TextView body = inquiry.findViewById(R.id.textViewBody);
        // Waits until the service spinner holds more than its first entry before reading its
        // items.
        waitFor(() -> services.getCount() > 1);
        assertEquals("1;", items(inquiry.findViewById(R.id.spinnerLimitation)));
        // Position 0 holds a null entry, then come the service types from preferences, then each
        // HCPCS code prefixed with 'HCPCS '.
        assertEquals("null;30;35;HCPCS G0402;", items(services));
        assertEquals("null;MA;MB;", items(insurance));
        assertEquals(View.VISIBLE, insurance.getVisibility());

        // Index 3 is 'HCPCS G0402'; choosing it must switch the body to that code's benefit, whose
        // insurance type is MB.
        services.setSelection(3);
        waitFor(() -> body.getText().toString().contains("Identifier: HC::G0402: G0402"));
        assertTrue(body.getText().toString().contains("Insurance Type Code: MB"));
        // Index 1 of the insurance spinner is MA; after choosing it the body is expected to show
        // MA together with service type 35.
        insurance.setSelection(1);
        waitFor(() -> body.getText().toString().contains("Insurance Type Code: MA"));
        assertTrue(body.getText().toString().contains("Service Type Code: 35"));
    }

    @Test
    public void unknownPatientOpensTheErrorPage() throws Exception {
        Intent signedIn = signedIn();
        // Started directly, not from the list, with a patient id that no provider has.
        EligibilityInquiryActivity inquiry = start(EligibilityInquiryActivity_.class, new Intent()
                .putExtra("AccessToken", signedIn.getStringExtra("AccessToken")).putExtra("PATIENT_ID", "unknown"));
        Intent error = nextStarted(inquiry);
        assertEquals(ErrorPageActivity_.class.getName(), error.getComponent().getClassName());
        assertEquals("Patient Not Found", error.getStringExtra("ERROR_MESSAGE"));
    }

    @Test
    public void downloadSavesThePdfAndOpensIt() throws Exception {
        EligibilityInquiryActivity inquiry = inquiry();
        // Another patient's inquiry, opened before the download, leaves this one's patient alone.
        nextStarted(start(EligibilityInquiryActivity_.class, new Intent(inquiry.getIntent()).putExtra("PATIENT_ID", "unknown")));
        // The download is reached through the options menu; the next started activity must be a
        // view intent for the saved file.
        shadowOf(inquiry).clickMenuItem(R.id.download);
        Intent view = nextStarted(inquiry);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file path comes from the intent's data URI; ISO-8859-1 maps each byte to one char,
        // so the PDF header and its plain text can be searched as a string.
        String pdf = new String(Files.readAllBytes(new File(Uri.parse(view.getDataString()).getPath()).toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("HCPCS G0402") && pdf.contains("Ada Lovelace"));
    }
}
