/*
 * Backs a list of home-URL titles; each row the superclass builds or recycles is cast to
 * CheckedTextView, so the row layout must be one, and only the row at the last set index is
 * checked.
 */
package com.garvirio.fifteenmin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Lists the debug screen's home-URL titles; the row at the selected index is shown checked.
 */
public class HomeUrlAdapter extends ArrayAdapter<String> {

    /**
     * -1 matches no position, so no row is checked until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    public HomeUrlAdapter(Context context, int resource, List<String> titles) {
        super(context, resource, titles);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        row.setChecked(position == selectedIndex);
        return row;
    }
}
