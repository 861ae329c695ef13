/*
 * Shows and edits five groups of BLE settings on a connected device: connection parameters,
 * maximum MTU, data length extension, advertising data and scan response data. Each group has a
 * refresh button that sends a get command and an apply button that sends a set command through the
 * manager's command factory. Replies arrive as EventBus events; they fill the cached value fields
 * and the views, and errors from an invalid peer mark a group unsupported and disable its views.
 * Input filters attached to the text fields check each edit and turn the apply buttons on or off.
 */
package com.alveno.smartconsole.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessCommands;
import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessUtil;
import com.alveno.smartconsole.AppUtil;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.mikepenz.iconics.view.IconicsImageButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Codeless BLE Settings tab fragment.
 */
public class CodelessBleFragment extends Fragment {

    private final static String TAG = "CodelessBleFragment";

    /**
     * Taken from the hosting DeviceActivity in onActivityCreated and cleared in onDestroy. Every
     * event handler compares event.manager with this reference, so events about other managers are
     * ignored.
     */
    private CodelessManager manager;
    private CodelessCommands commands;

    /**
     * Assigned in onViewCreated, so these fields hold no views before that callback has run.
     */
    private @NonNull View connParamContainer;
    private @NonNull EditText interval;
    private @NonNull EditText latency;
    private @NonNull EditText timeout;
    private @NonNull Spinner connParamAction;
    private @NonNull IconicsImageButton refreshConnParams;
    private @NonNull IconicsImageButton applyConnParams;

    private @NonNull EditText maxMtu;
    private @NonNull IconicsImageButton refreshMaxMtu;
    private @NonNull IconicsImageButton applyMaxMtu;

    private @NonNull Switch dleEnabled;
    private @NonNull EditText dleTxLength;
    private @NonNull EditText dleRxLength;
    private @NonNull IconicsImageButton refreshDle;
    private @NonNull IconicsImageButton applyDle;

    private @NonNull EditText advData;
    private @NonNull IconicsImageButton refreshAdvData;
    private @NonNull IconicsImageButton applyAdvData;

    private @NonNull EditText responseData;
    private @NonNull IconicsImageButton refreshResponseData;
    private @NonNull IconicsImageButton applyResponseData;

    /**
     * Stays null until each filter's constructor has returned and the array is assigned. The group
     * checks in the filter subclasses skip the sibling scan while it is null.
     */
    private @Nullable ConnectionParameterInputFilter[] connParamInputFilters;
    private @Nullable DleValueInputFilter[] dleValueInputFilters;

    /**
     * Support flags have three states: null means not known yet, true is set when a reply event
     * arrives, and false is set when onCommandError sees an invalid peer for that command. refresh
     * treats null as "ask the device".
     */
    private @Nullable Boolean connParamSupported;
    private @Nullable Boolean maxMtuSupported;
    private @Nullable Boolean dleSupported;
    private @Nullable Boolean advDataSupported;
    private @Nullable Boolean responseDataSupported;

    /**
     * Set to true only when values arrive from the device. refresh shows the cached values only
     * when this is true.
     */
    private boolean validConnectionParameters;
    private boolean validDleValues;

    /**
     * Cache of the last values received, and also of the values parsed on apply. The apply handler
     * assigns them one at a time, so if a later field fails to parse, the earlier ones have
     * already changed.
     */
    private int intervalValue;
    private int latencyValue;
    private int timeoutValue;
    private int connParamActionValue;

    /**
     * Zero means no MTU is cached; refresh uses it as that sentinel instead of a separate flag.
     */
    private int maxMtuValue;

    private boolean dleEnabledValue;
    private int dleTxLengthValue;
    private int dleRxLengthValue;

    /**
     * Null until data is received or applied. The apply handler stores the raw field text even
     * when it cannot be converted to bytes.
     */
    private @Nullable String advDataValue;

    private @Nullable String responseDataValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard is needed because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops events from reaching handlers that would touch views of a
        // destroyed fragment.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        manager = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_codeless_ble, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        connParamContainer = view.findViewById(R.id.connectionParametersContainer);
        interval = view.findViewById(R.id.connectionInterval);
        latency = view.findViewById(R.id.slaveLatency);
        timeout = view.findViewById(R.id.timeout);
        connParamAction = view.findViewById(R.id.connectionParametersAction);
        refreshConnParams = view.findViewById(R.id.refreshConnectionParameters);
        applyConnParams = view.findViewById(R.id.applyConnectionParameters);

        maxMtu = view.findViewById(R.id.maxMtu);
        refreshMaxMtu = view.findViewById(R.id.refreshMaxMtu);
        applyMaxMtu = view.findViewById(R.id.applyMaxMtu);

        dleEnabled = view.findViewById(R.id.dleEnabled);
        dleTxLength = view.findViewById(R.id.dleTxLength);
        dleRxLength = view.findViewById(R.id.dleRxLength);
        refreshDle = view.findViewById(R.id.refreshDle);
        applyDle = view.findViewById(R.id.applyDle);

        advData = view.findViewById(R.id.advData);
        refreshAdvData = view.findViewById(R.id.refreshAdvData);
        applyAdvData = view.findViewById(R.id.applyAdvData);

        responseData = view.findViewById(R.id.responseData);
        refreshResponseData = view.findViewById(R.id.refreshResponseData);
        applyResponseData = view.findViewById(R.id.applyResponseData);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the hosting activity to be a DeviceActivity. Both manager and commands
        // must be set before refresh or any click handler runs.
        manager = ((DeviceActivity) getActivity()).getManager();
        commands = manager.getCommandFactory();

        // All three filters share the connection parameter apply button, so that button is enabled
        // only when all three fields are valid. The ranges given are 6–3200, 0–500 and 10–3200.
        connParamInputFilters = new ConnectionParameterInputFilter[]{
                                        new ConnectionParameterInputFilter(interval, applyConnParams, 6, 3200),
                                        new ConnectionParameterInputFilter(latency, applyConnParams, 0, 500),
                                        new ConnectionParameterInputFilter(timeout, applyConnParams, 10, 3200),
                                };

        // The selected position is sent as the action value, so the order of entries in the array
        // resource sets which action number each entry sends.
        ArrayAdapter<CharSequence> actionsAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.connection_parameters_actions, android.R.layout.simple_spinner_item);
        actionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        connParamAction.setAdapter(actionsAdapter);

        refreshConnParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.getConnectionParameters();
            }
        });
        // The button starts disabled and is enabled only through the input filters' updateUi.
        applyConnParams.setEnabled(false);
        applyConnParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // parseInt throws on empty or non-numeric text. The exception is swallowed, so
                    // no command is sent.
                    intervalValue = Integer.parseInt(interval.getText().toString());
                    latencyValue = Integer.parseInt(latency.getText().toString());
                    timeoutValue = Integer.parseInt(timeout.getText().toString());
                    connParamActionValue = connParamAction.getSelectedItemPosition();
                    commands.setConnectionParameters(intervalValue, latencyValue, timeoutValue, connParamActionValue);
                } catch (NumberFormatException ignored) {}
            }
        });

        // The filter is not kept in a field. Its constructor installs it on the EditText with
        // setFilters, and the EditText keeps the reference.
        new NumberMinMaxInputFilter(maxMtu, applyMaxMtu, 23, 512);
        refreshMaxMtu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.getMaxMtu();
            }
        });
        applyMaxMtu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    maxMtuValue = Integer.parseInt(maxMtu.getText().toString());
                    commands.setMaxMtu(maxMtuValue);
                } catch (NumberFormatException ignored) {}
            }
        });

        // Both lengths use the range 27–251 and share the data length apply button.
        dleValueInputFilters = new DleValueInputFilter[]{
                                        new DleValueInputFilter(dleTxLength, applyDle, 27, 251),
                                        new DleValueInputFilter(dleRxLength, applyDle, 27, 251),
                                };
        refreshDle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.getDataLength();
            }
        });
        applyDle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dleTxLengthValue = Integer.parseInt(dleTxLength.getText().toString());
                    dleRxLengthValue = Integer.parseInt(dleRxLength.getText().toString());
                    // The switch state is read directly and is not copied into dleEnabledValue;
                    // only a reply event updates that cache.
                    commands.setDataLength(dleEnabled.isChecked(), dleTxLengthValue, dleRxLengthValue);
                } catch (NumberFormatException ignored) {}
            }
        });

        // Advertising data and scan response data use the same hex filter class, each with its own
        // field and button.
        new AdvDataInputFilter(advData, applyAdvData);
        refreshAdvData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.getAdvertisingData();
            }
        });
        applyAdvData.setEnabled(false);
        applyAdvData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advDataValue = advData.getText().toString();
                // hex2bytes returns null for text it cannot convert, and in that case nothing is
                // sent.
                byte[] adv = CodelessUtil.hex2bytes(advDataValue);
                if (adv != null) {
                    commands.setAdvertisingData(adv);
                }
            }
        });

        new AdvDataInputFilter(responseData, applyResponseData);
        refreshResponseData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.getScanResponseData();
            }
        });
        applyResponseData.setEnabled(false);
        applyResponseData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                responseDataValue = responseData.getText().toString();
                byte[] resp = CodelessUtil.hex2bytes(responseDataValue);
                if (resp != null) {
                    commands.setScanResponseData(resp);
                }
            }
        });

        // With force true, every group whose support is known or unknown is requested again,
        // provided the device is ready and in command mode.
        refresh(true);
    }

    /**
     * Refreshes the parameters at the Codeless BLE tab.
     *
     * @param force whether to force a settings refresh
     */
    private void refresh(boolean force) {
        // commandMode is true only when the manager is ready and in command mode. Otherwise force
        // is cleared and no group sends a command; each group only shows cached values or disables
        // its views.
        boolean commandMode = false;
        if (!manager.isReady() || !manager.commandMode())
            force = false;
        else
            commandMode = true;

        // A request is sent only in command mode when support is unknown (null), or when support
        // is true and either force is set or nothing is cached. For example, in command mode with
        // connParamSupported null, the condition is false and getConnectionParameters is sent.
        // With the flag true, force false and validConnectionParameters true, the cached values
        // are shown instead.
        if (!commandMode || connParamSupported != null && (!connParamSupported || !force && validConnectionParameters)) {
            // If no values are cached and support is unknown, nothing happens here and the views
            // keep whatever they show.
            if (validConnectionParameters) {
                // Show cached values of connection parameters
                interval.setText(Integer.toString(intervalValue));
                latency.setText(Integer.toString(latencyValue));
                timeout.setText(Integer.toString(timeoutValue));
                connParamAction.setSelection(connParamActionValue);
            } else if (connParamSupported != null && !connParamSupported) {
                // Disable connection parameters UI
                disableConnectionParametersUI();
            }
        } else {
            // Refresh connection parameters
            commands.getConnectionParameters();
        }

        // Same decision as for connection parameters, with maxMtuValue != 0 standing in for
        // "cached".
        if (!commandMode || maxMtuSupported != null && (!maxMtuSupported || !force && maxMtuValue != 0)) {
            if (maxMtuValue != 0) {
                // Show cached values of MTU
                maxMtu.setText(Integer.toString(maxMtuValue));
            } else if (maxMtuSupported != null && !maxMtuSupported) {
                // Disable MTU UI
                disableMaxMtuUI();
            }
        } else {
            // Refresh MTU
            commands.getMaxMtu();
        }

        // Same decision again, using validDleValues as the cache flag.
        if (!commandMode || dleSupported != null && (!dleSupported || !force && validDleValues)) {
            if (validDleValues) {
                // Show cached values of data length extension
                dleEnabled.setChecked(dleEnabledValue);
                dleTxLength.setText(Integer.toString(dleTxLengthValue));
                dleRxLength.setText(Integer.toString(dleRxLengthValue));
            } else if (dleSupported != null && !dleSupported) {
                // Disable data length extension UI
                disableDleUI();
            }
        } else {
            // Refresh data length extension
            commands.getDataLength();
        }

        // Here a non-null advDataValue counts as cached. That includes text stored by the apply
        // handler that was never confirmed by the device.
        if (!commandMode || advDataSupported != null && (!advDataSupported || !force && advDataValue != null)) {
            if (advDataValue != null) {
                // Show cached values of advertising data
                advData.setText(advDataValue);
            } else if (advDataSupported != null && !advDataSupported) {
                // Disable advertising data UI
                disableAdvDataUI();
            }
        } else {
            // Refresh advertising data
            commands.getAdvertisingData();
        }

        // Same as advertising data, keyed on responseDataValue.
        if (!commandMode || responseDataSupported != null && (!responseDataSupported || !force && responseDataValue != null)) {
            if (responseDataValue != null) {
                // Show cached values of scan response data
                responseData.setText(responseDataValue);
            } else if (responseDataSupported != null && !responseDataSupported) {
                // Disable scan response data UI
                disableResponseDataUI();
            }
        } else {
            // Refresh scan response data
            commands.getScanResponseData();
        }
    }

    /**
     * Disables connection parameters UI.
     */
    private void disableConnectionParametersUI() {
        // Disables the refresh button too, so no further get command can be sent for this group
        // from the UI.
        interval.setEnabled(false);
        latency.setEnabled(false);
        timeout.setEnabled(false);
        connParamAction.setEnabled(false);
        refreshConnParams.setEnabled(false);
        applyConnParams.setEnabled(false);
    }

    /**
     * Disables MTU UI.
     */
    private void disableMaxMtuUI() {
        maxMtu.setEnabled(false);
        refreshMaxMtu.setEnabled(false);
        applyMaxMtu.setEnabled(false);
    }

    /**
     * Disables data length extension UI.
     */
    private void disableDleUI() {
        dleEnabled.setEnabled(false);
        dleTxLength.setEnabled(false);
        dleRxLength.setEnabled(false);
        refreshDle.setEnabled(false);
        applyDle.setEnabled(false);
    }

    /**
     * Disables advertising data UI.
     */
    private void disableAdvDataUI() {
        advData.setEnabled(false);
        refreshAdvData.setEnabled(false);
        applyAdvData.setEnabled(false);
    }

    /**
     * Disables scan response data UI.
     */
    private void disableResponseDataUI() {
        responseData.setEnabled(false);
        refreshResponseData.setEnabled(false);
        applyResponseData.setEnabled(false);
    }

    /**
     * Refreshes Codeless BLE UI on device ready.
     *
     * @param event CodelessEvent.Ready
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @SuppressWarnings("unused")
    public void onDeviceReady(CodelessEvent.Ready event) {
        // MAIN_ORDERED delivers on the main thread in posting order, so views can be changed
        // directly. A device becoming ready triggers a non-forced refresh, which requests only the
        // groups that have nothing cached or unknown support.
        if (manager != event.manager)
            return;

        refresh(false);
    }

    /**
     * Refreshes Codeless BLE UI on device mode change.
     *
     * @param event CodelessEvent.Mode
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @SuppressWarnings("unused")
    public void onModeChange(CodelessEvent.Mode event) {
        // A mode change may switch command mode on or off. refresh re-evaluates commandMode and
        // either sends requests or falls back to cached values.
        if (manager != event.manager)
            return;

        refresh(false);
    }

    /**
     * Received updated connection parameters.
     *
     * @param event CodelessEvent.ConnectionParameters
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @SuppressWarnings("unused")
    public void onConnectionParameters(CodelessEvent.ConnectionParameters event) {
        if (manager != event.manager)
            return;

        // setText runs the text through the field's input filter, which recolours the field and
        // sets the apply button from the received values. For example, an interval of 24 lies
        // inside 6–3200 and so counts as valid.
        connParamSupported = true;
        validConnectionParameters = true;
        intervalValue = event.interval;
        latencyValue = event.latency;
        timeoutValue = event.timeout;
        connParamActionValue = event.action;
        // The apply button is enabled only once all three filters have marked valid text. Setting
        // all three fields here does that when the received values are in range.
        interval.setText(Integer.toString(intervalValue));
        latency.setText(Integer.toString(latencyValue));
        timeout.setText(Integer.toString(timeoutValue));
        connParamAction.setSelection(connParamActionValue);
    }

    /**
     * Received MTU.
     *
     * @param event CodelessEvent.MaxMtu
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @SuppressWarnings("unused")
    public void onMaxMtu(CodelessEvent.MaxMtu event) {
        if (manager != event.manager)
            return;

        maxMtuSupported = true;
        maxMtuValue = event.mtu;
        // The value also passes through the 23–512 filter. A received 247 enables the apply
        // button, while a value outside that range turns the field red and disables the button.
        maxMtu.setText(Integer.toString(maxMtuValue));
    }

    /**
     * Received data length.
     *
     * @param event CodelessEvent.DataLengthEnable
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @SuppressWarnings("unused")
    public void onDataLength(CodelessEvent.DataLengthEnable event) {
        if (manager != event.manager)
            return;

        dleSupported = true;
        validDleValues = true;
        dleEnabledValue = event.enabled;
        dleTxLengthValue = event.txPacketLength;
        dleRxLengthValue = event.rxPacketLength;
        // Only the two lengths have filters; the switch is set directly.
        dleEnabled.setChecked(dleEnabledValue);
        dleTxLength.setText(Integer.toString(dleTxLengthValue));
        dleRxLength.setText(Integer.toString(dleRxLengthValue));
    }

    /**
     * Received advertising data.
     *
     * @param event CodelessEvent.AdvertisingData
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @SuppressWarnings("unused")
    public void onAdvertisingData(CodelessEvent.AdvertisingData event) {
        if (manager != event.manager)
            return;

        advDataSupported = true;
        // The hex text from hexArray is cached and shown. AdvDataInputFilter then accepts it only
        // if it contains hex digits, spaces and "0x" prefixes.
        advDataValue = CodelessUtil.hexArray(event.data);
        advData.setText(advDataValue);
    }

    /**
     * Received scan response data.
     *
     * @param event CodelessEvent.ScanResponseData
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @SuppressWarnings("unused")
    public void onResponseData(CodelessEvent.ScanResponseData event) {
        if (manager != event.manager)
            return;

        responseDataSupported = true;
        responseDataValue = CodelessUtil.hexArray(event.data);
        responseData.setText(responseDataValue);
    }

    /**
     * Received a command error.
     *
     * @param event CodelessEvent.CommandError
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @SuppressWarnings("unused")
    public void onCommandError(CodelessEvent.CommandError event) {
        if (manager != event.manager)
            return;

        // Only commands that were not parsed and whose peer is flagged invalid mark a group
        // unsupported. Other errors, and command IDs not listed in the switch, leave the state
        // unchanged.
        if (!event.command.isParsed() && event.command.isPeerInvalid()) {
            switch (event.command.getCommandID()) {
                case CONPAR:
                    connParamSupported = false;
                    disableConnectionParametersUI();
                    break;
                case MAXMTU:
                    maxMtuSupported = false;
                    disableMaxMtuUI();
                    break;
                case DLEEN:
                    dleSupported = false;
                    disableDleUI();
                    break;
                case ADVDATA:
                    advDataSupported = false;
                    disableAdvDataUI();
                    break;
                case ADVRESP:
                    responseDataSupported = false;
                    disableResponseDataUI();
                    break;
            }
        }
    }

    /**
     * Input filter base class.
     */
    private abstract class InputFilterBase implements InputFilter {
        /**
         * Shared state for one field: the field, the apply button it controls, the original text
         * colours and whether its current text is valid. valid starts false.
         */
        protected EditText editText;
        protected IconicsImageButton button;
        protected ColorStateList colors;
        protected int errorColor;
        protected boolean valid;

        public InputFilterBase(EditText editText, IconicsImageButton button) {
            this.editText = editText;
            this.button = button;

            // The original colour list is saved before any error colour is applied, so a valid
            // value can restore it.
            colors = editText.getTextColors();
            errorColor = AppUtil.getColorResource(editText.getResources(), R.color.invalid_input);
            // setFilters replaces any filters the EditText already had with this one.
            editText.setFilters(new InputFilter[]{this});
        }

        /**
         * Builds the text as it would read after the edit: dest up to dstart, then the new source
         * characters, then dest from dend. For example, with dest "12" and "3" inserted at 2
         * (dstart = dend = 2), the result is "123".
         */
        protected String getText(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
        }

        /**
         * The result is stored in valid so the group subclasses can check sibling fields.
         */
        protected void updateUi(boolean valid) {
            this.valid = valid;
            if (valid) {
                editText.setTextColor(colors);
                button.setEnabled(true);
            } else {
                editText.setTextColor(errorColor);
                button.setEnabled(false);
            }
        }
    }

    /**
     * Number min-max input filter.
     */
    private class NumberMinMaxInputFilter extends InputFilterBase {
        private int min, max;

        public NumberMinMaxInputFilter(EditText editText, IconicsImageButton button, int min, int max) {
            super(editText, button);
            this.min = min;
            this.max = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                String input = getText(source, start, end, dest, dstart, dend);
                // An empty field is allowed, so the user can clear it, but it disables the apply
                // button.
                if (input.isEmpty())
                    updateUi(false);
                else {
                    int value = Integer.parseInt(input);
                    updateUi(value >= min && value <= max);
                }
            } catch (NumberFormatException error) {
                return dest.subSequence(dstart, dend);
            }
            return null;
        }
    }

    /**
     * Connection parameter input filter.
     */
    private class ConnectionParameterInputFilter extends NumberMinMaxInputFilter {
        public ConnectionParameterInputFilter(EditText editText, IconicsImageButton button, int min, int max) {
            super(editText, button, min, max);
        }

        @Override
        protected void updateUi(boolean valid) {
            // The base call sets this field's colour and may enable the shared button. The loop
            // then disables the button if any sibling is invalid. Because valid starts false, a
            // field that has never been edited or set keeps the button disabled.
            super.updateUi(valid);
            if (connParamInputFilters != null) {
                for (ConnectionParameterInputFilter filter : connParamInputFilters) {
                    if (!filter.valid) {
                        button.setEnabled(false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Data length extension input filter.
     */
    private class DleValueInputFilter extends NumberMinMaxInputFilter {
        public DleValueInputFilter(EditText editText, IconicsImageButton button, int min, int max) {
            super(editText, button, min, max);
        }

        @Override
        protected void updateUi(boolean valid) {
            // Same group check as for connection parameters, over the two data length fields.
            super.updateUi(valid);
            if (dleValueInputFilters != null) {
                for (DleValueInputFilter filter : dleValueInputFilters) {
                    if (!filter.valid) {
                        button.setEnabled(false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Advertising data input filter.
     */
    public class AdvDataInputFilter extends InputFilterBase {
        public AdvDataInputFilter(EditText editText, IconicsImageButton button) {
            super(editText, button);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Every "0x" is removed before checking, so prefixed bytes are accepted. The original
            // text with prefixes stays in the field; only the check uses the stripped string.
            String input = getText(source, start, end, dest, dstart, dend).replace("0x", "");
            // The edit is rejected if the text contains any character other than a hex digit or a
            // space.
            if (input.matches(".*[^a-fA-F0-9 ].*"))
                return dest.subSequence(dstart, dend);
            // Characters are allowed, but the apply button is enabled only when hex2bytes can
            // convert the whole stripped text.
            updateUi(CodelessUtil.hex2bytes(input) != null);
            return null;
        }
    }
}
