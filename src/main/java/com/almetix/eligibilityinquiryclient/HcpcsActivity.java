/*
 * Shows the supported HCPCS codes as a checkable list and keeps the user's choice in the shared
 * preference file. afterViews starts GetHcpcsTask. Its background step calls loadHcpcsCodes, which
 * parses an XML resource and marks each code found in the stored selection. onPostExecute then
 * installs a CheckListAdapter on the list. The adapter's hcpcsList is the one shared model: row
 * checkboxes and the select-all box write to it, and saveHcpcsCodes reads it when a menu item
 * moves the user to another screen.
 */
package com.almetix.eligibilityinquiryclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.almetix.eligibilityinquiryclient.rest.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * The layout is bound by AndroidAnnotations, and other screens launch the generated HcpcsActivity_
 * subclass rather than this class.
 */
@EActivity(R.layout.hcpcs)
public class HcpcsActivity extends AppCompatActivity {
	/**
	 * Filled by the generated subclass from the intent extra named AccessToken.
	 */
	@Extra("AccessToken")
	String accessToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setIcon(R.drawable.logo_s);
		// The title is built as HTML so the font settings and the leading non-breaking spaces,
		// which pad it away from the icon, take effect.
		actionBar.setTitle(Html
				.fromHtml("<font face='sans-serif' size='5' color='#000000'>"
						+ "&nbsp;&nbsp;&nbsp;" + "Supported HCPCS Codes"
						+ " </font>"));
		// These two colors make a left-to-right gradient that replaces the action bar's plain
		// background.
		int[] colors = { Color.parseColor("#fefeff"),
				Color.parseColor("#84caff") };
		GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				colors);
		actionBar.setBackgroundDrawable(d);
	}

	/**
	 * Runs after the layout is inflated, so findViewById can find the checkbox and the list.
	 */
	@AfterViews
	void afterViews() {
		// The checkbox for "Select All"
		CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
		// The checkbox works as a toggle: its label text, not its checked state, decides whether
		// the next change selects or deselects.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				boolean select;
				ListView list = (ListView) findViewById(R.id.listServices);
				String text = buttonView.getText().toString();
				if ("Select all".equals(text)) {
					buttonView.setText("Deselect all");
					select = true;
				} else {
					buttonView.setText("Select all");
					select = false;
				}

				// Changes the adapter's backing list in place; notifyDataSetChanged makes visible
				// rows rebind through getView and read the new flags.
				CheckListAdapter adapter = (CheckListAdapter) list.getAdapter();
				for (int i = 0, l = adapter.hcpcsList.size(); i < l; i++)
					adapter.hcpcsList.get(i).selected = select;
				adapter.notifyDataSetChanged();

				// Force checkBox unchecked
				buttonView.setChecked(false);
			}
		});
		// Started only once the views exist, because onPostExecute looks up listServices.
		new GetHcpcsTask().execute();
	}

	// Save the selected HCPCS
	private void saveHcpcsCodes() {
		// The selection is stored with a bar before and after every code, e.g. "|G0402|G0439|".
		// With nothing selected, the stored value is "|". loadHcpcsCodes strips the outer bars
		// before splitting.
		ListView list = (ListView) findViewById(R.id.listServices);
		if (list != null) {
			// Collect the selected
			String savedHCPCSCodes = "|";
			// Codes are appended in list order, which is the order of the XML resource.
			CheckListAdapter adapter = (CheckListAdapter) list.getAdapter();
			for (int j = 0, p = adapter.hcpcsList.size(); j < p; j++) {
				EntityType item = adapter.hcpcsList.get(j);
				if (item.selected) {
					savedHCPCSCodes += item.code + "|";
				}
			}

			// Save
			SharedPreferences pref = this.getSharedPreferences(
					PatientActivity.PREFERENCE_NAME, MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("SelectedHCPCSCodes", savedHCPCSCodes);
			// commit writes synchronously, so the value is stored before onOptionsItemSelected
			// starts the next screen.
			edit.commit();
		}
	}

	private void restoreHcpcsCodes() {
		// Restore selected HCPCS Codes
		SharedPreferences pref = this.getSharedPreferences(
				PatientActivity.PREFERENCE_NAME, MODE_PRIVATE);
		pref.getString("SelectedHCPCSCodes", "|G0402|G0438|G0439|");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.getMenuInflater().inflate(R.menu.hcpcs, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Saves the selection, then brings up the service-type screen and finishes this one.
		case R.id.action_services:
			Toast.makeText(this, "Select the Service Types", Toast.LENGTH_SHORT)
					.show();
			saveHcpcsCodes();
			Intent intentService = new Intent(HcpcsActivity.this,
					ServiceTypeActivity_.class);
			// REORDER_TO_FRONT brings an existing instance of the target activity forward instead
			// of stacking a new one.
			intentService.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intentService);
			finish();
			break;
		// Same save-and-leave sequence, returning to the patient list.
		case R.id.done:
			Toast.makeText(this, "Back to Patient List", Toast.LENGTH_SHORT)
					.show();
			saveHcpcsCodes();
			Intent intentPatient = new Intent(HcpcsActivity.this,
					PatientActivity_.class);
			intentPatient.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intentPatient);
			finish();
			break;
		}
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds one EntityType per <hcpcs> element, marking it selected when its code is in the
	 * stored list; if nothing is stored, three codes are preselected. Parser errors propagate to
	 * GetHcpcsTask.
	 */
	private ArrayList<EntityType> loadHcpcsCodes(Resources res)
			throws Exception {
		// Restore selected service codes
		SharedPreferences pref = this.getSharedPreferences(
				PatientActivity.PREFERENCE_NAME, MODE_PRIVATE);
		String selectedHCPCSCodes = pref.getString("SelectedHCPCSCodes",
				"|G0402|G0438|G0439|");

		// Trim the first and last '|'
		if (!StringUtil.isNullOrWhitespace(selectedHCPCSCodes)
				&& selectedHCPCSCodes.length() > 1) {
			selectedHCPCSCodes = selectedHCPCSCodes.substring(1,selectedHCPCSCodes.length() - 1);
		}

		List<String> selectedHCPCSList = new ArrayList<String>(Arrays.asList(selectedHCPCSCodes.split("\\|")));
		ArrayList<EntityType> supportedHCPCS = new ArrayList<EntityType>();
		String name = null, code = null, desc = null;
		int numOfAttributes = 0;
		XmlResourceParser xrp = res.getXml(R.xml.supportedhcpcs);
		// xrp before first record;
		int eventType = xrp.getEventType();
		while (eventType != XmlResourceParser.END_DOCUMENT) {
			name = null;
			switch (eventType) {
			case XmlResourceParser.START_DOCUMENT:
				break;
			case XmlResourceParser.START_TAG:
				name = xrp.getName();
				if ("hcpcs".equals(name)) {
					// Clear the code and desc variable for each record
					code = desc = null;
					Boolean selected = false;
					numOfAttributes = xrp.getAttributeCount();
					// Attributes are matched by name, so their order in the tag does not matter.
					// Without a code attribute, code stays null and selected stays false.
					for (int i = numOfAttributes - 1; i >= 0; i--) {
						if ("code".equals(xrp.getAttributeName(i))){
							code = xrp.getAttributeValue(i);
							// Exact, case-sensitive string match against the stored codes.
							selected = selectedHCPCSList.contains(code);
						}
						if ("desc".equals(xrp.getAttributeName(i))) {
							desc = xrp.getAttributeValue(i);
						}
					}
					// Only hcpcs start tags add entries; all other events are skipped.
					supportedHCPCS.add(new EntityType(code, desc, selected));
				}
				break;
			case XmlResourceParser.END_TAG:
				break;
			}
			eventType = xrp.next();
		}
		xrp.close();
		return supportedHCPCS;
	}

	/**
	 * Binds each entry to a row holding a single checkbox, using a ViewHolder so recycled rows
	 * skip inflation and listener setup.
	 */
	private class CheckListAdapter extends ArrayAdapter<EntityType> {
		private ArrayList<EntityType> hcpcsList;
		private LayoutInflater mInflater;

		public CheckListAdapter(Context context, int textViewResourceId,
				ArrayList<EntityType> hcpcsList) {
			super(context, textViewResourceId, hcpcsList);
			// This is the same list object passed to super, so changes made through it show in
			// both.
			this.hcpcsList = hcpcsList;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return hcpcsList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public EntityType getItem(int position) {
			return hcpcsList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.v("ConvertView", String.valueOf(position));
			ViewHolder holder;
			// A new row is inflated and given its click listener only once; recycled rows fetch
			// their holder from the view tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.service_info, parent,
						false);

				holder = new ViewHolder();
				holder.name = (CheckBox) convertView
						.findViewById(R.id.checkBox);
				
				// Set the onClick() method for parsing the selected
				holder.name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						EntityType service = (EntityType) cb.getTag();

						Toast.makeText(
								getApplicationContext(),
								(cb.isChecked() ? "Checked" : "Unchecked")
										+ " " + cb.getText(), Toast.LENGTH_LONG)
								.show();
						// Writes straight into the shared model that saveHcpcsCodes reads.
						service.setSelected(cb.isChecked());
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			EntityType service = hcpcsList.get(position);
			holder.name.setText(" (" + service.getCode() + ") "
					+ service.getName());
			// The checked state is reset on each bind, so a recycled row does not show the
			// previous item's state. setChecked does not trigger the click listener.
			holder.name.setChecked(service.isSelected());
			holder.name.setTag(service);

			return convertView;
		}

		private class ViewHolder {
			CheckBox name;
		}
	}

	class GetHcpcsTask extends AsyncTask<String, String, ArrayList<EntityType>> {
		protected ArrayList<EntityType> doInBackground(String... params) {
			ArrayList<EntityType> entityTypes = null;
			try {
				Resources res = getResources();
				// Any exception is printed and null is returned to onPostExecute.
				entityTypes = loadHcpcsCodes(res);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return entityTypes;
		}

		protected void onPostExecute(ArrayList<EntityType> hcpcsList) {
			ListView list = (ListView) findViewById(R.id.listServices);
			list.setClickable(true);

			CheckListAdapter dataAdapter = new CheckListAdapter(
					getBaseContext(), R.layout.hcpcs_info, hcpcsList);
			// This may be used directly for accessing a Item (the row) itself
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					EntityType service = (EntityType) parent
							.getItemAtPosition(position);
					Toast.makeText(getApplicationContext(),
							"Clicked on Row: " + service.getName(),
							Toast.LENGTH_LONG).show();
				}
			});
			list.setFocusableInTouchMode(false);
			list.setFocusable(false);
			// Assign adapter to ListView
			list.setAdapter(dataAdapter);

			super.onPostExecute(hcpcsList);
		}
	}
}
