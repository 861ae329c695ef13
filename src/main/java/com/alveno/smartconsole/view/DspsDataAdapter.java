/*
 * ArrayAdapter over the caller's list that draws each received chunk as one row of the
 * command_history_item layout, whose root has to be a TextView.
 */
package com.alveno.smartconsole.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.alveno.smartconsole.R;

import java.util.ArrayList;

/**
 * List adapter for received DSPS data, one line per received chunk. It works on the caller's list,
 * so that list holds the shown lines; clear() empties it.
 */
public class DspsDataAdapter extends ArrayAdapter<String> {

    public DspsDataAdapter(Context context, ArrayList<String> data) {
        super(context, R.layout.command_history_item, data);
    }

    /**
     * Appends a line of received data and refreshes the list.
     *
     * @param data The received data, as text.
     */
    public void addReceivedData(String data) {
        // add appends to that list and, while notifyOnChange stays on, refreshes the view.
        add(data);
    }
}
