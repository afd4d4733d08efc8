package com.almetix.eligibilityinquiryclient.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a spinner's adapter and puts a prompt row first, at position 0, drawn from its own
 * layout; position p > 0 is the wrapped item p - 1. Items added to the wrapped adapter later
 * show in the spinner.
 */
public class UnselectedSpinnerAdapter extends BaseAdapter {
    private final SpinnerAdapter adapter;
    private final int unselectedLayout;
    private final LayoutInflater inflater;

    public UnselectedSpinnerAdapter(SpinnerAdapter adapter, int unselectedLayout, Context context) {
        this.adapter = adapter;
        this.unselectedLayout = unselectedLayout;
        this.inflater = LayoutInflater.from(context);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        return adapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Views are not recycled: the prompt and the items come from different layouts.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return position == 0 ? inflater.inflate(unselectedLayout, parent, false)
                : adapter.getView(position - 1, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return position == 0 ? inflater.inflate(unselectedLayout, parent, false)
                : adapter.getDropDownView(position - 1, null, parent);
    }
}
