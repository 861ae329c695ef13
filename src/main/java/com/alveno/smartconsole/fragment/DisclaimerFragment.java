/*
 * Shows the disclaimer layout, which the Fragment constructor inflates as its content view.
 */
package com.alveno.smartconsole.fragment;

import androidx.fragment.app.Fragment;

import com.alveno.smartconsole.R;

/**
 * Shows the disclaimer: the app is provided as is, without warranty.
 */
public class DisclaimerFragment extends Fragment {

    public DisclaimerFragment() {
        super(R.layout.fragment_disclaimer);
    }
}
