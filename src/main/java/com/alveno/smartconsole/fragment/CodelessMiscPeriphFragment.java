package com.alveno.smartconsole.fragment;

public class CodelessMiscPeriphFragment extends androidx.fragment.app.Fragment {
}
