/*
 * Shows a checklist of service types read from an XML resource and saves the user's choice in
 * shared preferences as a pipe-delimited string of codes. Once the views are bound, afterViews
 * wires a select-all checkbox and starts GetServicesTask. That task calls loadServiceTypes off the
 * UI thread and then installs a CheckListAdapter on the list. Row checkboxes write their state
 * straight into the adapter's EntityType objects, and saveServiceTypes reads those objects when a
 * menu action leaves the screen. The select-all handler and saveServiceTypes both cast the adapter
 * that onPostExecute installs.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.servicetypes)
public class ServiceTypeActivity extends AppCompatActivity {

    @Extra("AccessToken")
    String accessToken;

    /**
     * Styles the action bar with the small logo, an HTML-formatted title and a left-to-right
     * gradient from near-white to light blue.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.logo_s);
        actionBar.setTitle(Html.fromHtml("<font face='sans-serif' size=15' color='#000000'>&nbsp;&nbsp;&nbsp;Supported Service Types </font>"));

        int[] colors = {Color.parseColor("#fefeff"), Color.parseColor("#84caff")};
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        actionBar.setBackgroundDrawable(d);
    }

    @AfterViews
    void afterViews() {
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ListView listView = (ListView) findViewById(R.id.listServices);
                String btnText = buttonView.getText().toString();
                boolean toSelectAll = false;
                // The mode is chosen from the button's label, not from isChecked. A label of
                // "Select all" selects every item and flips the label, and any other label clears
                // every item and restores "Select all".
                if ("Select all".equals(btnText)) {
                    buttonView.setText("Deselect all");
                    toSelectAll = true;
                } else {
                    buttonView.setText("Select all");
                }

                CheckListAdapter listAdapter = ((CheckListAdapter) listView.getAdapter());
                int count = listAdapter.serviceList.size();
                for (int i = 0; i < count; i++) {
                    EntityType service = listAdapter.serviceList.get(i);
                    service.selected = toSelectAll;
                }
                // Rows redraw through getView, which reads each item's selected flag, so the
                // in-memory list is the only thing changed here.
                listAdapter.notifyDataSetChanged();
                //uncheck after operation
                buttonView.setChecked(false);
            }
        });
        // The XML is parsed on a background thread, and the adapter is attached later in
        // onPostExecute on the UI thread.
        GetServicesTask getServicesTask = new GetServicesTask();
        getServicesTask.execute();
    }

    /**
     * Builds a string with a "|" before the first code and after every code: if codes A and B are
     * checked, the result is "|A|B|", and with none checked it is "|". loadServiceTypes relies on
     * this format when it strips the first and last characters.
     */
    public void saveServiceTypes() {
        ListView listView = (ListView) findViewById(R.id.listServices);
        if (null != listView) {
            CheckListAdapter listAdapter = ((CheckListAdapter) listView.getAdapter());
            int count = listAdapter.serviceList.size();
            String selectedServiceList = "|";
            for (int i = 0; i < count; i++) {
                EntityType service = listAdapter.serviceList.get(i);
                if (service.selected) {
                    selectedServiceList += service.code + "|";
                }
            }
            SharedPreferences mPrefs = getSharedPreferences("PATIENT_PREFERENCE", MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            prefsEditor.putString("SelectedServiceTypes", selectedServiceList); //store the codes for which check box is checked
            // commit writes synchronously, so the saved selection is on disk before the caller
            // starts the next activity.
            prefsEditor.commit();
        }
    }

    /**
     * Reads the stored selection using the same preferences file, key and default as
     * loadServiceTypes.
     */
    public void restoreServiceTypes() {
        SharedPreferences mPrefs = getSharedPreferences("PATIENT_PREFERENCE", MODE_PRIVATE);
        String selectedServiceTypes = mPrefs.getString("SelectedServiceTypes", "|30|");
    }

    /**
     * Inflates the service menu, which supplies the action_hcpcs and done items handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.service, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both actions save the selection first and then bring the target activity forward with
     * REORDER_TO_FRONT. That flag reuses an existing instance in the task instead of stacking a
     * new one, and finish then removes this screen. Every item, handled or not, returns the
     * superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_hcpcs:
                Toast.makeText(ServiceTypeActivity.this, "Select the HCPCS Codes", Toast.LENGTH_SHORT).show();
                saveServiceTypes();
                Intent intentHcpcsAct = new Intent(this, HcpcsActivity_.class);
                intentHcpcsAct.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentHcpcsAct);
                finish();
                break;
            case R.id.done:
                Toast.makeText(ServiceTypeActivity.this, "Back to Patient List", Toast.LENGTH_SHORT).show();
                saveServiceTypes();
                Intent intentPatientAct = new Intent(this, PatientActivity_.class);
                intentPatientAct.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentPatientAct);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private ArrayList<EntityType> loadServiceTypes(Resources resources) throws Exception {
        SharedPreferences mPrefs = getSharedPreferences("PATIENT_PREFERENCE", MODE_PRIVATE);
        String selectedServiceTypes = mPrefs.getString("SelectedServiceTypes", "|30|"); //by default selected '30'
        // Strips the enclosing pipes: "|A|B|" becomes "A|B" and splits into [A, B]. A stored "|"
        // (nothing checked) becomes an empty string, whose split yields a single empty entry.
        if (selectedServiceTypes.length() > 1) {
            selectedServiceTypes = selectedServiceTypes.substring(1, selectedServiceTypes.length() - 1);  //remove enclosing |
        } else {
            selectedServiceTypes = "";
        }
        // The pipe is escaped because split takes a regular expression, in which a bare "|" means
        // alternation.
        List<String> selectedServiceList = new ArrayList<String>(Arrays.asList(selectedServiceTypes.split("\\|")));
        ArrayList<EntityType> supportedServices = new ArrayList<EntityType>();

        XmlResourceParser xrp = resources.getXml(R.xml.supportedservicetype);

        // Walks the parser's events until END_DOCUMENT, and each <service> start tag adds one
        // EntityType. If the tag lacks a type attribute, its code stays null and it is unselected;
        // if it lacks desc, the description stays null.
        while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
            if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                String xmlTag = xrp.getName();
                if ("service".equals(xmlTag)) {
                    int i = xrp.getAttributeCount() - 1;
                    String itemCode = null;
                    String itemDesc = null;
                    Boolean selected = false;
                    // Attributes are scanned from last to first, and a code is marked selected
                    // only if it matches a split entry exactly.
                    for (; i >= 0; i--) {
                        if ("type".equals(xrp.getAttributeName(i))) {
                            itemCode = xrp.getAttributeValue(i);
                            selected = selectedServiceList.contains(itemCode);
                        }
                        if ("desc".equals(xrp.getAttributeName(i))) {
                            itemDesc = xrp.getAttributeValue(i);
                        }
                    }
                    supportedServices.add(new EntityType(itemCode, itemDesc, selected));
                }
            }
            // Advances to the next event. Parser errors propagate out of this method as exceptions
            // to doInBackground.
            xrp.next();
        }
        xrp.close();
        return supportedServices;
    }

    /**
     * Wraps the same list that is passed to ArrayAdapter and keeps that reference, so the
     * select-all handler and saveServiceTypes see the edits that rows make.
     */
    private class CheckListAdapter extends ArrayAdapter<EntityType> {
        private ArrayList<EntityType> serviceList;
        private LayoutInflater mInflater;

        public CheckListAdapter(Context context, int textViewResourceId,
                                ArrayList<EntityType> serviceList) {
            super(context, textViewResourceId, serviceList);
            this.serviceList = serviceList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return serviceList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public EntityType getItem(int position) {
            return serviceList.get(position);
        }

        /**
         * A recycled row keeps the click listener attached when it was inflated. That listener
         * finds its item through the checkbox tag, which is reset on every bind below, so a reused
         * checkbox always updates the item it currently shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.v("ConvertView", String.valueOf(position));
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.service_info, parent, false);
                holder = new ViewHolder();
                holder.name = (CheckBox) convertView.findViewById(R.id.checkBox);
                convertView.setTag(holder);
                holder.name.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        EntityType service = (EntityType) cb.getTag();
                        Toast.makeText(getApplicationContext(),
                                (cb.isChecked() ? "Checked" : "Unchecked") + " " + cb.getText(),
                                Toast.LENGTH_LONG).show();
                        service.setSelected(cb.isChecked());
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            EntityType service = serviceList.get(position);
            holder.name.setText(" (" + service.getCode() + ")" + " " + service.getName());
            // setChecked does not fire an OnClickListener, so binding a row never writes back into
            // the item. Only a user tap does that.
            holder.name.setChecked(service.isSelected());
            holder.name.setTag(service);
            return convertView;
        }

        private class ViewHolder {
            CheckBox name;
        }
    }

    /**
     * Loads the service list in the background and binds it to the list view when done. If loading
     * throws, doInBackground prints the trace and hands null to onPostExecute.
     */
    class GetServicesTask extends AsyncTask<String, String, ArrayList<EntityType>> {
        @Override
        protected ArrayList<EntityType> doInBackground(String... params) {
            ArrayList<EntityType> entityTypes = null;
            try {
                final Resources res = getResources();
                entityTypes = loadServiceTypes(res);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return entityTypes;
        }

        /**
         * Runs on the UI thread. Row clicks only show a toast, and selection changes come solely
         * from the checkbox listener set in getView.
         */
        @Override
        protected void onPostExecute(ArrayList<EntityType> serviceList) {
            ListView listView = (ListView) findViewById(R.id.listServices);
            listView.setClickable(true);
            CheckListAdapter dataAdapter = new CheckListAdapter(getBaseContext(),
                    R.layout.service_info, serviceList);
            // listen for clicks on rows
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    EntityType serviceInfo = (EntityType) parent.getItemAtPosition(position);
                    Toast.makeText(getApplicationContext(),
                            "Clicked on Row: " + serviceInfo.getName(),
                            Toast.LENGTH_LONG).show();
                }
            });
            listView.setFocusableInTouchMode(false);
            listView.setFocusable(false);
            listView.setAdapter(dataAdapter);
            super.onPostExecute(serviceList);
        }
    }
}
