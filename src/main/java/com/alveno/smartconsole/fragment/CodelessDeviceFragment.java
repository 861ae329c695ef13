/*
 * Shows the status of one device driven by a CodelessManager and lets the user send it commands.
 * onCreate registers with EventBus and loads the mode colors, onViewCreated binds the views, and
 * onActivityCreated takes the manager from the hosting DeviceActivity, wires the buttons to its
 * command factory, shows cached values and sends the first queries. Replies come back as
 * CodelessEvent objects on the main thread. Each handler ignores events from other managers,
 * caches the value in a field and updates its view. onActivityCreated uses the bound views, so it
 * has to run after onViewCreated.
 */
package com.alveno.smartconsole.fragment;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessCommands;
import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile;
import com.alveno.smartconsole.AppUtil;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.mikepenz.iconics.view.IconicsImageButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CodelessDeviceFragment extends Fragment {
    private static final String TAG = "CodelessDeviceFragment";

    private CodelessManager manager;
    private CodelessCommands commands;

    private TextView deviceName;
    private IconicsImageButton refreshDeviceInfo;
    private TextView deviceInfo;
    private TextView address;
    private View swRevisionContainer;
    private TextView swRevision;
    private View batteryLevelContainer;
    private TextView batteryLevel;
    private View rssiContainer;
    private TextView rssi;
    private View modeContainer;
    private ImageView modeIcon;
    private TextView modeText;
    private IconicsImageButton modeButton;
    private Button sendBinReq;
    private Button sendBinAck;
    private Button sendBinExit;
    private View powerLevelContainer;
    private Spinner powerLevel;
    private IconicsImageButton refreshPowerLevel;
    private IconicsImageButton applyPowerLevel;
    private Button sleep;
    private Button awake;
    private Button cursor;
    private Button reset;

    private int colorModeUnknown;
    private int colorModeCommand;
    private int colorModeBinary;

    /**
     * The support flags are null until the device answers. A reply sets them true and a
     * peer-invalid command error sets them false; the refresh methods read them to decide whether
     * to query again.
     */
    private Boolean addressSupported;
    /**
     * This may hold the phone-side device address when the peer rejects the address command.
     */
    private String addressValue;
    private String swRevisionValue;
    private Boolean batterySupported;
    private Integer batteryValue;
    private Boolean rssiSupported;
    /**
     * rssiLocal is filled from manager.getRssi(), while rssiPeer comes from the peer command and
     * stays null when that command is unsupported.
     */
    private Integer rssiLocal;
    private Integer rssiPeer;
    private Boolean powerLevelSupported;
    /**
     * Zero means no power level has arrived yet. Received levels are one-based, so the spinner
     * position is the level minus one.
     */
    private int powerLevelValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // EventBus rejects a second registration of the same subscriber, so the check keeps a
        // re-created fragment from throwing.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        Resources resources = getResources();
        colorModeUnknown = AppUtil.getColorResource(resources, R.color.mode_unknown);
        colorModeCommand = AppUtil.getColorResource(resources, R.color.mode_command);
        colorModeBinary = AppUtil.getColorResource(resources, R.color.mode_binary);
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        // After unregistering, the manager reference is cleared; an event that still arrives then
        // fails every handler's manager check.
        manager = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // parent itself.
        return inflater.inflate(R.layout.fragment_codeless_device, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        deviceName = view.findViewById(R.id.deviceName);
        refreshDeviceInfo = view.findViewById(R.id.refreshDeviceInfo);
        deviceInfo = view.findViewById(R.id.deviceInfo);
        address = view.findViewById(R.id.address);
        swRevisionContainer = view.findViewById(R.id.swRevisionContainer);
        swRevision = view.findViewById(R.id.swRevision);
        batteryLevelContainer = view.findViewById(R.id.batteryLevelContainer);
        batteryLevel = view.findViewById(R.id.batteryLevel);
        rssiContainer = view.findViewById(R.id.rssiContainer);
        rssi = view.findViewById(R.id.rssi);
        modeContainer = view.findViewById(R.id.modeContainer);
        modeIcon = view.findViewById(R.id.modeIcon);
        modeText = view.findViewById(R.id.modeText);
        modeButton = view.findViewById(R.id.modeButton);
        sendBinReq = view.findViewById(R.id.sendBinReq);
        sendBinAck = view.findViewById(R.id.sendBinAck);
        sendBinExit = view.findViewById(R.id.sendBinExit);
        powerLevelContainer = view.findViewById(R.id.powerLevelContainer);
        powerLevel = view.findViewById(R.id.powerLevelSpinner);
        refreshPowerLevel = view.findViewById(R.id.refreshPowerLevel);
        applyPowerLevel = view.findViewById(R.id.applyPowerLevel);
        sleep = view.findViewById(R.id.sleep);
        awake = view.findViewById(R.id.awake);
        cursor = view.findViewById(R.id.cursor);
        reset = view.findViewById(R.id.reset);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast assumes the host is always a DeviceActivity, which supplies the manager and any
        // device info it has already cached.
        final DeviceActivity deviceActivity = (DeviceActivity) getActivity();
        manager = deviceActivity.getManager();
        commands = manager.getCommandFactory();

        String name = manager.getDevice().getName();
        String optName = deviceActivity.getIntent().getStringExtra("name");
        // The intent's name wins when the device reports none or a shorter one. For example,
        // device "Dev" and extra "Dev-Sensor" give "Dev-Sensor".
        if (name == null || optName != null && name.length() < optName.length())
            name = optName;
        if (name != null)
            deviceName.setText(name);
        if (deviceActivity.getDeviceInfo() != null)
            deviceInfo.setText(deviceActivity.getDeviceInfo());
        refreshDeviceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDeviceInfo(true);
            }
        });
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only asks for the opposite mode; the label changes later, when the Mode
                // event reaches onModeChange.
                manager.setMode(!manager.commandMode());
            }
        });
        sendBinReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.requestBinaryMode();
            }
        });
        sendBinAck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.sendBinaryRequestAck();
            }
        });
        sendBinExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.sendBinaryExit();
            }
        });
        ArrayAdapter<CharSequence> powerLevelAdapter = ArrayAdapter.createFromResource(getContext(), R.array.power_level_spinner_items, android.R.layout.simple_spinner_item);
        powerLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        powerLevel.setAdapter(powerLevelAdapter);
        // With no level received yet (0), the spinner defaults to level 9, which is position 8.
        powerLevel.setSelection((powerLevelValue > 0 ? powerLevelValue : 9) - 1);
        refreshPowerLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.getPowerLevel();
            }
        });
        applyPowerLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This turns the zero-based spinner position back into the one-based level the
                // command expects.
                commands.setPowerLevel(powerLevel.getSelectedItemPosition() + 1);
            }
        });
        sleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.sleep();
            }
        });
        awake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.awake();
            }
        });
        cursor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.timeCursor();
            }
        });
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.resetDevice();
            }
        });

        // These calls first show cached data and hide rows already known to be unsupported, then
        // query what is missing. Power level is forced once so the spinner reflects the device.
        updateMode();
        if (batterySupported != null && !batterySupported)
            batteryLevelContainer.setVisibility(View.GONE);
        refreshDeviceInfo(false);

        if (powerLevelSupported != null)
            powerLevelContainer.setVisibility(powerLevelSupported ? View.VISIBLE : View.GONE);
        refreshPowerLevel(true);

        // Before the device is ready, onDeviceReady runs updateVersion instead.
        if (manager.isReady())
            updateVersion();
    }

    private void updateMode() {
        // The mode row is hidden only once discovery has shown there is no DSPS support; before
        // discovery it stays visible as not available.
        if (manager.servicesDiscovered() && !manager.dspsSupport()) {
            modeContainer.setVisibility(View.GONE);
            return;
        }
        int color;
        int text;
        if (!manager.isReady()) {
            color = colorModeUnknown;
            text = R.string.not_available;
        } else if (manager.commandMode()) {
            color = colorModeCommand;
            text = R.string.mode_command;
        } else {
            color = colorModeBinary;
            text = R.string.mode_binary;
        }
        ((GradientDrawable) modeIcon.getDrawable()).setColor(color);
        modeText.setText(text);
    }

    /**
     * Device commands are sent only to a ready device in command mode, so a forced refresh in any
     * other state falls back to cached values. Each item is queried when its support is unknown,
     * or when it is supported and either forced or not yet cached. Otherwise its cached value, if
     * any, is shown.
     */
    private void refreshDeviceInfo(boolean forceRefresh) {
        boolean autoRefresh = manager.isReady() && manager.commandMode(); // can only auto-refresh in command mode
        forceRefresh = forceRefresh && autoRefresh;
        if (forceRefresh)
            commands.getDeviceInfo();
        else if (getActivity() != null) {
            String deviceInfoStr = ((DeviceActivity) getActivity()).getDeviceInfo();
            if (deviceInfoStr != null)
                deviceInfo.setText(deviceInfoStr);
            else if (autoRefresh)
                commands.getDeviceInfo();
        }
        // Example in command mode: with addressSupported null the address is queried. After a
        // reply it is true with a cached value, so a normal refresh shows the cache and a forced
        // one queries again. When it is false, only the cached fallback address is shown.
        if (!autoRefresh || addressSupported != null && (!addressSupported || !forceRefresh && addressValue != null)) { // show cached value if command not supported or already available
            if (addressValue != null)
                address.setText(addressValue);
        } else
            commands.getBluetoothAddress();
        if (!autoRefresh || batterySupported != null && (!batterySupported || !forceRefresh && batteryValue != null)) { // show cached value if command not supported or already available
            if (batteryValue != null)
                batteryLevel.setText(getString(R.string.battery_level_value, batteryValue));
        } else
            commands.getBatteryLevel();
        // The local RSSI comes from the manager rather than a device command, so it is read
        // whenever the refresh is forced or no value is cached, in any mode.
        if (!forceRefresh && rssiLocal != null)
            updateRssi();
        else
            manager.getRssi();
        // This uses the same cache-or-query rule as the address, applied to the peer's RSSI.
        if (!autoRefresh || rssiSupported != null && (!rssiSupported || !forceRefresh && rssiPeer != null)) { // show cached peer RSSI if command not supported or already available
            if (rssiPeer != null)
                updateRssi();
        } else
            commands.getPeerRssi();
    }

    /**
     * The level is queried only in command mode: when support is unknown, or when it is supported
     * and either forced or still unset (0). Once the device has reported it unsupported, it is
     * never queried again.
     */
    private void refreshPowerLevel(boolean forceRefresh) {
        boolean autoRefresh = manager.isReady() && manager.commandMode(); // can only auto-refresh in command mode
        if (autoRefresh && (powerLevelSupported == null || powerLevelSupported && (forceRefresh || powerLevelValue == 0))) // refresh if not already supported/available
            commands.getPowerLevel();
    }

    private void updateRssi() {
        // A peer value on its own shows nothing, because the text always needs the local value.
        if (rssiLocal != null && rssiPeer != null)
            rssi.setText(getString(R.string.rssi_value_peer, rssiLocal, rssiPeer));
        else if (rssiLocal != null)
            rssi.setText(getString(R.string.rssi_value, rssiLocal));
    }

    private void updateVersion() {
        // Order of preference: the cached revision, then an asynchronous read of the
        // characteristic when the device exposes it (answered in onDeviceInfo), else the row is
        // hidden.
        if (swRevisionValue != null)
            swRevision.setText(swRevisionValue);
        else if (manager.hasDeviceInfo(CodelessProfile.Uuid.SOFTWARE_REVISION_STRING)) {
            manager.readDeviceInfo(CodelessProfile.Uuid.SOFTWARE_REVISION_STRING);
        } else
            swRevisionContainer.setVisibility(View.GONE);
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so handlers can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDeviceReady(CodelessEvent.Ready event) {
        // Events for other connected devices share the bus, so events from a different manager are
        // ignored.
        if (manager != event.manager)
            return;
        updateMode();
        updateVersion();
        // Becoming ready allows the command-mode queries, which were skipped while the device was
        // not ready.
        refreshDeviceInfo(false);
        refreshPowerLevel(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onModeChange(CodelessEvent.Mode event) {
        if (manager != event.manager)
            return;
        updateMode();
        refreshDeviceInfo(false);
        refreshPowerLevel(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCodelessDeviceInfo(CodelessEvent.DeviceInformation event) {
        if (manager != event.manager)
            return;
        deviceInfo.setText(event.info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDeviceInfo(CodelessEvent.DeviceInfo event) {
        if (manager != event.manager)
            return;
        // Only the software revision string is handled here; other device-info characteristics are
        // ignored.
        if (event.uuid.equals(CodelessProfile.Uuid.SOFTWARE_REVISION_STRING))
            swRevision.setText(swRevisionValue = event.info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onBluetoothAddress(CodelessEvent.BluetoothAddress event) {
        if (manager != event.manager)
            return;
        addressSupported = true;
        // The assignment caches the address so later non-forced refreshes show it without another
        // query.
        address.setText(addressValue = event.address);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onBatteryLevel(CodelessEvent.BatteryLevel event) {
        if (manager != event.manager)
            return;
        batterySupported = true;
        // The level is cached in batteryValue in the same expression that formats it.
        batteryLevel.setText(getString(R.string.battery_level_value, batteryValue = event.level));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRssi(CodelessEvent.Rssi event) {
        if (manager != event.manager)
            return;
        rssiLocal = event.rssi;
        updateRssi();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPeerRssi(CodelessEvent.PeerRssi event) {
        if (manager != event.manager)
            return;
        rssiSupported = true;
        rssiPeer = event.rssi;
        updateRssi();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPowerLevel(CodelessEvent.PowerLevel event) {
        if (manager != event.manager)
            return;
        // A reply can report that power level is unsupported; that hides the row, and
        // refreshPowerLevel will no longer query it.
        powerLevelSupported = !event.notSupported;
        if (!powerLevelSupported) {
            powerLevelContainer.setVisibility(View.GONE);
            return;
        }
        powerLevelContainer.setVisibility(View.VISIBLE);
        // The one-based level is stored and moved to the matching zero-based spinner position.
        powerLevel.setSelection((powerLevelValue = event.powerLevel) - 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCommandError(CodelessEvent.CommandError event) {
        if (manager != event.manager)
            return;
        // Only errors where the command was not parsed and the peer called it invalid count as
        // unsupported; any other command error is ignored.
        if (!event.command.isParsed() && event.command.isPeerInvalid()) {
            switch (event.command.getCommandID()) {
                case BDADDR:
                    addressSupported = false;
                    // The device's own address is cached as a fallback, and the false flag stops
                    // refreshes from asking the peer again.
                    address.setText(addressValue = manager.getDevice().getAddress()); // use device address
                    break;
                case BATT:
                    batterySupported = false;
                    batteryLevelContainer.setVisibility(View.GONE);
                    break;
                case RSSI:
                    rssiSupported = false;
                    // rssiPeer stays null, so the text falls back to the local RSSI alone.
                    updateRssi();
                    break;
                case PWRLVL:
                    powerLevelSupported = false;
                    powerLevelContainer.setVisibility(View.GONE);
                    break;
                // These commands have no status row, so rejection is reported only with a toast.
                case ATR:
                case SLEEP:
                case CURSOR:
                    showUnsupportedCommand();
                    break;
            }
        }
    }

    private void showUnsupportedCommand() {
        // getContext() is null while the fragment is detached, and then no toast is shown.
        if (getContext() != null)
            Toast.makeText(getContext(), R.string.command_not_supported_msg, Toast.LENGTH_SHORT).show();
    }
}
