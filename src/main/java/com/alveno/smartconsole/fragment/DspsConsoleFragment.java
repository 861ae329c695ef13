/*
 * Lets the user exchange raw DSPS data with the device of the host DeviceActivity's manager: bytes
 * arriving as DspsRxData events are added to a list as ASCII text or a hex string, and text typed
 * into the send box is sent as it is entered. onActivityCreated must run after onViewCreated,
 * since it wires listeners onto the views found there and reads the manager from the activity. Two
 * radio groups pick the formats. In hex send mode an input filter drops non-hex keystrokes, and
 * the text watcher sends only whole digit pairs, carrying an odd digit over in lastHexCharacter.
 */
package com.alveno.smartconsole.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessUtil;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.alveno.smartconsole.view.DspsDataAdapter;
import com.alveno.smartconsole.view.ScrollingNestedListView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * DSPS console tab fragment.
 */
public class DspsConsoleFragment extends Fragment {

    /**
     * Set from the host DeviceActivity in onActivityCreated and cleared in onDestroy; incoming
     * events are accepted only when they carry this same instance.
     */
    private CodelessManager manager;

    private RadioGroup receivedDataFormatGroup;
    private RadioGroup sentDataFormatGroup;

    private ScrollingNestedListView receivedDataView;
    private EditText sentDataView;

    /**
     * Backing list handed to receivedDataAdapter; created in the constructor, so the same list is
     * passed again when the view is recreated.
     */
    private ArrayList<String> receivedData;
    private DspsDataAdapter receivedDataAdapter;

    private boolean receiveDataInAsciiFormat = true;
    private boolean sendDataInAsciiFormat = true;
    /**
     * False until the text watcher has seen one change after being installed; that first change is
     * skipped, and the hex filter stays inactive until then.
     */
    private boolean watcherCalled;
    /**
     * Odd trailing hex digit not yet sent; reset to null whenever the hex send radio is checked.
     */
    private Character lastHexCharacter;
    /**
     * Snapshot of the send box taken in beforeTextChanged and compared with the new text in
     * onTextChanged.
     */
    private String textBeforeChange;

    public DspsConsoleFragment() {
        receivedData = new ArrayList<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws if the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        manager = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dsps_console, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        receivedDataFormatGroup = view.findViewById(R.id.consoleReceivedDataFormatRadioGroup);
        receivedDataView = view.findViewById(R.id.consoleReceivedDataView);
        sentDataFormatGroup = view.findViewById(R.id.consoleSentDataFormatRadioGroup);
        sentDataView = view.findViewById(R.id.consoleSentDataView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires the host activity to be a DeviceActivity; any other host fails the cast.
        manager = ((DeviceActivity) getActivity()).getManager();

        // Received data
        receivedDataFormatGroup.setOnCheckedChangeListener((group, checkedId) -> receiveDataInAsciiFormat = checkedId == R.id.consoleReceivedDataFormatAsciiRadio);
        // The listener is set first, so this initial check runs through it and sets the ASCII
        // flag.
        receivedDataFormatGroup.check(R.id.consoleReceivedDataFormatAsciiRadio);
        receivedDataView.setNestedScrollingEnabled(true);
        receivedDataAdapter = new DspsDataAdapter(getContext(), receivedData);
        receivedDataView.setAdapter(receivedDataAdapter);

        // Send data
        sentDataFormatGroup.setOnCheckedChangeListener((group, checkedId) -> {
            sendDataInAsciiFormat = checkedId == R.id.consoleSentDataFormatAsciiRadio;
            if (checkedId == R.id.consoleSentDataFormatHexRadio)
                lastHexCharacter = null;
        });
        sentDataFormatGroup.check(R.id.consoleSentDataFormatAsciiRadio);
        sentDataView.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // In hex mode, once the watcher is armed, input whose source has any
                        // non-hex character is rejected by returning the replaced span of dest,
                        // which leaves the text unchanged; typing "g" gives an empty span, so
                        // nothing is inserted. Returning null accepts the input, and deletions
                        // (empty source) always pass.
                        if (watcherCalled && !sendDataInAsciiFormat && !source.toString().matches("[0-9a-fA-F]*"))
                            return dest.subSequence(dstart, dend);
                        return null;
                    }
                }
        });
        sentDataView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        textBeforeChange = s.toString();
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The first change after installation, from state restore or the setText
                        // in onViewStateRestored, only arms the watcher and is never sent.
                        if (!watcherCalled) {
                            watcherCalled = true;
                            return;
                        }
                        // Compare only the overlap of old and new text (min of count and before).
                        // If the overlap differs, the whole new segment is sent. If it matches and
                        // the text grew, only the tail is sent: "hel" replaced by "help" at start
                        // 0 gives overlap 3, equal prefixes, so "p" is sent. Deletions send nothing.
                        int overlap = count > before ? before : count;
                        String text = s.toString();
                        String dataToSend;
                        if (!text.substring(start, start + overlap).equals(textBeforeChange.substring(start, start + overlap)))
                            dataToSend = text.substring(start, start + count);
                        else if (count > before)
                            dataToSend = text.substring(start + before, start + count);
                        else
                            dataToSend = null;
                        if (dataToSend != null) {
                            if (sendDataInAsciiFormat)
                                manager.sendDspsData(dataToSend);
                            else {
                                // Whole digit pairs are sent; an odd last digit waits for the next one.
                                String hex = (lastHexCharacter != null ? lastHexCharacter : "") + dataToSend;
                                // Masking with ~1 rounds the length down to even: with 'A' pending
                                // and "BC" typed, hex is "ABC", "AB" is sent and 'C' is kept for
                                // the next edit.
                                if (hex.length() > 1)
                                    manager.sendDspsHexData(hex.substring(0, hex.length() & ~1));
                                lastHexCharacter = hex.length() % 2 != 0 ? hex.charAt(hex.length() - 1) : null;
                            }
                        }
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                }
        );
        // Cleared after the watcher is added, so the next text change is the one that gets
        // skipped.
        watcherCalled = false;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // When the box is empty and the watcher has not fired yet, setting empty text produces the
        // one change the watcher skips, so the user's first keystroke is sent.
        if (sentDataView.getText().toString().isEmpty() && !watcherCalled)
            sentDataView.setText("");
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDataReceived(@NonNull CodelessEvent.DspsRxData event) {
        // Data from other managers is ignored.
        if (manager != event.manager)
            return;

        String dataToShow;
        // The format flag is read as each event arrives, so switching format affects only later
        // data.
        if (receiveDataInAsciiFormat)
            dataToShow = new String(event.data, StandardCharsets.US_ASCII);
        else
            dataToShow = CodelessUtil.hexArray(event.data, false, false);
        receivedDataAdapter.addReceivedData(dataToShow);
    }
}
