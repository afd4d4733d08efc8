/*
 * Shows each Patient as one row of the platform's simple_list_item_1 layout, with the row text
 * taken from the patient's name field.
 */
package com.almetix.eligibilityinquiryclient;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The patient list's rows, one per patient, showing the name.
 */
public class PatientAdapter extends ArrayAdapter<Patient> {

    public PatientAdapter(Context context, ArrayList<Patient> patients) {
        super(context, android.R.layout.simple_list_item_1, patients);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and fills it with the item's toString, which
        // the name then replaces.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).name);
        return row;
    }
}
