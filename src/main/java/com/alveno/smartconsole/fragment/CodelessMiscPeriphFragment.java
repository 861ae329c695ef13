/*
 * Flow control tab inside CodelessPeripheralsFragment. onActivityCreated takes the device's
 * CodelessManager and the parent's pin list, wires the refresh and apply buttons, and asks for the
 * current setting when the device is in command mode. Replies come back as EventBus events for
 * this manager. A FlowControl event stores the RTS and CTS pins and selects them; an IoConfig
 * event replaces the pin list and rebuilds both spinners, reselecting the stored pins. Spinner
 * positions are offset by one from gpioConfig, with position 0 meaning no pin.
 */
package com.alveno.smartconsole.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessCommands;
import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.GPIO;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The misc tab of CodelessPeripheralsFragment: reads and sets the UART flow control, with its RTS
 * and CTS pins chosen from the parent's IO configuration as the I2C and SPI tabs choose theirs.
 */
public class CodelessMiscPeriphFragment extends Fragment {

    private CodelessManager manager;
    private CodelessCommands commands;
    /**
     * Pin list behind both spinners; GPIO.updateConfig merges each new configuration into it.
     */
    private ArrayList<GPIO> gpioConfig;
    // The pins of the last flow control read or set
    private GPIO rts, cts;

    private Switch enabled;
    private Spinner rtsSpinner, ctsSpinner;
    private View refresh, apply;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        manager = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_codeless_misc_periph, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        enabled = view.findViewById(R.id.flowControlEnabled);
        rtsSpinner = view.findViewById(R.id.flowControlRts);
        ctsSpinner = view.findViewById(R.id.flowControlCts);
        refresh = view.findViewById(R.id.refreshFlowControl);
        apply = view.findViewById(R.id.applyFlowControl);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views looked up in onViewCreated are used here, which relies on onViewCreated
        // running before onActivityCreated.
        manager = ((DeviceActivity) getActivity()).getManager();
        commands = manager.getCommandFactory();
        // On first use gpioConfig is null, and updateConfig then returns the parent's list itself.
        gpioConfig = GPIO.updateConfig(gpioConfig, ((CodelessPeripheralsFragment) getParentFragment()).getConfiguration());

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The answer comes back as a FlowControl event, handled by onFlowControl.
                commands.getFlowControl();
            }
        });
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 is the "not set" entry, so list indices are one less.
                int rtsPosition = rtsSpinner.getSelectedItemPosition();
                int ctsPosition = ctsSpinner.getSelectedItemPosition();
                // Nothing is sent until both pins are chosen. For example, RTS at position 3 and
                // CTS at position 1 send gpioConfig entries 2 and 0.
                if (rtsPosition != 0 && ctsPosition != 0)
                    commands.setFlowControl(enabled.isChecked(), gpioConfig.get(rtsPosition - 1), gpioConfig.get(ctsPosition - 1));
            }
        });

        refreshGpios();
        // The first read is sent only for a ready manager in command mode; otherwise the switch
        // and spinners stay as they are until refresh is pressed.
        if (manager.isReady() && manager.commandMode())
            commands.getFlowControl();
    }

    private void refreshGpios() {
        ArrayList<String> names = new ArrayList<>();
        for (GPIO gpio : gpioConfig)
            names.add(gpio.name());
        // One adapter serves both spinners, since they list the same pins.
        CodelessPeripheralsFragment.GpioAdapter adapter = new CodelessPeripheralsFragment.GpioAdapter(getContext(), names);
        rtsSpinner.setAdapter(adapter);
        ctsSpinner.setAdapter(adapter);
        // A new adapter resets the selection, so the stored pins are selected again.
        showPins();
    }

    private void showPins() {
        // indexOf gives -1 for a pin that is not in the list or not read yet, which selects
        // position 0; a pin at index 4 selects position 5.
        rtsSpinner.setSelection(gpioConfig.indexOf(rts) + 1);
        ctsSpinner.setSelection(gpioConfig.indexOf(cts) + 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIoConfig(CodelessEvent.IoConfig event) {
        // Events for other managers are ignored.
        if (manager != event.manager)
            return;
        gpioConfig = GPIO.updateConfig(gpioConfig, event.configuration);
        refreshGpios();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onFlowControl(CodelessEvent.FlowControl event) {
        if (manager != event.manager)
            return;
        enabled.setChecked(event.enabled);
        rts = event.rtsGpio;
        cts = event.ctsGpio;
        showPins();
    }
}
