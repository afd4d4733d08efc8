/*
 * Drives adding a patient from end to end. A fresh account opens the patient list, and its
 * add_patient menu item leads to the patient form. A submit with fields missing must be refused. A
 * complete submit must return to the list with the same access token and show the new patient as a
 * row.
 */
package com.almetix.eligibilityinquiryclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AddPatientTest extends AppTest {

    @Test
    public void anAddedPatientShowsInTheList() throws Exception {
        Intent signedIn = signedIn();
        PatientActivity list = patientList(signedIn);
        shadowOf(list).clickMenuItem(R.id.add_patient);
        PatientRegisterActivity form = start(PatientRegisterActivity_.class, nextStarted(list));
        type(form, R.id.reg_lastname, "Lovelace");
        type(form, R.id.reg_firstname, "Ada");
        form.findViewById(R.id.register_button).performClick();
        // Only the names are filled, so member id, birth date and gender are still empty.
        assertEquals("All fields are required", nextAlert());

        type(form, R.id.reg_memberid, "M200");
        form.findViewById(R.id.birth_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is March and the field is expected to read
        // 03/05/1980 as month/day/year.
        picker.updateDate(1980, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The field is filled from the dialog's listener, so the test polls it rather than reading
        // it at once.
        waitFor(() -> "03/05/1980".equals(((EditText) form.findViewById(R.id.birth_date)).getText().toString()));
        form.findViewById(R.id.radioFemale).performClick();
        form.findViewById(R.id.register_button).performClick();
        nextDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent back = nextStarted(form);
        assertEquals(signedIn.getStringExtra("AccessToken"), back.getStringExtra("AccessToken"));
        ListView rows = patientList(back).findViewById(R.id.list);
        // The account is new, so the added patient is expected at row 0.
        assertEquals("Ada Lovelace", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
    }
}
