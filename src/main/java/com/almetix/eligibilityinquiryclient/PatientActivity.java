/*
 * Shows the patient list for a provider. afterViews takes the provider id from the intent and
 * stores it with the access token in shared preferences, or restores both when no id is passed. It
 * then runs GetPatientsTask, which fetches the list using a bearer token and fills the ListView.
 * Tapping a patient opens the eligibility inquiry screen with the token and the patient's name and
 * id. The menu opens the service-type, HCPCS or registration screen, or logs out through
 * LogoutTask and returns to sign-in. PREFERENCE_NAME names the preference file that HcpcsActivity
 * also uses.
 */
package com.almetix.eligibilityinquiryclient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.almetix.eligibilityinquiryclient.rest.activities.AlertMessageBox;
import com.almetix.eligibilityinquiryclient.rest.utils.JSONHttpClient;
import com.almetix.eligibilityinquiryclient.rest.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@EActivity(R.layout.patient_list)
public class PatientActivity extends AppCompatActivity {
	/**
	 * Holds a patient with null name and id until a row is tapped.
	 */
	private Patient selectedPatient = new Patient(null, null);
	/**
	 * Written by GetPatientsTask on its background thread, then read in onPostExecute and by the
	 * row click listener.
	 */
	private PatientArray patientArray;
	private ArrayList<EntityType> serviceList;
	private ArrayList<EntityType> hcpcsList;

	Toolbar toolbar;

	/**
	 * Injected from the intent, and replaced by the stored token when restoreProviderId runs.
	 */
	@Extra("AccessToken")
	String accessToken;
	// Preference file name and providerid
	protected final static String PREFERENCE_NAME = "PATIENT_PREFERENCE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setIcon(R.drawable.logo_s);
		actionBar.setTitle(Html
				.fromHtml("<font face='sans-serif' size='5' color='#000000'>"
						+ "&nbsp;&nbsp;&nbsp;" + "List of Patients"
						+ "</font>"));
		int[] colors = { Color.parseColor("#fefeff"),
				Color.parseColor("#84caff") };
		GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				colors);
		actionBar.setBackgroundDrawable(d);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.getMenuInflater().inflate(R.menu.patient, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Request codes that tell apart the three screens started for a result.
	 */
	static protected final int REQUEST_SERVICE_CODE = 37700;
	static protected final int REQUEST_HCPCS_CODE = 37701;
	static protected final int REQUEST_PATIENT_REGISTER = 37702;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_services:
			Toast.makeText(this, "Select the Service Types", Toast.LENGTH_SHORT)
					.show();
			Intent intentServices = new Intent(PatientActivity.this,
					ServiceTypeActivity_.class);
			intentServices.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intentServices, REQUEST_SERVICE_CODE);
			break;
		// LogoutTask is started before finish; it reads the accessToken field on its own thread
		// while this screen closes.
		case R.id.done:
			Toast.makeText(this, "Back to Sign In", Toast.LENGTH_SHORT).show();
			// Move to the main activity and invalid the accessToken in server
			new LogoutTask().execute();

			finish();
			Intent intentMain = new Intent(PatientActivity.this,
					MainActivity_.class);
			intentMain.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intentMain);
			break;
		case R.id.action_hcpcs:
			Toast.makeText(this, "Select the HCPCS Codes", Toast.LENGTH_SHORT)
					.show();
			Intent intentHcpcs = new Intent(PatientActivity.this,
					HcpcsActivity_.class);
			intentHcpcs.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intentHcpcs, REQUEST_HCPCS_CODE);
			break;
		case R.id.add_patient:
			Toast.makeText(this, "Add a New Patient", Toast.LENGTH_SHORT)
					.show();
			Intent intentPatient = new Intent(PatientActivity.this,
					PatientRegisterActivity_.class);
			intentPatient.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intentPatient, REQUEST_PATIENT_REGISTER);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected Patient getSelectedPatient() {
		return selectedPatient;
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	protected ArrayList<EntityType> getServiceArray() {
		return this.serviceList;
	}

	protected void setServiceArray(ArrayList<EntityType> serviceList) {
		this.serviceList = serviceList;
	}

	protected ArrayList<EntityType> getHcpcsArray() {
		return this.hcpcsList;
	}

	protected void setHcpcsArray(ArrayList<EntityType> hcpcsList) {
		this.hcpcsList = hcpcsList;
	}

	@AfterViews
	void afterViews() {
		// Get ProviderId from intent and save it.
		String providerId = getIntent().getStringExtra("PROVIDER_ID");
		// A blank or missing extra, such as "  ", falls back to the stored id and token.
		if (!StringUtil.isNullOrWhitespace(providerId)) {
			saveProviderId(providerId);
		} else {
			providerId = restoreProviderId();
		}
		// The id is null if none was ever saved; it reaches the task as params[0].
		new GetPatientsTask().execute(providerId);
	}

	public void saveProviderId(String providerId) {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("ProviderId", providerId);
		// The token is stored with the id so restoreProviderId can bring both back together.
		edit.putString("AccessToken", accessToken);
		edit.commit();
	}

	public String restoreProviderId() {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME,
				MODE_PRIVATE);
		// Overwrites the injected token, and becomes null if none was saved.
		accessToken = pref.getString("AccessToken", null);
		return pref.getString("ProviderId", null);
	}

	/**
	 * Sends a GET to the logout URL with the bearer header and no parameters. Errors are only
	 * printed, and the returned result reports success either way.
	 */
	class LogoutTask extends AsyncTask<String, String, WebServiceApiResult> {
		@Override
		protected WebServiceApiResult doInBackground(String... params) {
			List<NameValuePair> requestHeaders = new ArrayList<NameValuePair>();
			// Populate the Authorization header with the bearer token
			requestHeaders.add(new BasicNameValuePair("Authorization", String
					.format("Bearer %s", accessToken)));

			JSONHttpClient client = new JSONHttpClient();
			String restUrl = ServiceUrl.LOGOUT;
			List<NameValuePair> params4Post = new ArrayList<NameValuePair>();
			try {
				client.GetWithHeader(restUrl, requestHeaders, params4Post,
						TokenModel.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new WebServiceApiResult(true, null, "Logout successfully.");
		}

		@Override
		protected void onPostExecute(WebServiceApiResult result) {
			super.onPostExecute(result);
		}
	}

	class GetPatientsTask extends
			AsyncTask<String, String, WebServiceApiResult> {
		@Override
		protected WebServiceApiResult doInBackground(String... params) {
			List<NameValuePair> requestHeaders = new ArrayList<NameValuePair>();
			// Populate the Authorization header with the bearer token
			requestHeaders.add(new BasicNameValuePair("Authorization", String
					.format("Bearer %s", accessToken)));

			List<NameValuePair> params4Post = new ArrayList<NameValuePair>();
			params4Post.add(new BasicNameValuePair("providerId", params[0]));

			JSONHttpClient client = new JSONHttpClient();
			String restUrl = ServiceUrl.PATIENTS;
			try {
				// Requests the response as a PatientArray; if this throws, patientArray keeps its
				// earlier value.
				patientArray = client
						.GetWithHeader(restUrl, requestHeaders, params4Post,
								PatientArray.class);
			} catch (Exception e) {

				e.printStackTrace();
			}

			// Success is judged only by patientArray being non-null. On success the token travels
			// in the result for the click listener.
			if (patientArray != null) {
				return new WebServiceApiResult(true, accessToken, (String) null);
			} else {
				return new WebServiceApiResult(false, null, "Listing patients failed");
			}
		}

		@Override
		protected void onPostExecute(final WebServiceApiResult result) {
			// On failure an error alert is shown and no adapter is installed, so the list stays
			// empty.
			if (!result.isSuccessful()) {
				AlertMessageBox.Show(PatientActivity.this, "Error", result.getError(), AlertMessageBox.AlertMessageBoxIcon.Error);
				return;
			}
			ListView list = (ListView) findViewById(R.id.list);
			list.setClickable(true);

			// Create The Adapter with passing ArrayList as 2nd parameter
			PatientAdapter adapter = new PatientAdapter(getBaseContext(),
					patientArray.patients);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long index) {
					// The position indexes the same list the adapter was built from.
					selectedPatient = patientArray.patients.get(position);
					showToast(selectedPatient.name);

					// Start Eligibility Inquiry Activity
					EligibilityInquiryActivity_
							.intent(PatientActivity.this)
							.accessToken(result.getAccessToken())
							.extra("PATIENT_NAME", selectedPatient.name)
							.extra("PATIENT_ID", selectedPatient.id).start();
				}
			});
			list.setFocusableInTouchMode(false);
			list.setFocusable(false);
			// Assign adapter to ListView
			list.setAdapter(adapter);

			super.onPostExecute(result);
		}
	}

}
