/*
 * Runs an eligibility inquiry for one patient and shows the benefit data it returns, filtered
 * through cascading spinners. onCreate reads the patient extras and styles the action bar.
 * afterViews then shows a blocking progress dialog, asks for storage permission and starts
 * GetInquiryTask. That task posts a request built from shared preferences with a Bearer token. On
 * failure it opens the error page and leaves this screen. On success it parses the nested
 * "strJson" payload and fills the limitation spinner, and each pick there rebuilds the
 * service-type and insurance-type spinners that filter the HTML body. The download menu item runs
 * DownloadTask, which posts the same request to a PDF endpoint, downloads the file and hands it to
 * a PDF viewer.
 */
package com.almetix.eligibilityinquiryclient;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almetix.eligibilityinquiryclient.rest.activities.AlertMessageBox;
import com.almetix.eligibilityinquiryclient.rest.utils.JSONHttpClient;
import com.almetix.eligibilityinquiryclient.rest.utils.StringUtil;
import com.almetix.eligibilityinquiryclient.widget.UnselectedSpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.eligibility_inquiry)
public class EligibilityInquiryActivity extends AppCompatActivity {

    /**
     * Request code given to requestPermissions; it identifies this request when the permission
     * result comes back.
     */
    private final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together, although verifyStoragePermissions checks only the
     * write permission before asking.
     */
    private String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Injected from the intent extra "AccessToken". Both tasks send it as a Bearer header,
     * DownloadPdf receives it without the prefix, and the inquiry result stores it on success.
     */
    @Extra("AccessToken")
    String accessToken;

    /**
     * Set from the intent in onCreate. Each instance keeps its own, so a task still running reads
     * the patient of the screen that started it.
     */
    private String mPatientName;
    /**
     * Sent in both requests. DownloadTask also uses it as the PDF file name, so an id of "P1"
     * gives PDF_BASEDIR + "P1.pdf".
     */
    private String mPatientId;
    /**
     * Shared by GetInquiryTask and onDestroy. It is created in afterViews and becomes null only in
     * onDestroy, which is why onPostExecute checks it for null before dismissing.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The generated subclass injects the extras before calling this method and sets the
        // content view after it returns. That is when afterViews runs, so views must not be looked
        // up here.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent(); // gets the previously created intent
        mPatientName = intent.getStringExtra("PATIENT_NAME");
        mPatientId = intent.getStringExtra("PATIENT_ID");

        // Set up action bar
        ActionBar actionBar = getSupportActionBar();
        // Requires a theme that supplies an action bar, since getSupportActionBar returns null
        // otherwise.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // Replace the default action bar icon with our own
        actionBar.setIcon(R.drawable.logo_s);
        // The leading non-breaking spaces push the name away from the icon. A missing PATIENT_NAME
        // extra is formatted as the text "null".
        String title = String.format("<font face='sans-serif' size=15' color='#000000'>&nbsp;&nbsp;&nbsp;%1$s </font>", mPatientName);
        actionBar.setTitle(Html.fromHtml(title));
        int[] colors = {Color.parseColor("#fefeff"), Color.parseColor("#84caff")};
        // Creating a new gradient from left to right for our colors array
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        // The gradient runs from near-white on the left to light blue on the right.
        actionBar.setBackgroundDrawable(d);
    }

    @AfterViews
    void afterViews() {
        // The dialog blocks the screen from here until GetInquiryTask's onPostExecute or onDestroy
        // closes it.
        progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
        progress.setCancelable(false);
        // Not cancelable, so it stays until GetInquiryTask finishes or the screen is destroyed.
        progress.show();

        // check permission
        verifyStoragePermissions(this);

        // Started right after the permission request, which returns at once, so the inquiry does
        // not wait for the user's answer. The inquiry itself does not depend on that answer; only
        // the PDF download writes to storage.
        GetInquiryTask task = new GetInquiryTask();
        task.execute();
    }

    @Override
    protected void onDestroy() {
        // Closed here, as a task that ends after the screen is gone (a rotation) could no longer
        // dismiss it; the task then finds it null.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu containing action items
        getMenuInflater().inflate(R.menu.inquiry, menu);
        // The menu holds the done and download items handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than done and download are left to the superclass.
        switch (item.getItemId()) {
            case R.id.done: {
                Toast.makeText(this, "Back to Patient List", Toast.LENGTH_SHORT).show();
                // The target is the AndroidAnnotations-generated subclass of the patient list
                // screen.
                Intent intentPatient = new Intent(this, PatientActivity_.class);
                // bring an existing patient list instance to the front
                intentPatient.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentPatient);
                // Finishing this screen keeps it from piling up under the reordered patient list,
                // so going back from there does not return here.
                finish();
                break;
            }
            case R.id.download: {
                // A fresh task is built on each tap, because an AsyncTask instance can be executed
                // only once. No progress dialog is shown for the download.
                DownloadTask task = new DownloadTask();
                task.execute();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks if the app has permission to write to device storage
     * <p/>
     * If the app does not have permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Below Android 6 the check reports install-time permissions as granted, so the prompt
        // appears only on runtime-permission devices that lack write access.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Inner task that reads mPatientId and accessToken from the activity. responseString passes
     * the raw response body from doInBackground to onPostExecute, because the result object
     * carries only the status.
     */
    class GetInquiryTask extends AsyncTask<String, String, WebServiceApiResult> {
        String responseString;

        @Override
        protected WebServiceApiResult doInBackground(String... strings) {
            // Preferences are stored as pipe-wrapped lists, with defaults used when a key was
            // never saved.
            SharedPreferences pref = getSharedPreferences("PATIENT_PREFERENCE", MODE_PRIVATE);
            String tmpSelTypes = pref.getString("SelectedServiceTypes", "|30|");
            // strip the leading and trailing separators
            if (!StringUtil.isNullOrWhitespace(tmpSelTypes) && tmpSelTypes.length() > 1) {
                // Dropping the first and last character before splitting avoids a leading empty
                // entry. "|G0402|G0438|G0439|" becomes "G0402|G0438|G0439", which splits into
                // three codes. A stored "||" becomes "", which splits into one empty string.
                tmpSelTypes = tmpSelTypes.substring(1, tmpSelTypes.length() - 1);
            }
            // The copy into an ArrayList gives the model a resizable list instead of the
            // fixed-size view Arrays.asList returns.
            List<String> serviceList = new ArrayList<>(Arrays.asList(tmpSelTypes.split("\\|")));

            // pass selected HCPCS codes to server
            tmpSelTypes = pref.getString("SelectedHCPCSCodes", "|G0402|G0438|G0439|");
            // strip the leading and trailing separators
            if (!StringUtil.isNullOrWhitespace(tmpSelTypes) && tmpSelTypes.length() > 1) {
                tmpSelTypes = tmpSelTypes.substring(1, tmpSelTypes.length() - 1);
            }
            List<String> hcpcsList = new ArrayList<>(Arrays.asList(tmpSelTypes.split("\\|")));

            // This is null when no provider id was ever saved; it is passed to the model as it is.
            String providerId = pref.getString("ProviderId", null);

            JSONHttpClient client = new JSONHttpClient();
            InquiryBindingModel _model = new InquiryBindingModel("1.00",
                    providerId, mPatientId, serviceList, hcpcsList);
            // A null token becomes "Bearer null" here.
            String accessTokenVal = String.format("Bearer %s", accessToken);
            responseString = client.PostObject(ServiceUrl.TESTINQUIRY, accessTokenVal, _model);

            WebServiceApiResult webApiResult;
            // The response is checked in two stages: HTTP-level errors first, then errors reported
            // inside the inquiry body. The result is successful only when both checks return null.
            // In each returned pair, the name is the error type and the value holds the details.
            BasicNameValuePair returnValue = ErrorHandling.CheckHttpErrors(responseString);
            if (returnValue == null) {
                returnValue = ErrorHandling.CheckInquiryError(responseString);
                if (returnValue != null)
                    webApiResult = new WebServiceApiResult(false, null, returnValue);
                else
                    webApiResult = new WebServiceApiResult(true, accessToken, "Successfully inquiry eligibility");
            } else
                webApiResult = new WebServiceApiResult(false, null, returnValue);

            return webApiResult;
        }

        /**
         * Hides every filter control and the title, then writes a red HTML error block into the
         * body view. The pair name is the heading text and the pair value is the details.
         */
        private void RenderingErrorMessage(BasicNameValuePair errorMessage) {
            Spinner spinnerLimitation = (Spinner) findViewById(R.id.spinnerLimitation);
            spinnerLimitation.setVisibility(View.GONE);
            Spinner spinnerST = (Spinner) findViewById(R.id.spinnerServiceType);
            spinnerST.setVisibility(View.GONE);
            Spinner spinnerIT = (Spinner) findViewById(R.id.spinnerInsuranceType);
            spinnerIT.setVisibility(View.GONE);
            View lineView = findViewById(R.id.seperator);
            lineView.setVisibility(View.GONE);
            TextView textTitle = (TextView) findViewById(R.id.textViewTitle);
            textTitle.setVisibility(View.GONE);

            TextView textView = (TextView) findViewById(R.id.textViewBody);
            String tmp = "<h2><font color=\"red\">[Error Information]</font></h2>";
            tmp += "<div><h4><font color=\"black\"><u>Error Type or Message</u></font></h4>";
            tmp += "<p>" + errorMessage.getName() + "</p></div>";
            tmp += "<div><h4><font color=\"black\"><u>Error Details</u></font></h4>";
            // "\r\n" is replaced before "\n" so a CRLF turns into a single break rather than
            // leaving a stray carriage return: "a\r\nb" becomes "a<br />b".
            tmp += "<p>" + errorMessage.getValue().replaceAll("\r\n", "<br />").replaceAll("\n", "<br />") + "</p></div>";
            textView.setText(Html.fromHtml(tmp));
        }

        /**
         * Fills the limitation spinner with the distinct EB01 texts across all EB segments. Its
         * listener then rebuilds the two secondary spinners for each pick, and those spinners
         * re-filter the HTML body through jsonUtil.
         */
        private void AddItemsSpinner(final JsonParseUtil jsonUtil, final List<JSONObject> rootList) {

            List<String> items = new ArrayList<>();

            for (int i = 0; i < rootList.size(); i++) {
                List<JSONObject> _ebList;
                try {
                    _ebList = jsonUtil.GetNodes(rootList.get(i), "Element@id=EB01");
                    for (int j = 0; j < _ebList.size(); j++) {
                        String _ebText = JsonParseUtil.GetValue(_ebList.get(j), "#text");
                        if (!items.contains(_ebText))
                            items.add(_ebText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertMessageBox.Show(EligibilityInquiryActivity.this, "Exception", e.toString(),
                            AlertMessageBox.AlertMessageBoxIcon.Error);
                }
            }

            // The contains check above already removed duplicates, so the TreeSet pass mainly
            // sorts: ["B","A"] becomes ["A","B"].
            Set<String> uniqueArray = new TreeSet<>();
            uniqueArray.addAll(items);
            items.clear();
            items.addAll(uniqueArray);

            Spinner spinnerLimitation = (Spinner) findViewById(R.id.spinnerLimitation);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(EligibilityInquiryActivity.this, android.R.layout.simple_spinner_item, items);
            spinnerLimitation.setAdapter(adapter);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerLimitation.setPrompt("Select an Eligibility");

            // Once the adapter is non-empty, the spinner selects position 0 on layout and calls
            // onItemSelected, so the first EB01 text's details load without a tap.
            spinnerLimitation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                                           long id) {
                    TextView textView = (TextView) findViewById(R.id.textViewBody);
                    textView.setText("");   // reset text view content firstly.

                    String selLimit = arg0.getItemAtPosition(position).toString();
                    Spinner spinnerST = (Spinner) findViewById(R.id.spinnerServiceType);
                    // Created empty and wrapped before it is filled; the addAll calls further down
                    // fill it through this reference.
                    ArrayAdapter<String> adapterST = new ArrayAdapter<>(EligibilityInquiryActivity.this,
                            android.R.layout.simple_spinner_item, android.R.id.text1);
                    adapterST.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // New adapters are built on every limitation change, so items and selections
                    // from the previous limitation are dropped. Position 0 of the wrapped spinner
                    // means no specific choice in the listeners below.
                    spinnerST.setAdapter(new UnselectedSpinnerAdapter(adapterST,
                            R.layout.spinner_row_service_unselected, EligibilityInquiryActivity.this));
                    spinnerST.setVisibility(View.VISIBLE);

                    spinnerST.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                            TextView textView = (TextView) findViewById(R.id.textViewBody);
                            // With no specific service chosen, the body shows every 2110C benefit
                            // matching just the selected EB01 text.
                            if (position == 0) {
                                Spinner spinnerLimitation = (Spinner) findViewById(R.id.spinnerLimitation);
                                String selLimit = spinnerLimitation.getSelectedItem().toString();
                                String result = "";
                                // Each filter has the form element@id, then the expected text; a
                                // limitation "A" gives "Element@id=EB01@#text=A".
                                String[] filters = new String[]{"Element@id=EB01@#text=" + selLimit};
                                try {
                                    result = jsonUtil.GetEbWithHsdAndDtpHtml("EligibilityBenefit::HierarchicalLoop@name=SUBSCRIBER::Loop::Loop@level=2110C",
                                            filters);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AlertMessageBox.Show(EligibilityInquiryActivity.this, "Exception", e.toString(),
                                            AlertMessageBox.AlertMessageBoxIcon.Error);
                                }
                                // If the lookup threw, result is still "", so the body is cleared
                                // rather than left with stale content.
                                textView.setText(Html.fromHtml(result));
                            } else {
                                Spinner spinnerIT = (Spinner) findViewById(R.id.spinnerInsuranceType);
                                // Choosing a service hides the insurance spinner, and the
                                // insurance listener does the reverse, so only one secondary
                                // filter applies at a time.
                                spinnerIT.setVisibility(View.GONE);
                                String selServiceType = arg0.getItemAtPosition(position).toString();
                                Spinner spinnerLimitation = (Spinner) findViewById(R.id.spinnerLimitation);
                                String selLimit = spinnerLimitation.getSelectedItem().toString();
                                String result = "";
                                // hcpcs code or service type combobox selected?
                                String[] filters;
                                // Entries starting with HCPCS are matched against EB13 using the
                                // text after the first six characters, so "HCPCS G0438" gives
                                // "G0438". All other entries are matched against EB03.
                                if (selServiceType.startsWith("HCPCS")) {
                                    selServiceType = selServiceType.substring(6);
                                    filters = new String[]{"Element@id=EB01@#text=" + selLimit,
                                            "Element@id=EB13@#text=" + selServiceType};
                                } else
                                    filters = new String[]{"Element@id=EB01@#text=" + selLimit,
                                            "Element@id=EB03@#text=" + selServiceType};
                                try {
                                    result = jsonUtil.GetEbWithHsdAndDtpHtml("EligibilityBenefit::HierarchicalLoop@name=SUBSCRIBER::Loop::Loop@level=2110C",
                                            filters);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AlertMessageBox.Show(EligibilityInquiryActivity.this, "Exception", e.toString(),
                                            AlertMessageBox.AlertMessageBoxIcon.Error);
                                }

                                textView.setText(Html.fromHtml(result));
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                            TextView textView = (TextView) findViewById(R.id.textViewBody);
                            textView.setText("Please select a service type...");
                        }
                    });  // end of setOnItemSelectedListener

                    Spinner spinnerIT = (Spinner) findViewById(R.id.spinnerInsuranceType);
                    ArrayAdapter<String> adapterIT = new ArrayAdapter<>(EligibilityInquiryActivity.this,
                            android.R.layout.simple_spinner_item, android.R.id.text1);
                    adapterIT.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerIT.setAdapter(new UnselectedSpinnerAdapter(adapterIT,
                            R.layout.spinner_row_insurance_unselected, EligibilityInquiryActivity.this));
                    spinnerIT.setVisibility(View.VISIBLE);

                    spinnerIT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                            TextView textView = (TextView) findViewById(R.id.textViewBody);
                            // Position 0 in the insurance spinner leaves the body untouched.
                            if (position != 0) {
                                Spinner spinnerST = (Spinner) findViewById(R.id.spinnerServiceType);
                                spinnerST.setVisibility(View.GONE);
                                String selInsurance = arg0.getItemAtPosition(position).toString();
                                String result = "";
                                Spinner spinnerLimitation = (Spinner) findViewById(R.id.spinnerLimitation);
                                String selLimit = spinnerLimitation.getSelectedItem().toString();
                                String[] filters = new String[]{"Element@id=EB01@#text=" + selLimit,
                                        "Element@id=EB04@#text=" + selInsurance};
                                try {
                                    result = jsonUtil.GetEbWithHsdAndDtpHtml("EligibilityBenefit::HierarchicalLoop@name=SUBSCRIBER::Loop::Loop@level=2110C",
                                            filters);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AlertMessageBox.Show(EligibilityInquiryActivity.this, "Exception", e.toString(),
                                            AlertMessageBox.AlertMessageBoxIcon.Error);
                                }

                                textView.setText(Html.fromHtml(result));
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                            TextView textView = (TextView) findViewById(R.id.textViewBody);
                            textView.setText("Please select an insurance type...");
                        }
                    });  // end of setOnItemSelectedListener

                    // Collects, across all segments, the EB03 values that GetNodeValues yields
                    // under the filter for the selected EB01 text. A failing segment only adds an
                    // alert.
                    List<String> ebStrings = new ArrayList<>();
                    for (int i = 0; i < rootList.size(); i++) {
                        List<String> _ebStrings;
                        try {
                            _ebStrings = jsonUtil.GetNodeValues(rootList.get(i), "Element@id=EB01@#text=" + selLimit, "EB03");
                            ebStrings.addAll(_ebStrings);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AlertMessageBox.Show(EligibilityInquiryActivity.this, "Exception", e.toString(),
                                    AlertMessageBox.AlertMessageBoxIcon.Error);
                        }
                    }

                    // populate "Select Your Service" spinner
                    Set<String> uniqueST = new TreeSet<>();
                    // uniqueST is reused for all three lists: it dedupes and sorts each group
                    // before the group is appended. EB03 ["30","1","30"] adds "1","30"; EB13
                    // ["G0439","G0402"] then appends "G0402","G0439".
                    if (ebStrings.size() > 0) {
                        uniqueST.addAll(ebStrings);
                        ebStrings.clear();
                        ebStrings.addAll(uniqueST);
                        adapterST.addAll(ebStrings);
                        spinnerST.setVisibility(View.VISIBLE);
                    } else {
                        // This hide can be undone below if HCPCS codes exist for the same
                        // limitation.
                        spinnerST.setVisibility(View.GONE);
                    }

                    // get more service info from HCPCS Code EB13
                    List<String> serviceCodes = new ArrayList<>();
                    for (int i = 0; i < rootList.size(); i++) {
                        List<String> _serCodeStrings;
                        try {
                            _serCodeStrings = jsonUtil.GetNodeValues(rootList.get(i), "Element@id=EB01@#text=" + selLimit, "EB13");
                            serviceCodes.addAll(_serCodeStrings);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AlertMessageBox.Show(EligibilityInquiryActivity.this, "Exception", e.toString(),
                                    AlertMessageBox.AlertMessageBoxIcon.Error);
                        }
                    }

                    // add the HCPCS codes to the service spinner
                    if (serviceCodes.size() > 0) {
                        // The set still holds the EB03 values, so it is cleared before reuse.
                        // Codes are appended after the service types, not merged into one sorted
                        // list.
                        uniqueST.clear();
                        uniqueST.addAll(serviceCodes);
                        serviceCodes.clear();
                        serviceCodes.addAll(uniqueST);
                        adapterST.addAll(serviceCodes);
                        spinnerST.setVisibility(View.VISIBLE);
                    }

                    // populate "Select Your Insurance" spinner
                    ebStrings.clear();
                    for (int i = 0; i < rootList.size(); i++) {
                        List<String> _ebStrings;
                        try {
                            _ebStrings = jsonUtil.GetNodeValues(rootList.get(i), "Element@id=EB01@#text=" + selLimit, "EB04");
                            ebStrings.addAll(_ebStrings);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AlertMessageBox.Show(EligibilityInquiryActivity.this, "Exception", e.toString(),
                                    AlertMessageBox.AlertMessageBoxIcon.Error);
                        }
                    }

                    // The insurance spinner is shown only with two or more distinct EB04 values. A
                    // single value, such as ["A"], is added to the adapter, but the spinner stays
                    // hidden because there is nothing to choose between.
                    if (ebStrings.size() > 0) {
                        uniqueST.clear();
                        uniqueST.addAll(ebStrings);
                        ebStrings.clear();
                        ebStrings.addAll(uniqueST);
                        adapterIT.addAll(ebStrings);
                        if (ebStrings.size() > 1)
                            spinnerIT.setVisibility(View.VISIBLE);
                        else
                            spinnerIT.setVisibility(View.GONE);
                    } else {
                        spinnerIT.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    TextView textView = (TextView) findViewById(R.id.textViewBody);
                    textView.setText("Please select the eligibility and benefit information...");
                }
            });
        }

        @Override
        protected void onPostExecute(WebServiceApiResult result) {
            // On failure, the error page opens with the ErrorHandling pair when there is one, or
            // with result.getError() as the details otherwise. onBackPressed then closes this
            // screen.
            if (!result.isSuccessful()) {
                BasicNameValuePair errorPair = result.getErrorPair();
                if (errorPair != null)
                    ErrorPageActivity_.intent(EligibilityInquiryActivity.this)
                            .extra("ERROR_MESSAGE", errorPair.getName())
                            .extra("ERROR_DETAILS", errorPair.getValue()).start();
                else
                    ErrorPageActivity_.intent(EligibilityInquiryActivity.this)
                            .extra("ERROR_MESSAGE", "Eligibility Inquiry Failed")
                            .extra("ERROR_DETAILS", result.getError()).start();
                // go back to patient list
                EligibilityInquiryActivity.this.onBackPressed();
            } else {
                TextView textView = (TextView) findViewById(R.id.textViewBody);
                textView.setText("Please select the eligibility and benefit information...");
                // Lets the long HTML benefit text scroll inside the TextView.
                textView.setMovementMethod(new ScrollingMovementMethod());
                String jsonString;
                JSONObject rootObject;
                try {
                    // The response is a JSON object whose "strJson" field holds another JSON
                    // document as text. A missing field or bad JSON throws, and the catch shows an
                    // alert while leaving the spinners empty.
                    rootObject = new JSONObject(responseString);
                    jsonString = rootObject.getString("strJson");
                    JsonParseUtil jsonUtil = new JsonParseUtil(jsonString);
                    // The root list holds the EB segments of the 2110C loops under the SUBSCRIBER
                    // hierarchical loop. Each entry is searched separately by AddItemsSpinner.
                    List<JSONObject> rootList = jsonUtil.GetNodes("EligibilityBenefit::HierarchicalLoop@name=SUBSCRIBER::Loop::Loop@level=2110C::Segment@id=EB");
                    AddItemsSpinner(jsonUtil, rootList);
                    // The placeholder set above is replaced only after the spinners are built. If
                    // parsing throws, the earlier text with the ellipsis remains.
                    textView.setText("Please select the eligibility and benefit information.");
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertMessageBox.Show(EligibilityInquiryActivity.this, "Exception", e.toString(),
                            AlertMessageBox.AlertMessageBoxIcon.Error);
                }
            }
            // Dismissed on both branches, unless onDestroy already closed the non-cancelable
            // dialog from afterViews.
            if (progress != null) {
                progress.dismiss();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the same request as GetInquiryTask but posts it to the PDF endpoint. On success it
     * downloads the generated file and opens it in a viewer.
     */
    class DownloadTask extends AsyncTask<String, String, WebServiceApiResult> {

        String responseString;

        @Override
        protected WebServiceApiResult doInBackground(String... strings) {
            SharedPreferences pref = getSharedPreferences("PATIENT_PREFERENCE", MODE_PRIVATE);
            String tmpSelTypes = pref.getString("SelectedServiceTypes", "|30|");
            // strip the leading and trailing separators
            if (!StringUtil.isNullOrWhitespace(tmpSelTypes) && tmpSelTypes.length() > 1) {
                // Same pipe-list stripping as in GetInquiryTask: "|30|" becomes "30", which splits
                // into one type.
                tmpSelTypes = tmpSelTypes.substring(1, tmpSelTypes.length() - 1);
            }
            List<String> serviceList = new ArrayList<>(Arrays.asList(tmpSelTypes.split("\\|")));

            // pass selected HCPCS codes to server
            tmpSelTypes = pref.getString("SelectedHCPCSCodes", "|G0402|G0438|G0439|");
            // strip the leading and trailing separators
            if (!StringUtil.isNullOrWhitespace(tmpSelTypes) && tmpSelTypes.length() > 1) {
                tmpSelTypes = tmpSelTypes.substring(1, tmpSelTypes.length() - 1);
            }
            List<String> hcpcsList = new ArrayList<>(Arrays.asList(tmpSelTypes.split("\\|")));

            String providerId = pref.getString("ProviderId", null);
            JSONHttpClient client = new JSONHttpClient();
            InquiryBindingModel _model = new InquiryBindingModel("1.00",
                    providerId, mPatientId, serviceList, hcpcsList);
            String accessTokenVal = String.format("Bearer %s", accessToken);
            // The body is checked with the same two-stage error handling as the inquiry.
            responseString = client.PostPdfFile(ServiceUrl.ELIGIBILITYPDF, accessTokenVal, _model);

            WebServiceApiResult webApiResult;
            BasicNameValuePair returnValue = ErrorHandling.CheckHttpErrors(responseString);
            if (returnValue == null) {
                returnValue = ErrorHandling.CheckInquiryError(responseString);
                if (returnValue != null)
                    webApiResult = new WebServiceApiResult(false, null, returnValue);
                else {
                    // The server is expected to have written the PDF under the patient id, e.g.
                    // PDF_BASEDIR + "P1.pdf".
                    String fileUrl = ServiceUrl.PDF_BASEDIR + mPatientId + ".pdf";
                    // This call receives the raw token, whereas PostPdfFile above got the
                    // Bearer-prefixed value.
                    String pdfLocalFilePath = JSONHttpClient.DownloadPdf(fileUrl, accessToken);
                    // The four-argument constructor takes the local PDF path as its third
                    // argument.
                    webApiResult = new WebServiceApiResult(true, accessToken, pdfLocalFilePath, "Successfully inquiry eligibility");
                }
            } else {
                webApiResult = new WebServiceApiResult(false, null, returnValue);
            }

            return webApiResult;
        }

        @Override
        protected void onPostExecute(WebServiceApiResult result) {
            // Unlike the inquiry task, a failed download opens the error page but leaves this
            // screen open, so the loaded benefit data remains.
            if (!result.isSuccessful()) {
                BasicNameValuePair errorPair = result.getErrorPair();
                if (errorPair != null)
                    ErrorPageActivity_.intent(EligibilityInquiryActivity.this)
                            .extra("ERROR_MESSAGE", errorPair.getName())
                            .extra("ERROR_DETAILS", errorPair.getValue()).start();
                else
                    ErrorPageActivity_.intent(EligibilityInquiryActivity.this)
                            .extra("ERROR_MESSAGE", "Eligibility Inquiry Failed")
                            .extra("ERROR_DETAILS", result.getError()).start();
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The URI is parsed from result.getProviderId(). The application/pdf type lets
                    // any installed PDF viewer claim the intent, and ActivityNotFoundException is
                    // thrown when none can.
                    intent.setDataAndType(Uri.parse(result.getProviderId()), "application/pdf");
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    AlertMessageBox.Show(EligibilityInquiryActivity.this, "Error", "No PDF viewer installed on your device.",
                            AlertMessageBox.AlertMessageBoxIcon.Error);
                }

            }
            super.onPostExecute(result);
        }
    }
}
