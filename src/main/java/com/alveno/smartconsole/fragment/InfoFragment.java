/*
 * Shows the info layout through the Fragment content-layout constructor.
 */
package com.alveno.smartconsole.fragment;

import androidx.fragment.app.Fragment;

import com.alveno.smartconsole.R;

/**
 * Shows what the app is.
 */
public class InfoFragment extends Fragment {

    public InfoFragment() {
        super(R.layout.fragment_info);
    }
}
