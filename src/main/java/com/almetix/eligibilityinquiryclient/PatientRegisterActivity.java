/*
 * Collects a new patient's name, member id, birth date and gender, and posts them to the
 * add-patient service with a bearer access token. afterViews resets the form and finds the
 * provider id, first from the launching intent and otherwise from the PATIENT_PREFERENCE store,
 * which also reloads the access token. The date picker writes into the shared _calendar, and
 * updateLabel derives both the shown MM/dd/yyyy text and the yyyy-MM-dd value that is sent.
 * Register checks the fields, shows a blocking progress dialog and hands a PatientBindingModel to
 * RegisterAsyncTask, whose onPostExecute dismisses the dialog and reports the outcome.
 */
package com.almetix.eligibilityinquiryclient;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.icu.util.Calendar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.almetix.eligibilityinquiryclient.rest.activities.AlertMessageBox;
import com.almetix.eligibilityinquiryclient.rest.activities.AlertMessageBoxOkClickCallback;
import com.almetix.eligibilityinquiryclient.rest.utils.JSONHttpClient;
import com.almetix.eligibilityinquiryclient.rest.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@EActivity(R.layout.register_patient)
public class PatientRegisterActivity extends AppCompatActivity {
    /**
     * Preference file read by restoreProviderId for the fallback provider id and access token.
     */
    protected static final String PREFERENCE_NAME = "PATIENT_PREFERENCE";
    @ViewById
    EditText reg_lastname;
    @ViewById
    EditText reg_firstname;
    @ViewById
    EditText reg_memberid;
    @ViewById
    EditText birth_date;
    /**
     * Injected from the launching intent's "AccessToken" extra; restoreProviderId may overwrite it
     * with the stored value.
     */
    @Extra("AccessToken")
    String accessToken;
    private ProgressDialog progress;
    /**
     * Provider id attached to each registration; Register refuses to submit while it is null or
     * blank.
     */
    private String _providerId;
    /**
     * Birth date in yyyy-MM-dd form for the request body; only updateLabel sets it, so it stays
     * null until the user picks a date.
     */
    private String birth_date_ymd;
    /**
     * Shared by the picker listener, the dialog's starting values and updateLabel; starts at the
     * current date and time.
     */
    private Calendar _calendar = Calendar.getInstance();
    private static final int REQUEST_READ_CONTACTS = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.logo_s);
        // Rendered through Html.fromHtml so the font tag and non-breaking spaces style the title
        // and pad it away from the logo icon.
        String title = String.format("<font face='sans-serif' size=15' color='#000000'>&nbsp;&nbsp;&nbsp;New Patient</font>");
        actionBar.setTitle(Html.fromHtml(title));

        int[] colors = {Color.parseColor("#fefeff"), Color.parseColor("#84caff")};

        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

        actionBar.setBackgroundDrawable(d);
    }

    @AfterViews
    void afterViews(){

        // Clears the text fields and shows today's date; that default does not set birth_date_ymd,
        // so Register still reports missing fields until a date is picked.
        reg_lastname.setText("");
        reg_firstname.setText("");
        reg_memberid.setText("");
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        birth_date.setText(sdf.format(_calendar.getTime()));

        // The intent extra wins; only a null or whitespace extra falls back to the stored value,
        // and that call also replaces accessToken with the stored token, or null if none is
        // stored.
        _providerId = getIntent().getStringExtra("PROVIDER_ID");
        if (StringUtil.isNullOrWhitespace(_providerId)) {
            _providerId = restoreProviderId();
        }

        // Copies the picked day into _calendar; monthOfYear is zero-based like Calendar.MONTH, so
        // picking 14 March 1980 stores MONTH 2 and the label reads 03/14/1980.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                _calendar.set(Calendar.YEAR, year);
                _calendar.set(Calendar.MONTH, monthOfYear);
                _calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        birth_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the picker on the date now held in _calendar, so reopening it starts from
                // the last choice.
                new DatePickerDialog(PatientRegisterActivity.this, date, _calendar
                        .get(Calendar.YEAR), _calendar.get(Calendar.MONTH),
                        _calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // Not focusable, so a tap opens the picker instead of the keyboard and the text changes
        // only through updateLabel.
        birth_date.setFocusable(false);
    }

    /**
     * Reads ProviderId and AccessToken from the PATIENT_PREFERENCE store, assigns the token to
     * accessToken as a side effect and returns the provider id; either is null when not stored.
     */
    public String restoreProviderId() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);

        accessToken = preferences.getString("AccessToken", null);
        return preferences.getString("ProviderId", null);
    }

    /**
     * Formats the same _calendar instant twice, once for display and once for the request, e.g.
     * 03/14/1980 and 1980-03-14.
     */
    private void updateLabel() {

        String myFormat = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        birth_date.setText(sdf.format(this._calendar.getTime()));
        birth_date_ymd = ymd.format(this._calendar.getTime());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.patient_register, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done item closes this screen and brings the patient list forward; REORDER_TO_FRONT
        // moves an existing instance of it to the top of the task. Other items go straight to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.done:
                Toast.makeText(this, "Back to Patient List", Toast.LENGTH_SHORT).show();
                finish();
                Intent intentPatient = new Intent(this, PatientActivity_.class);
                intentPatient.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentPatient);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Click(R.id.register_button)
    void Register() {
        String fname = reg_firstname.getText().toString();
        String lname = reg_lastname.getText().toString();
        String memberid = reg_memberid.getText().toString();

        // Any of the five values being null or whitespace blocks submission, including the
        // provider id and birth_date_ymd, which the user does not type directly.
        if (StringUtil.isNullOrWhitespace(_providerId) || StringUtil.isNullOrWhitespace(birth_date_ymd) || StringUtil.isNullOrWhitespace(fname)
                || StringUtil.isNullOrWhitespace(lname) || StringUtil.isNullOrWhitespace(memberid)) {
            AlertMessageBox.Show(this, "Error", "All fields are required", AlertMessageBox.AlertMessageBoxIcon.Error);
            return;
        }

        // The gender sent is the checked radio button's visible label text, not an id or code.
        RadioGroup radioGenderGroup = (RadioGroup) findViewById(R.id.radioGender);
        int selectedId = radioGenderGroup.getCheckedRadioButtonId();
        RadioButton radioSexButton = (RadioButton) findViewById(selectedId);
        String gender;
        gender = radioSexButton.getText().toString();
        // A non-cancellable dialog keeps the user on this screen until onPostExecute dismisses it.
        this.progress = new ProgressDialog(this);
        this.progress.setTitle("Loading");
        this.progress.setMessage("Wait while loading...");
        this.progress.setCancelable(false);
        this.progress.show();

        PatientBindingModel model= new PatientBindingModel(_providerId, birth_date_ymd, fname, lname, memberid, gender);

        // The model is the task's only parameter; the request runs off the UI thread.
        new RegisterAsyncTask().execute(model);
    }

    /**
     * Posts the model on a background thread and turns the raw response text into a
     * WebServiceApiResult for the UI thread.
     */
    class RegisterAsyncTask extends AsyncTask<PatientBindingModel, String, WebServiceApiResult> {
        @Override
        protected WebServiceApiResult doInBackground(PatientBindingModel... models) {
            WebServiceApiResult result;
            PatientBindingModel model = models[0];

            List<NameValuePair> headers = new ArrayList<NameValuePair>();
            headers.add(new BasicNameValuePair("Authorization", String.format("Bearer %s", accessToken)));

            List<NameValuePair> args = new ArrayList<NameValuePair>();
            JSONHttpClient httpClient = new JSONHttpClient();
            String response = "";
            try {
                // An exception here is only printed, leaving response empty, so the pattern check
                // below falls into the failure branch.
                response = httpClient.PostObject(ServiceUrl.ADDPATIENT, String.format("Bearer %s", accessToken), model);
            } catch (Exception e) {
                e.printStackTrace();
            }

            response = response.trim();
            // The server answers with the new patient's id as a quoted GUID
            String regex= "^\"" + "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}" + "\"$";

            // On success the current access token travels in the result so the patient list can be
            // opened with it; otherwise the raw response text becomes the error message.
            if (response.matches(regex)) {
                result = new WebServiceApiResult(true, accessToken, "Successfully add a new patient");
            } else {
                result = new WebServiceApiResult(false, null, response);
            }
            return result;
        }

        @Override
        protected void onPostExecute(final WebServiceApiResult result) {
            // Runs on the UI thread; on success the patient list is started only after the user
            // taps OK in the alert.
            if (!result.isSuccessful()) {
                AlertMessageBox.Show(PatientRegisterActivity.this, "Error", result.getError(), AlertMessageBox.AlertMessageBoxIcon.Error);
            } else {
                AlertMessageBox.Show(PatientRegisterActivity.this, "Successful", "Add Patient successfully. You're going to be forwarded to Patient List.", AlertMessageBox.AlertMessageBoxIcon.Info, new AlertMessageBoxOkClickCallback() {
                    @Override
                    public void run() {
                        PatientActivity_.intent(PatientRegisterActivity.this)
                                .accessToken(result.getAccessToken()).start();
                    }
                });
            }
            // Dismissed in both outcomes; the null check covers a task that finishes without a
            // dialog having been created.
            if (progress != null) {
                progress.dismiss();
            }
            super.onPostExecute(result);
        }
    }
}
