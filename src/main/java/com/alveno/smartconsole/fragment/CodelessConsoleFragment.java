package com.alveno.smartconsole.fragment;

public class CodelessConsoleFragment extends androidx.fragment.app.Fragment {
}
