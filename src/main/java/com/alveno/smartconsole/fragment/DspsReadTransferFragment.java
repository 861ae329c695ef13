/*
 * Shows DSPS data that arrives through a CodelessManager and lets the user send data once or
 * repeatedly. onViewCreated looks up the views, then onActivityCreated takes the manager from the
 * host DeviceActivity and wires every listener, so it needs those views already found. Received
 * chunks, speed stats and flow-control changes come in as EventBus events on the main thread, and
 * each handler drops events that belong to another manager. Sending goes straight to the manager,
 * or through a DspsPeriodicSend kept in a field that is replaced on each send and stopped on
 * destroy.
 */
package com.alveno.smartconsole.fragment;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessUtil;
import com.alveno.codelesslib.dsps.DspsPeriodicSend;
import com.alveno.smartconsole.AppUtil;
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
 * Keeps the view references, the two format flags and the running periodic sender between
 * lifecycle calls and event callbacks.
 */
public class DspsReadTransferFragment extends Fragment {

    private static final String TAG = "DspsReadTransferFragment";

    private ImageView rxFlow;
    private RadioGroup receivedDataFormatGroup;
    private ScrollingNestedListView receivedDataView;
    private Button clearButton;
    private Button stopButton;
    private Button startButton;
    private Switch displaySwitch;
    private Switch echoSwitch;
    private TextView rxSpeed;

    private ImageView txFlow;
    private RadioGroup sentDataFormatGroup;
    private EditText sentDataView;
    private EditText intervalView;
    private Button sendButton;
    private Button stopSendingButton;
    private Switch intervalSwitch;

    /**
     * Read once in onCreate and used to paint both flow indicators: the "on" colour when flow is
     * allowed, the "off" colour otherwise.
     */
    private int colorFlowOn, colorFlowOff;
    /**
     * Set by the receive format radio group; when true, incoming bytes are shown as US-ASCII text,
     * otherwise as hex.
     */
    private boolean receiveDataInAsciiFormat = true;
    /**
     * Set by the send format radio group; it controls both the hex-only input filter and which
     * send path the send button takes.
     */
    private boolean sendDataInAsciiFormat = true;
    /**
     * Backing list handed to the adapter in onActivityCreated.
     */
    private ArrayList<String> receivedData = new ArrayList<>();

    private CodelessManager manager;
    private DspsDataAdapter receivedDataAdapter;
    /**
     * Null until a periodic send is started; the send and stop buttons set it back to null after
     * stopping it.
     */
    private DspsPeriodicSend dspsPeriodicSend;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard matters because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        Resources r = getResources();
        colorFlowOn = AppUtil.getColorResource(r, R.color.dsps_flow_on);
        colorFlowOff = AppUtil.getColorResource(r, R.color.dsps_flow_off);
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // The screen shows no running periodic send when it comes back, so it ends with the screen.
        if (dspsPeriodicSend != null)
            dspsPeriodicSend.stop();

        // Handlers compare the event's manager with this field, so once it is null, events that
        // carry a manager are ignored.
        manager = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dsps_read_transfer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rx
        rxFlow = view.findViewById(R.id.dspsRxFlow);
        receivedDataFormatGroup = view.findViewById(R.id.readTransferReceivedDataFormatRadioGroup);
        receivedDataView = view.findViewById(R.id.readTransferReceivedDataView);
        clearButton = view.findViewById(R.id.clearButton);
        stopButton = view.findViewById(R.id.stopButton);
        startButton = view.findViewById(R.id.startButton);
        displaySwitch = view.findViewById(R.id.displaySwitch);
        echoSwitch = view.findViewById(R.id.echoSwitch);
        rxSpeed = view.findViewById(R.id.rxSpeed);

        // Tx
        txFlow = view.findViewById(R.id.dspsTxFlow);
        sentDataFormatGroup = view.findViewById(R.id.readTransferSentDataFormatRadioGroup);
        sentDataView = view.findViewById(R.id.readTransferSentDataView);
        sendButton = view.findViewById(R.id.sendButton);
        stopSendingButton = view.findViewById(R.id.stopSendingButton);
        intervalView = view.findViewById(R.id.cyclicIntervalEditText);
        intervalSwitch = view.findViewById(R.id.cyclicIntervalSwitch);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is a DeviceActivity; every listener and event handler below uses this
        // manager.
        manager = ((DeviceActivity) getActivity()).getManager();

        // Rx
        ((GradientDrawable) rxFlow.getDrawable())
                .setColor(manager.isDspsRxFlowOn() ? colorFlowOn : colorFlowOff);
        // The listener is installed before check() so that the check call can fire it and set the
        // flag to match the selected button.
        receivedDataFormatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                receiveDataInAsciiFormat = checkedId == R.id.readTransferReceivedDataFormatAsciiRadio;
            }
        });
        receivedDataFormatGroup.check(R.id.readTransferReceivedDataFormatAsciiRadio);

        receivedDataView.setNestedScrollingEnabled(true);
        receivedDataAdapter = new DspsDataAdapter(getContext(), receivedData);
        receivedDataView.setAdapter(receivedDataAdapter);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receivedDataAdapter.clear();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the request is made here; the indicator colour changes only when
                // onDspsRxFlowControl receives the matching event.
                if (manager.isDspsRxFlowOn()) manager.setDspsRxFlowOn(false);

            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!manager.isDspsRxFlowOn()) manager.setDspsRxFlowOn(true);
            }
        });

        // A speed of -1 means that no speed is available
        rxSpeed.setText(manager.getDspsRxSpeed() != -1
                ? getString(R.string.dsps_rx_speed, manager.getDspsRxSpeed())
                : getString(R.string.dsps_rx_speed_not_available));

        // Tx
        ((GradientDrawable) txFlow.getDrawable())
                .setColor(manager.isDspsTxFlowOn() ? colorFlowOn : colorFlowOff);
        sentDataFormatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                sendDataInAsciiFormat = checkedId == R.id.readTransferSentDataFormatAsciiRadio;
                // Text typed in one format is cleared on switching. For example, ASCII "hi" would
                // never pass the hex filter.
                sentDataView.setText("");
            }
        });
        sentDataFormatGroup.check(R.id.readTransferSentDataFormatAsciiRadio);

        sentDataView.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null keeps the typed text. In hex mode, a chunk containing any non-hex
                // character is replaced by the span it would overwrite, so the field stays
                // unchanged. For example, typing "g" after "0A" inserts nothing.
                return (sendDataInAsciiFormat || source.toString().matches("[0-9a-fA-F]*")) ? null : dest.subSequence(dstart, dend);
            }
        }});

        echoSwitch.setChecked(manager.getDspsEcho());
        echoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                manager.setDspsEcho(isChecked);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running periodic send is stopped first, so at most one is ever active.
                if (dspsPeriodicSend != null && dspsPeriodicSend.isActive()) {
                    dspsPeriodicSend.stop();
                    dspsPeriodicSend = null;
                }
                // An empty interval is written back as "0" so that parseInt below cannot fail on
                // an empty string. This happens even when the interval switch is off.
                if (intervalView.getText().toString().isEmpty()) {
                    intervalView.setText(String.valueOf(0));
                }
                String data = sentDataView.getText().toString();
                // Hex needs two digits per byte. "ABC" (3 digits) shows a toast and sends nothing,
                // while "0A0B" would send two bytes.
                if (!sendDataInAsciiFormat && data.length() % 2 != 0) {
                    Toast.makeText(getContext(), R.string.invalid_hex_digit_count, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (intervalSwitch.isChecked()) {
                    // The interval filter keeps this text a valid int, so the parse succeeds.
                    int interval = Integer.parseInt(intervalView.getText().toString());
                    // Hex text is converted to bytes once here, rather than on every repeat.
                    dspsPeriodicSend = sendDataInAsciiFormat
                            ? new DspsPeriodicSend(manager, interval, data)
                            : new DspsPeriodicSend(manager, interval, CodelessUtil.hex2bytes(data));
                    dspsPeriodicSend.start();
                } else if (sendDataInAsciiFormat) {
                    manager.sendDspsData(data);
                } else {
                    manager.sendDspsHexData(data);
                }
            }
        });

        stopSendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dspsPeriodicSend != null && dspsPeriodicSend.isActive()) {
                    dspsPeriodicSend.stop();
                    dspsPeriodicSend = null;
                }
            }
        });

        intervalView.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Builds the full text as it would read after the edit. For example, inserting "5"
                // between "1" and "0" gives "150".
                String result = dest.subSequence(0, dstart).toString() +
                        source.subSequence(start, end).toString() +
                        dest.subSequence(dend, dest.length()).toString();
                // An empty field is allowed; the send button turns it into "0".
                if (result.isEmpty()) {
                    return null;
                }
                try {
                    // Rejects anything Integer.valueOf cannot parse, such as "12a", or
                    // "2147483648", which is past the int range.
                    Integer.valueOf(result);
                    return null;
                } catch (NumberFormatException e) {
                    return dest.subSequence(dstart, dend);
                }
            }
        }});

        intervalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The interval field can be edited only while periodic sending is switched on; its
                // starting enabled state comes from the layout.
                intervalView.setEnabled(isChecked);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDataReceived(CodelessEvent.DspsRxData ev) {
        // Several managers can post events on the shared bus, so only this screen's manager is
        // handled.
        if (manager != ev.manager) return;

        // With display switched off, incoming chunks are dropped rather than kept for later.
        if (displaySwitch.isChecked()) {
            // Each chunk is converted using the format selected at the time it arrives, so
            // switching format does not redraw earlier lines.
            receivedDataAdapter.addReceivedData(
                    receiveDataInAsciiFormat
                            ? new String(ev.data, StandardCharsets.US_ASCII)
                            : CodelessUtil.hexArray(ev.data, false, false)
            );
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDspsStats(CodelessEvent.DspsStats ev) {
        // Only stats with no operation attached update the receive speed label.
        if (manager != ev.manager || ev.operation != null) return;

        // A speed of -1 means that no speed is available
        if (ev.currentSpeed != -1) {
            // When the speed is -1, the label keeps its previous text.
            rxSpeed.setText(getString(R.string.dsps_rx_speed, ev.currentSpeed));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDspsRxFlowControl(CodelessEvent.DspsRxFlowControl ev) {
        // Recolours the receive indicator for every flow change reported for this manager,
        // including changes made by the start and stop buttons.
        if (manager != ev.manager) return;

        ((GradientDrawable) rxFlow.getDrawable())
                .setColor(ev.flowOn ? colorFlowOn : colorFlowOff);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDspsTxFlowControl(CodelessEvent.DspsTxFlowControl ev) {
        // Same as the receive indicator, but for the transmit side, which has no buttons on this
        // screen.
        if (manager != ev.manager) return;

        ((GradientDrawable) txFlow.getDrawable())
                .setColor(ev.flowOn ? colorFlowOn : colorFlowOff);
    }
}
