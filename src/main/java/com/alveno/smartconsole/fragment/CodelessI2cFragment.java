/*
 * Drives an I2C tool screen for a device reached through a CodelessManager: the user assigns two
 * GPIO pins to SCL and SDA, applies a bus configuration, scans for peripheral addresses, then
 * writes or reads registers. Button handlers send commands through the manager's command factory,
 * and the results arrive later through EventBus subscribers, each of which drops events from any
 * other manager. The subscribers and handlers share the pin list gpioConfig, the scl and sda
 * entries within it, and the configured flag. The read/write panel is shown only while all three
 * are set. onActivityCreated relies on the views that onViewCreated has already looked up.
 */
package com.alveno.smartconsole.fragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessCommands;
import com.alveno.codelesslib.CodelessEvent.CommandError;
import com.alveno.codelesslib.CodelessEvent.CommandSuccess;
import com.alveno.codelesslib.CodelessEvent.I2cConfig;
import com.alveno.codelesslib.CodelessEvent.I2cRead;
import com.alveno.codelesslib.CodelessEvent.I2cScan;
import com.alveno.codelesslib.CodelessEvent.IoConfig;
import com.alveno.codelesslib.CodelessEvent.IoConfigSet;
import com.alveno.codelesslib.CodelessEvent.Mode;
import com.alveno.codelesslib.CodelessEvent.Ready;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;
import com.alveno.codelesslib.CodelessProfile.GPIO;
import com.alveno.codelesslib.command.CodelessCommand;
import com.alveno.codelesslib.command.I2cScanCommand.I2cDevice;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.mikepenz.iconics.view.IconicsImageButton;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the activity's back-press hook so that the back key closes an open address list
 * before anything else.
 */
public class CodelessI2cFragment extends Fragment implements DeviceActivity.OnBackPressed {

    private static final String TAG = "CodelessI2cFragment";
    private CodelessManager manager;
    private CodelessCommands commands;
    private ScrollView scroll;
    private View i2cContainer;
    private EditText address;
    private ListView addressList;
    private View hideAddressList;
    /**
     * Backing list of addressAdapter. Clearing or adding through the adapter changes this list.
     * Because it is created only when null, earlier scan results survive when the view is rebuilt.
     */
    private ArrayList<String> devices;
    private ArrayAdapter<String> addressAdapter;
    private Button scan;
    private Button write;
    private Button read;
    private EditText writeRegister;
    private EditText writeValue;
    private EditText readRegister;
    private EditText readBytes;
    private TextView readValue;
    private Spinner sclSpinner;
    private Spinner sdaSpinner;
    private IconicsImageButton refreshGpio;
    private IconicsImageButton applyGpio;
    /**
     * Pins in device order. Spinner position p maps to gpioConfig index p - 1, and position 0
     * means no pin.
     */
    private ArrayList<GPIO> gpioConfig;
    /**
     * scl and sda refer to elements of gpioConfig itself, not copies, so setting a function on
     * them also changes the list. Each is null while no pin is chosen for that role.
     */
    private GPIO sda;
    private GPIO scl;
    private Spinner addressSize;
    private Spinner bitrate;
    private Spinner registerSize;
    private IconicsImageButton applyConfig;
    /**
     * Set only by an I2cConfig event. It is cleared when Apply is pressed or when an I2CCFG
     * command fails.
     */
    private boolean configured;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The registration lasts from onCreate to onDestroy, so events can arrive while no view
        // exists. The isRegistered check prevents the exception EventBus throws on a second
        // register call.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // With manager null, every subscriber's identity check fails, so late events are ignored.
        manager = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_codeless_i2c, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        scroll = view.findViewById(R.id.scroll);
        i2cContainer = view.findViewById(R.id.i2cContainer);
        scan = view.findViewById(R.id.i2cScan);
        write = view.findViewById(R.id.i2cWrite);
        read = view.findViewById(R.id.i2cRead);
        address = view.findViewById(R.id.i2cAddress);
        addressList = view.findViewById(R.id.i2cAddressList);
        hideAddressList = view.findViewById(R.id.hideI2cAddressList);
        writeRegister = view.findViewById(R.id.i2cWriteRegister);
        writeValue = view.findViewById(R.id.i2cWriteValue);
        readRegister = view.findViewById(R.id.i2cReadRegister);
        readBytes = view.findViewById(R.id.i2cReadBytes);
        readValue = view.findViewById(R.id.i2cReadValue);
        sclSpinner = view.findViewById(R.id.i2cScl);
        sdaSpinner = view.findViewById(R.id.i2cSda);
        refreshGpio = view.findViewById(R.id.refreshGpio);
        applyGpio = view.findViewById(R.id.applyGpio);
        addressSize = view.findViewById(R.id.i2cAddressSize);
        bitrate = view.findViewById(R.id.i2cBitrate);
        registerSize = view.findViewById(R.id.i2cRegisterSize);
        applyConfig = view.findViewById(R.id.applyConfiguration);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a DeviceActivity, or this cast throws.
        manager = ((DeviceActivity) getActivity()).getManager();
        commands = manager.getCommandFactory();

        if (devices == null)
            devices = new ArrayList<>();
        addressAdapter = new ArrayAdapter<>(getContext(), R.layout.command_history_item, devices);
        addressList.setAdapter(addressAdapter);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                address.setText(addressAdapter.getItem(position));
                // Fills in the address first and collapses the list 100 ms later instead of inside
                // the click callback.
                addressList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setAddressListVisibility(false);
                    }
                }, 100);
            }
        });
        hideAddressList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAddressListVisibility(false);
            }
        });
        // Each filter checks every keystroke against the text the field would hold after it, as
        // built by InputFilterBase.getText.
        address.setFilters(new InputFilter[]{new AddressInputFilter()});
        writeRegister.setFilters(new InputFilter[]{new NumberInputFilter()});
        writeValue.setFilters(new InputFilter[]{new NumberInputFilter()});
        readRegister.setFilters(new InputFilter[]{new NumberInputFilter()});
        readBytes.setFilters(new InputFilter[]{new NumberInputFilter()});
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commands.i2cScan();
            }
        });
        write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Integer.decode accepts decimal, 0x or # hex and leading-zero octal. For
                    // example, "0x50" gives 80 and "010" gives 8. Empty or malformed text throws,
                    // and the click then sends nothing.
                    int peer = Integer.decode(address.getText().toString());
                    int register = Integer.decode(writeRegister.getText().toString());
                    int value = Integer.decode(writeValue.getText().toString());
                    commands.i2cWrite(peer, register, value);
                } catch (NumberFormatException e) { }
            }
        });
        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int peer = Integer.decode(address.getText().toString());
                    int register = Integer.decode(readRegister.getText().toString());
                    // If the byte count is empty, the overload without a length is used.
                    if (readBytes.getText().length() > 0) {
                        int length = Integer.decode(readBytes.getText().toString());
                        commands.i2cRead(peer, register, length);
                    } else
                        commands.i2cRead(peer, register);
                } catch (NumberFormatException e) { }
            }
        });

        // When nested in CodelessPeripheralsFragment, this reuses the parent's pin configuration.
        // Otherwise it asks the device only if it is ready and in command mode, and the reply
        // arrives in onIoConfig.
        if (getParentFragment() instanceof CodelessPeripheralsFragment)
            gpioConfig = GPIO.updateConfig(gpioConfig, ((CodelessPeripheralsFragment) getParentFragment()).getConfiguration());
        else if (manager.isReady() && manager.commandMode())
            commands.readIoConfig();
        // Keeps gpioConfig non-null so that refreshGpios and the Apply handler can iterate and
        // index it.
        if (gpioConfig == null)
            gpioConfig = new ArrayList<>();
        sclSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Apply is enabled only when both spinners hold a real pin and the two pins
                // differ. For example, SCL at position 3 and SDA at position 3 leaves it disabled.
                applyGpio.setEnabled(position != 0 && sdaSpinner.getSelectedItemPosition() != 0 && position != sdaSpinner.getSelectedItemPosition());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        sdaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyGpio.setEnabled(position != 0 && sclSpinner.getSelectedItemPosition() != 0 && position != sclSpinner.getSelectedItemPosition());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        refreshGpio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commands.readIoConfig();
            }
        });
        applyGpio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sclSpinner.getSelectedItemPosition() == 0 || sdaSpinner.getSelectedItemPosition() == 0)
                    return;
                // IO function codes: 0 = unassigned, 7 = I2C SCL, 8 = I2C SDA
                if (scl != null)
                    scl.function = 0;
                if (sda != null)
                    sda.function = 0;
                // Spinner position minus one gives the gpioConfig entry, copied with the I2C
                // function. The old pins were set to function 0 just above, so refreshGpios may
                // replace them once the device confirms.
                GPIO gpioScl = new GPIO(gpioConfig.get(sclSpinner.getSelectedItemPosition() - 1), GPIO.I2C_CLK);
                GPIO gpioSda = new GPIO(gpioConfig.get(sdaSpinner.getSelectedItemPosition() - 1), GPIO.I2C_SDA);
                // The two commands go out back to back, and each confirmation comes back as its
                // own IoConfigSet event.
                commands.setIoConfig(gpioScl);
                commands.setIoConfig(gpioSda);
            }
        });

        ArrayAdapter<CharSequence> addressSizeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.address_size_spinner_items, android.R.layout.simple_spinner_item);
        addressSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        addressSize.setAdapter(addressSizeAdapter);

        ArrayAdapter<CharSequence> bitrateAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.bitrate_spinner_items, android.R.layout.simple_spinner_item);
        bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrate.setAdapter(bitrateAdapter);

        ArrayAdapter<CharSequence> registerSizeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.register_size_spinner_items, android.R.layout.simple_spinner_item);
        registerSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        registerSize.setAdapter(registerSizeAdapter);
        applyConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag keeps the panel hidden on any later refresh until an I2cConfig
                // event confirms the new settings.
                configured = false;
                // Each spinner label is reduced to its digits before parsing, so a label such as
                // "100 kHz" becomes 100. Every label must therefore contain digits.
                int addressBits = Integer.parseInt(((String) addressSize.getSelectedItem()).replaceAll("\\D",""));
                int clockKHz = Integer.parseInt(((String) bitrate.getSelectedItem()).replaceAll("\\D",""));
                int registerBits = Integer.parseInt(((String) registerSize.getSelectedItem()).replaceAll("\\D",""));
                commands.setI2cConfig(addressBits, clockKHz, registerBits);
            }
        });

        // The first fill uses whatever gpioConfig holds at this point, which may be empty until
        // the IoConfig reply arrives.
        refreshGpios(true);
    }

    /**
     * With refreshList true, this rebuilds both spinner adapters and picks scl and sda again from
     * scratch. With false, it keeps the current picks and replaces only one that is null or has
     * function 0. The first pin found with the matching function wins, because later matches see a
     * pick whose function is not 0.
     */
    private void refreshGpios(boolean refreshList) {
        if (refreshList) {
            // Returns before changing scl or sda when the fragment is detached, since the adapter
            // needs a Context.
            if (getContext() == null)
                return;
            ArrayList<String> gpioItems = new ArrayList<>();
            for (GPIO gpio : gpioConfig)
                gpioItems.add(gpio.name());
            CodelessPeripheralsFragment.GpioAdapter gpioAdapter = new CodelessPeripheralsFragment.GpioAdapter(getContext(), gpioItems);
            sclSpinner.setAdapter(gpioAdapter);
            sdaSpinner.setAdapter(gpioAdapter);
        }
        if (refreshList) {
            sda = null;
            scl = null;
        }
        for (GPIO gpio : gpioConfig) {
            if (gpio.function == GPIO.I2C_CLK) {
                if (scl == null || scl.function == 0)
                    scl = gpio;
            } else if (gpio.function == GPIO.I2C_SDA) {
                if (sda == null || sda.function == 0)
                    sda = gpio;
            }
        }
        Log.d(TAG, "SCL=" + scl + " SDA=" + sda);
        // indexOf compares with equals, and the +1 skips the no-pin slot. For example, scl at
        // index 2 selects position 3, and a null pick selects 0.
        sclSpinner.setSelection(scl != null ? gpioConfig.indexOf(scl) + 1 : 0);
        sdaSpinner.setSelection(sda != null ? gpioConfig.indexOf(sda) + 1 : 0);
        updateI2cUI();
    }

    private void updateI2cUI() {
        // The panel needs SDA, SCL and a confirmed configuration together. Losing any one of them
        // hides it.
        i2cContainer.setVisibility(sda != null && scl != null && configured ? View.VISIBLE : View.GONE);
    }

    private void setAddressListVisibility(boolean visible) {
        // Returns early when the list is already in the requested state, so the Y shift below is
        // never applied twice in the same direction.
        if (addressList.getVisibility() == (visible ? View.VISIBLE : View.GONE))
            return;
        hideAddressList.setVisibility(visible ? View.VISIBLE : View.GONE);

        // The scroll offset is captured once, in a final variable, so the end action can undo
        // exactly the same shift. For example, with scrollY 150 the list moves up 150 when shown
        // and back down 150 after the fade-out ends.
        final int adjust = scroll.getScrollY();
        if (visible) {
            addressList.setAlpha(0);
            addressList.setY(addressList.getY() - adjust);
            addressList.setVisibility(View.VISIBLE);
            addressList.animate().setDuration(200).alpha(1);
        } else {
            addressList.animate().setDuration(200).alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    addressList.setVisibility(View.GONE);
                    addressList.setY(addressList.getY() + adjust);
                }
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press only while the address list is open.
        if (addressList.getVisibility() == View.VISIBLE) {
            setAddressListVisibility(false);
            return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDeviceReady(Ready event) {
        if (manager != event.manager)
            return;
        // Standalone use only, since a parent CodelessPeripheralsFragment supplies the
        // configuration when nested. The pin list is then re-read each time the device becomes
        // ready in command mode.
        if (!(getParentFragment() instanceof CodelessPeripheralsFragment) && manager.commandMode())
            commands.readIoConfig();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onModeChange(Mode event) {
        if (manager != event.manager)
            return;
        // Re-reads pins when the device switches into command mode.
        if (!(getParentFragment() instanceof CodelessPeripheralsFragment) && event.command)
            commands.readIoConfig();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIoConfig(IoConfig event) {
        if (manager != event.manager)
            return;
        // Merges the reported configuration into the existing list, then rebuilds the spinners and
        // the scl and sda picks.
        gpioConfig = GPIO.updateConfig(gpioConfig, event.configuration);
        refreshGpios(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIoConfigSet(IoConfigSet event) {
        if (manager != event.manager)
            return;
        // indexOf compares with equals, and a confirmation for a pin not in the list is ignored.
        int index = gpioConfig.indexOf(event.gpio);
        if (index == -1)
            return;
        // An I2C function may belong to only one pin, so any pin already holding it is cleared
        // first. For example, confirming a new SCL pin unassigns the old SCL pin.
        if (event.gpio.isI2c())
            for (GPIO gpio : gpioConfig)
                if (gpio.function == event.gpio.function)
                    gpio.function = 0;
        // Drops a pick that no longer carries its role, so refreshGpios(false) can choose a
        // replacement.
        if (event.gpio.equals(scl) && event.gpio.function != GPIO.I2C_CLK)
            scl = null;
        if (event.gpio.equals(sda) && event.gpio.function != GPIO.I2C_SDA)
            sda = null;
        gpioConfig.get(index).function = event.gpio.function;
        // Passes false to keep the existing adapters and the picks that are still valid.
        refreshGpios(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onI2cConfig(I2cConfig event) {
        if (manager != event.manager)
            return;
        configured = true;
        updateI2cUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onI2cScan(I2cScan event) {
        if (manager != event.manager)
            return;
        // Rebuilds the address list, and with it devices, from this scan only.
        addressAdapter.clear();
        for (I2cDevice device : event.devices)
            addressAdapter.add(device.addressString());
        if (!addressAdapter.isEmpty()) {
            // A single result with an empty address field is filled in directly. Any other
            // non-empty result opens the list for the user to choose.
            if (addressAdapter.getCount() == 1 && address.getText().toString().isEmpty())
                address.setText(addressAdapter.getItem(0));
            else
                setAddressListVisibility(true);
        } else if (getContext() != null)
            Toast.makeText(getContext(), R.string.i2c_scan_no_devices_msg, Toast.LENGTH_SHORT).show();
        updateI2cUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onI2cRead(I2cRead event) {
        if (manager != event.manager)
            return;
        StringBuilder value = new StringBuilder();
        // Values below 0x100 get two hex digits and larger ones four, joined by spaces. For
        // example, 7 and 0x1A2 give "0x07 0x01A2".
        for (int v : event.data)
            value.append(String.format(Locale.US, v < 0x100 ? "0x%02X" : "0x%04X", v)).append(" ");
        // Removes the trailing space. No data gives an empty field.
        readValue.setText(value.length() > 0 ? value.substring(0, value.length() - 1) : "");
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCommandSuccess(CommandSuccess event) {
        if (manager != event.manager)
            return;
        if (event.command.getCommandID() == CommandID.I2CWRITE && getContext() != null)
            Toast.makeText(getContext(), R.string.i2c_write_success_msg, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCommandError(CommandError event) {
        if (manager != event.manager)
            return;
        // Command IDs not listed here are ignored.
        switch (event.command.getCommandID()) {
            case IOCFG:
                // The pin change was rejected, so the spinners are re-synced from gpioConfig and
                // the current picks.
                refreshGpios(false);
                showUnsupportedCommand(event.command);
                break;
            case I2CCFG:
                configured = false;
                updateI2cUI();
                showUnsupportedCommand(event.command);
                break;
            case I2CREAD:
                // Clears the previous result so that a failed read does not show stale data.
                readValue.setText("");
                showUnsupportedCommand(event.command);
                break;
            case I2CWRITE:
            case I2CSCAN:
                showUnsupportedCommand(event.command);
                break;
        }
    }

    private void showUnsupportedCommand(CodelessCommand command) {
        // The toast appears only when the command reports that it was not parsed and isPeerInvalid
        // returns true, and a Context exists.
        if (!command.isParsed() && command.isPeerInvalid() && getContext() != null)
            Toast.makeText(getContext(), R.string.command_not_supported_msg, Toast.LENGTH_SHORT).show();
    }

    private abstract class InputFilterBase implements InputFilter {
        /**
         * Builds the text as it would be after the edit: the part of dest before dstart, then the
         * inserted slice of source, then the part of dest from dend on. For example, dest "0x1"
         * with "F" inserted at position 3 gives "0x1F".
         */
        protected String getText(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() +
                    dest.subSequence(dend, dest.length()).toString();
        }
    }

    private class AddressInputFilter extends InputFilterBase {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                String text = getText(source, start, end, dest, dstart, dend);
                // Empty text and a bare "0x" are accepted as intermediate states, and any other
                // text must decode. Returning null accepts the edit. Returning the replaced span
                // of dest keeps the field unchanged, which rejects the edit.
                if (!text.isEmpty() && !text.equalsIgnoreCase("0x"))
                    Integer.decode(text);
                enableButtons(text);
                return null;
            } catch (NumberFormatException e) {
                // When an edit is rejected, the buttons are reset from the field's unchanged text.
                enableButtons(address.getText().toString());
            }
            return dest.subSequence(dstart, dend);
        }

        private void enableButtons(String text) {
            boolean enabled = !text.isEmpty();
            if (enabled) {
                try {
                    // The address must decode to a value above zero, so "0" or "0x" disables both
                    // Read and Write.
                    enabled = Integer.decode(text) > 0;
                } catch (NumberFormatException e) {
                    enabled = false;
                }
            }
            write.setEnabled(enabled);
            read.setEnabled(enabled);
        }
    }

    private class NumberInputFilter extends InputFilterBase {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Applies the same acceptance rule as AddressInputFilter but leaves the buttons alone.
            try {
                String text = getText(source, start, end, dest, dstart, dend);
                if (!text.isEmpty() && !text.equalsIgnoreCase("0x"))
                    Integer.decode(text);
                return null;
            } catch (NumberFormatException e) { }
            return dest.subSequence(dstart, dend);
        }
    }

}
