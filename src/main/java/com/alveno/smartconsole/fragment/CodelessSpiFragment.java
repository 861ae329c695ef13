/*
 * Lets the user run SPI on the connected device. The user picks which four GPIO pins act as CLK,
 * CS, MOSI and MISO, sets clock, mode and word size, and then issues write, read and transfer
 * commands. Commands go out through the manager's command factory, and replies come back later as
 * EventBus events, each ignored unless it carries this fragment's manager. The shared state is the
 * gpioConfig list: each spinner position is list index plus one, and clk, cs, mosi and miso point
 * to entries in that list. The SPI controls appear only once all four roles are assigned and a SPI
 * configuration reply has arrived.
 */
package com.alveno.smartconsole.fragment;

import android.content.Context;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessCommands;
import com.alveno.codelesslib.CodelessEvent.CommandError;
import com.alveno.codelesslib.CodelessEvent.CommandSuccess;
import com.alveno.codelesslib.CodelessEvent.IoConfig;
import com.alveno.codelesslib.CodelessEvent.IoConfigSet;
import com.alveno.codelesslib.CodelessEvent.Mode;
import com.alveno.codelesslib.CodelessEvent.Ready;
import com.alveno.codelesslib.CodelessEvent.SpiConfig;
import com.alveno.codelesslib.CodelessEvent.SpiRead;
import com.alveno.codelesslib.CodelessEvent.SpiTransfer;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.GPIO;
import com.alveno.codelesslib.command.CodelessCommand;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.mikepenz.iconics.view.IconicsImageButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.alveno.codelesslib.CodelessProfile.CommandID.SPIWR;

public class CodelessSpiFragment extends Fragment {

    private static final String TAG = "CodelessSpiFragment";

    private CodelessManager manager;
    private CodelessCommands commands;

    /**
     * Tri-state: null until the device answers, true after a SpiConfig event, false after a SPICFG
     * error; refresh stops asking once it is false.
     */
    private Boolean configSupported;

    /**
     * Set true by the first SpiConfig event and never cleared here; updateSpiUI needs it to show
     * the SPI area.
     */
    private boolean validConfig;

    private View spiContainer;

    private Button write;
    private Button read;
    private Button transfer;
    private EditText writeValue;
    private EditText readBytes;
    private EditText transferValue;
    private TextView readValue;

    private Spinner clkSpinner;
    private Spinner csSpinner;
    private Spinner mosiSpinner;
    private Spinner misoSpinner;
    private IconicsImageButton refreshGpio;
    private IconicsImageButton applyGpio;

    private Spinner clockFrequency;
    private Spinner spiMode;
    private Spinner wordSize;
    private IconicsImageButton refreshConfig;
    private IconicsImageButton applyConfig;

    /**
     * Pin list reported by the device or parent; spinner position p maps to entry p - 1.
     */
    private ArrayList<GPIO> gpioConfig;
    /**
     * Role assignments reference entries of gpioConfig, so changing an entry's function changes
     * what these see; null means the role is unassigned.
     */
    private GPIO clk;
    private GPIO cs;
    private GPIO mosi;
    private GPIO miso;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws if a subscriber registers twice, hence the check.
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
        return inflater.inflate(R.layout.fragment_codeless_spi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        spiContainer = view.findViewById(R.id.spiContainer);

        write = view.findViewById(R.id.spiWrite);
        read = view.findViewById(R.id.spiRead);
        transfer = view.findViewById(R.id.spiTransfer);
        writeValue = view.findViewById(R.id.spiWriteValue);
        readBytes = view.findViewById(R.id.spiReadBytes);
        transferValue = view.findViewById(R.id.spiTransferValue);
        readValue = view.findViewById(R.id.spiReadValue);

        clkSpinner = view.findViewById(R.id.spiClk);
        csSpinner = view.findViewById(R.id.spiCs);
        mosiSpinner = view.findViewById(R.id.spiMosi);
        misoSpinner = view.findViewById(R.id.spiMiso);
        refreshGpio = view.findViewById(R.id.refreshSpiGpio);
        applyGpio = view.findViewById(R.id.applySpiGpio);

        clockFrequency = view.findViewById(R.id.spiClockFrequency);
        spiMode = view.findViewById(R.id.spiOperationMode);
        wordSize = view.findViewById(R.id.spiWordSize);
        refreshConfig = view.findViewById(R.id.refreshSpiConfiguration);
        applyConfig = view.findViewById(R.id.applySpiConfiguration);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be a DeviceActivity; every listener below uses the commands
        // factory fetched here.
        manager = ((DeviceActivity) getActivity()).getManager();
        commands = manager.getCommandFactory();

        // Filters reject any keystroke that would leave invalid text, so the click handlers see
        // only hex strings or decodable numbers.
        writeValue.setFilters(new InputFilter[]{new HexStringInputFilter()});
        readBytes.setFilters(new InputFilter[]{new NumberInputFilter()});
        transferValue.setFilters(new InputFilter[]{new HexStringInputFilter()});

        write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text goes out unchanged, optional 0x prefix included; an empty field is sent as
                // an empty string.
                commands.spiWrite(writeValue.getText().toString());
            }
        });

        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Integer.decode reads decimal, 0x hex and leading-zero octal, so "010" requests 8
                // bytes; empty or "0x" throws and the click does nothing.
                try { commands.spiRead(Integer.decode(readBytes.getText().toString())); }
                catch (NumberFormatException ignored) { }
            }
        });

        transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.spiTransfer(transferValue.getText().toString());
            }
        });

        // Nested inside the peripherals screen, pins come from the parent's stored configuration;
        // standalone, a read is requested and its answer arrives in onIoConfig.
        Fragment parent = getParentFragment();
        if (parent instanceof CodelessPeripheralsFragment)
            gpioConfig = GPIO.updateConfig(gpioConfig, ((CodelessPeripheralsFragment) parent).getConfiguration());
        else if (manager.isReady() && manager.commandMode())
            commands.readIoConfig();
        // An empty list keeps refreshGpios and the index lookups working before any configuration
        // arrives.
        if (gpioConfig == null)
            gpioConfig = new ArrayList<>();

        clkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The changed spinner's position comes from the callback argument; apply is
                // enabled only when all four choices are non-empty and pairwise different.
                applyGpio.setEnabled(distinctValues(new int[]{
                        position,
                        csSpinner.getSelectedItemPosition(),
                        mosiSpinner.getSelectedItemPosition(),
                        misoSpinner.getSelectedItemPosition()}));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        csSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyGpio.setEnabled(distinctValues(new int[]{
                        clkSpinner.getSelectedItemPosition(),
                        position,
                        mosiSpinner.getSelectedItemPosition(),
                        misoSpinner.getSelectedItemPosition()}));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        mosiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyGpio.setEnabled(distinctValues(new int[]{
                        clkSpinner.getSelectedItemPosition(),
                        csSpinner.getSelectedItemPosition(),
                        position,
                        misoSpinner.getSelectedItemPosition()}));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        misoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyGpio.setEnabled(distinctValues(new int[]{
                        clkSpinner.getSelectedItemPosition(),
                        csSpinner.getSelectedItemPosition(),
                        mosiSpinner.getSelectedItemPosition(),
                        position}));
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
                // Any empty choice aborts, because position - 1 below would be -1.
                if (clkSpinner.getSelectedItemPosition() == 0 || csSpinner.getSelectedItemPosition() == 0 ||
                        mosiSpinner.getSelectedItemPosition() == 0 || misoSpinner.getSelectedItemPosition() == 0)
                    return;
                // Clearing the old pins' function lets refreshGpios(false) swap in the new pins
                // once the device confirms them, since it only replaces slots that are null or
                // have function 0.
                if (clk != null)
                    clk.function = 0;
                if (cs != null)
                    cs.function = 0;
                if (mosi != null)
                    mosi.function = 0;
                if (miso != null)
                    miso.function = 0;
                // Spinner position 0 is the empty entry, so GPIO indices are shifted by one
                GPIO newClk = new GPIO(gpioConfig.get(clkSpinner.getSelectedItemPosition() - 1), GPIO.SPI_CLK);
                GPIO newCs = new GPIO(gpioConfig.get(csSpinner.getSelectedItemPosition() - 1), GPIO.SPI_CS);
                GPIO newMosi = new GPIO(gpioConfig.get(mosiSpinner.getSelectedItemPosition() - 1), GPIO.SPI_MOSI);
                GPIO newMiso = new GPIO(gpioConfig.get(misoSpinner.getSelectedItemPosition() - 1), GPIO.SPI_MISO);
                // Each pin is sent as its own command and confirmed separately through
                // onIoConfigSet.
                commands.setIoConfig(newClk);
                commands.setIoConfig(newCs);
                commands.setIoConfig(newMosi);
                commands.setIoConfig(newMiso);
            }
        });

        // Clock and mode positions are sent and compared as raw values, so the item order in these
        // arrays must match the device's numbering.
        ArrayAdapter<CharSequence> clockFrequencyAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.clock_frequency_spinner_items, android.R.layout.simple_spinner_item);
        clockFrequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        clockFrequency.setAdapter(clockFrequencyAdapter);

        ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.operation_mode_spinner_items, android.R.layout.simple_spinner_item);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiMode.setAdapter(modeAdapter);

        ArrayAdapter<CharSequence> wordSizeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.word_size_spinner_items, android.R.layout.simple_spinner_item);
        wordSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wordSize.setAdapter(wordSizeAdapter);

        refreshConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commands.readSpiConfig();
            }
        });
        applyConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int clkspd = clockFrequency.getSelectedItemPosition();
                final int mod = spiMode.getSelectedItemPosition();
                // Bit count is taken from the label by deleting non-digits, e.g. "16 bits" becomes
                // 16.
                final int wordBits = Integer.parseInt(((String) wordSize.getSelectedItem()).replaceAll("\\D", ""));
                commands.setSpiConfig(clkspd, mod, wordBits);
            }
        });

        // Spinners are filled from gpioConfig before the SPI configuration is requested.
        refreshGpios(true);
        refresh(true);
    }

    /**
     * Reads the SPI configuration only in command mode when support is unknown, or when it is
     * supported and either forced or not yet valid. Example: refresh(false) with configSupported
     * true and validConfig true sends nothing.
     */
    private void refresh(boolean force) {
        boolean connected = manager.isReady() && manager.commandMode();
        if (!connected)
            force = false;
        if (connected && (configSupported == null || (configSupported && (force || !validConfig))))
            commands.readSpiConfig();
    }

    /**
     * With updateGpios true, rebuilds the spinner adapters and clears all four roles. With false,
     * it keeps the current roles and fills only slots that are null or whose pin was cleared to
     * function 0.
     */
    private void refreshGpios(boolean updateGpios) {
        if (updateGpios) {
            Context context = getContext();
            // Not attached to a context; returns before touching any spinner.
            if (context == null)
                return;
            ArrayList<String> gpios = new ArrayList<>();
            for (GPIO config : gpioConfig)
                gpios.add(config.name());
            CodelessPeripheralsFragment.GpioAdapter adapter = new CodelessPeripheralsFragment.GpioAdapter(context, gpios);
            clkSpinner.setAdapter(adapter);
            csSpinner.setAdapter(adapter);
            mosiSpinner.setAdapter(adapter);
            misoSpinner.setAdapter(adapter);
        }
        if (updateGpios) {
            clk = cs = mosi = miso = null;
        }
        // The else-if chain gives a pin at most one role. An occupied slot whose function is
        // nonzero is kept, so after a full reset the first matching pin in list order wins.
        for (GPIO config : gpioConfig) {
            if (config.function == GPIO.SPI_CLK && (clk == null || clk.function == 0))
                clk = config;
            else if (config.function == GPIO.SPI_CS && (cs == null || cs.function == 0))
                cs = config;
            else if (config.function == GPIO.SPI_MISO && (miso == null || miso.function == 0))
                miso = config;
            else if (config.function == GPIO.SPI_MOSI && (mosi == null || mosi.function == 0))
                mosi = config;
        }
        Log.d(TAG, "CLK=" + clk + " CS=" + cs + " MISO=" + miso + " MOSI=" + mosi);
        // indexOf matches by GPIO equality; the +1 skips the empty entry, and no match selects
        // position 0.
        clkSpinner.setSelection(clk != null ? gpioConfig.indexOf(clk) + 1 : 0);
        csSpinner.setSelection(cs != null ? gpioConfig.indexOf(cs) + 1 : 0);
        misoSpinner.setSelection(miso != null ? gpioConfig.indexOf(miso) + 1 : 0);
        mosiSpinner.setSelection(mosi != null ? gpioConfig.indexOf(mosi) + 1 : 0);

        updateSpiUI();
    }

    private void updateSpiUI() {
        boolean spiAvailable = (clk != null && cs != null && mosi != null && miso != null) && validConfig;
        spiContainer.setVisibility(spiAvailable ? View.VISIBLE : View.GONE);
    }

    /**
     * Rejects zero (the empty entry) and repeats: {1,2,2,3} fails when the second 2 cannot be
     * added, while {1,2,3,4} passes.
     */
    private boolean distinctValues(int[] values) {
        Set<Integer> set = new HashSet<>();
        for (int value : values)
            if (value == 0 || !set.add(value))
                return false;
        return true;
    }

    /**
     * MAIN_ORDERED delivers on the main thread in posting order, so these handlers can touch views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDeviceReady(Ready event) {
        // Before onActivityCreated, manager is null, so events carrying a manager are dropped.
        if (manager != event.manager)
            return;
        // A parent peripherals fragment supplies pin data, so only a standalone fragment re-reads
        // it.
        if (!(getParentFragment() instanceof CodelessPeripheralsFragment) && manager.commandMode())
            commands.readIoConfig();
        refresh(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onModeChange(Mode event) {
        if (manager != event.manager)
            return;
        // event.command is true when the device has entered command mode, the only mode in which
        // the read is sent.
        if (!(getParentFragment() instanceof CodelessPeripheralsFragment) && event.command)
            commands.readIoConfig();
        refresh(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIoConfig(IoConfig event) {
        if (manager != event.manager)
            return;
        // Merges the reply into the current list, then rebuilds the spinners and roles from
        // scratch.
        gpioConfig = GPIO.updateConfig(gpioConfig, event.configuration);
        refreshGpios(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIoConfigSet(IoConfigSet event) {
        if (manager != event.manager)
            return;
        // The confirmed GPIO may be a different object from the list entry, such as the one built
        // in apply, so lookup relies on equality.
        int index = gpioConfig.indexOf(event.gpio);
        if (index == -1)
            return;
        // For an SPI function, every pin already holding it is cleared so one pin carries each
        // role. For any other function, the role slot pointing at this pin is dropped. Example:
        // CLK moves from pin A to pin B, so A gets function 0, and refreshGpios then replaces the
        // stale clk with B.
        if (event.gpio.isSpi()) {
            for (GPIO old : gpioConfig)
                if (old.function == event.gpio.function)
                    old.function = 0;
        }
        else {
            if (event.gpio.equals(clk))
                clk = null;
            if (event.gpio.equals(cs))
                cs = null;
            if (event.gpio.equals(mosi))
                mosi = null;
            if (event.gpio.equals(miso))
                miso = null;
        }
        gpioConfig.get(index).function = event.gpio.function;
        refreshGpios(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onSpiConfig(SpiConfig event) {
        if (manager != event.manager)
            return;
        // Any reply proves SPI is supported and marks the configuration valid; word size is not
        // updated from the event.
        configSupported = true;
        validConfig = true;
        // Speed and mode arrive as spinner positions and are applied only when they differ from
        // the current selection.
        if (clockFrequency.getSelectedItemPosition() != event.speed)
            clockFrequency.setSelection(event.speed);
        if (spiMode.getSelectedItemPosition() != event.mode)
            spiMode.setSelection(event.mode);
        updateSpiUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onSpiRead(SpiRead event) {
        if (manager != event.manager)
            return;
        StringBuilder result = new StringBuilder();
        // Values below 256 get two hex digits, others four: 10 gives "0x0A", 300 gives "0x012C".
        // The trailing space is trimmed, and empty data clears the view.
        for (int data : event.data)
            result.append(String.format(Locale.US, data < 256 ? "0x%02X" : "0x%04X", data)).append(" ");
        readValue.setText(result.length() > 0 ? result.substring(0, result.length() - 1) : "");
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onSpiTransfer(SpiTransfer event) {
        if (manager != event.manager)
            return;
        StringBuilder result = new StringBuilder();
        for (int data : event.data)
            result.append(String.format(Locale.US, data < 256 ? "0x%02X" : "0x%04X", data)).append(" ");
        // Transfer results share the read output view.
        readValue.setText(result.length() > 0 ? result.substring(0, result.length() - 1) : "");
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCommandSuccess(CommandSuccess event) {
        if (manager != event.manager)
            return;
        // Only SPI write success is announced; the context check skips the toast when detached.
        if (event.command.getCommandID() == SPIWR && getContext() != null)
            Toast.makeText(getContext(), R.string.spi_write_success_msg, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCommandError(CommandError event) {
        if (manager != event.manager)
            return;
        switch (event.command.getCommandID()) {
            // IOCFG failure re-runs role selection on the unchanged list so the spinners show the
            // current pins again.
            case IOCFG:
                refreshGpios(false);
                showUnsupportedCommand(event.command);
                break;
            case SPICFG:
                // Marks SPI as unsupported so refresh stops requesting the configuration, then
                // re-evaluates visibility.
                configSupported = false;
                updateSpiUI();
                showSpiNotSupported(event.command);
                break;
            case SPIWR:
                showUnsupportedCommand(event.command);
                break;
            case SPIRD:
            case SPITR:
                // Clears the old output so it is not mistaken for this command's result.
                readValue.setText("");
                showUnsupportedCommand(event.command);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the toast only when the command's reply was not parsed and isPeerInvalid is true.
     */
    private void showUnsupportedCommand(CodelessCommand command) {
        if (!command.isParsed() && command.isPeerInvalid() && getContext() != null)
            Toast.makeText(getContext(), R.string.command_not_supported_msg, Toast.LENGTH_SHORT).show();
    }

    private void showSpiNotSupported(CodelessCommand command) {
        if (!command.isParsed() && command.isPeerInvalid() && getContext() != null)
            Toast.makeText(getContext(), R.string.spi_not_supported_msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Splices the typed text into the current field value and keeps the edit only if the result is
     * an optional 0x prefix followed by hex digits. Returning the replaced span keeps the old
     * text; null accepts. Example: "0x1" plus "G" gives "0x1G", which is dropped.
     */
    private class HexStringInputFilter implements InputFilter {
        private String getText(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()).toString();
        }
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String result = getText(source, start, end, dest, dstart, dend);
            if (!result.matches("(0[xX])?[0-9a-fA-F]*"))
                return dest.subSequence(dstart, dend);
            return null;
        }
    }

    /**
     * Allows empty text and "0x" as unfinished input; anything else must pass Integer.decode.
     * "0x1F" is kept, while "12a", "08" (invalid octal) and values past int range are rejected.
     */
    private class NumberInputFilter implements InputFilter {
        private String getText(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()).toString();
        }
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                String result = getText(source, start, end, dest, dstart, dend);
                if (!result.isEmpty() && !result.equalsIgnoreCase("0x"))
                    Integer.decode(result);
            } catch (NumberFormatException nfe) {
                return dest.subSequence(dstart, dend);
            }
            return null;
        }
    }
}
