package com.alveno.smartconsole.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.alveno.codelesslib.CodelessCommands;
import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile;
import com.alveno.codelesslib.misc.RuntimePermissionChecker;
import com.alveno.smartconsole.AppUtil;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.fragment.CodelessBleTabFragment;
import com.alveno.smartconsole.fragment.CodelessConsoleFragment;
import com.alveno.smartconsole.fragment.CodelessDataFragment;
import com.alveno.smartconsole.fragment.CodelessDeviceFragment;
import com.alveno.smartconsole.fragment.CodelessEventsFragment;
import com.alveno.smartconsole.fragment.CodelessPeripheralsFragment;
import com.alveno.smartconsole.fragment.DisclaimerFragment;
import com.alveno.smartconsole.fragment.DspsConsoleFragment;
import com.alveno.smartconsole.fragment.DspsFileFragment;
import com.alveno.smartconsole.fragment.DspsReadTransferFragment;
import com.alveno.smartconsole.fragment.InfoFragment;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.view.IconicsImageButton;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.AbstractDrawerItem;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.OnPostBindViewListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main activity that contains all Codeless and DSPS device communication UI fragments.
 * 
 */
@SuppressWarnings("SameParameterValue")
public class DeviceActivity extends AppCompatActivity {

    private static final String TAG = "DeviceActivity";

    public interface OnBackPressed {
        public boolean onBackPressed();
    }

    private static final boolean DELAY_INITIAL_UI = true;

    /**
     * Number of Codeless lines kept for the console. Beyond this the oldest lines are overwritten.
     */
    private static final int CODELESS_BUFFER_SIZE = 3000;
    /**
     * Number of sent commands kept. Beyond this the oldest command is overwritten.
     */
    private static final int COMMAND_HISTORY_SIZE = 100;

    // Drawer menu item identifiers
    private static final int MENU_DISCONNECT           = -1;
    private static final int MENU_MODE                 = -2;
    private static final int MENU_CODELESS_CONSOLE     =  1;
    private static final int MENU_CODELESS_DEVICE      =  2;
    private static final int MENU_CODELESS_BLE         =  3;
    private static final int MENU_CODELESS_PERIPHERALS =  4;
    private static final int MENU_CODELESS_EVENTS      =  5;
    private static final int MENU_CODELESS_DATA        =  6;
    private static final int MENU_DSPS_CONSOLE         = 11;
    private static final int MENU_DSPS_READ_TRANSFER   = 12;
    private static final int MENU_DSPS_FILE            = 13;
    private static final int MENU_INFO                 = 20;
    private static final int MENU_DISCLAIMER           = 21;

    // Selected remote Bluetooth device
    private BluetoothDevice device;
    private Toolbar toolbar;                            // App bar
    private Drawer drawer;                              // Navigation drawer
    private CodelessManager manager;                    // Class for managing Codeless communication
    private String deviceInfo;                          // Results of the Codeless "ATI" command
    private CommandHistory commandHistory = new CommandHistory();                                   // Codeless commands history
    private RingBuffer<CodelessProfile.Line> codelessBuffer = new RingBuffer<>(CODELESS_BUFFER_SIZE); // Codeless buffer of lines events
    private RuntimePermissionChecker permissionChecker; // Class for checking and requesting required permissions
    private CodelessCommands commands;                  // Used as a command factory
    // Current UI mode
    private boolean codeless;                           // Whether we are in Codeless or DSPS UI mode
    // Codeless UI fragments
    private Fragment codelessConsoleFragment;           // Codeless Console fragment
    private Fragment codelessDeviceFragment;            // Codeless Device fragment
    private Fragment codelessBleFragment;               // Codeless BLE tabs fragment
    private Fragment codelessPeripheralsFragment;       // Codeless Peripherals fragment
    private Fragment codelessEventsFragment;            // Codeless Events fragment
    private Fragment codelessDataFragment;              // Codeless Data fragment
    // DSPS UI fragments
    private Fragment dspsConsoleFragment;               // DSPS Console fragment
    private Fragment dspsReadTransferFragment;          // DSPS Read Transfer fragment
    private Fragment dspsFileFragment;                  // DSPS File fragment
    // Miscellaneous fragments
    private Fragment infoFragment;                      // Info fragment
    private Fragment disclaimerFragment;                 // Disclaimer fragment
    // Navigation drawer menu items
    private IDrawerItem[] codelessMenuItems;            // Codeless menu items
    private IDrawerItem[] dspsMenuItems;                // DSPS menu items
    private ModeDrawerItem modeDrawerItem;              // Codeless/binary mode sticky menu item
    // UI fragments to show when device connects
    private int lastCodelessFragment = MENU_CODELESS_CONSOLE;
    private int lastDspsFragment = MENU_DSPS_CONSOLE;
    /**
     * Fragment identifier to select once fragments resume; 0 means none. It is set when a UI mode
     * switch happens while the activity is not started.
     */
    private int pendingFragment = 0;
    // Dialogs
    private DialogFragment connectingDialog;
    private DialogFragment notSupportedDialog;
    /**
     * Set when a dialog has to be shown while the activity is not started. onResumeFragments shows
     * it later, because showing a DialogFragment after state is saved is not allowed.
     */
    private boolean pendingConnectingDialog;
    private boolean pendingNotSupportedDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_device);

        // Set window colors
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_background));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.navigation_bar_background));
        }

        // Initialize app bar
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
        }
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#347ab8"));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(colorDrawable);
            actionBar.setTitle(R.string.app_name);
            actionBar.setSubtitle(R.string.dialog_semiconductor);
        }

        // Get the target device from intent extras
        device = getIntent().getParcelableExtra("device");
        String addr = getIntent().getStringExtra("address");
        // The address is only a fallback, used when no BluetoothDevice parcel was passed and the
        // string has a valid Bluetooth address format.
        if (device == null && addr != null && BluetoothAdapter.checkBluetoothAddress(addr))
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
        // This return happens before the EventBus registration and the manager are set up.
        // onDestroy therefore has to tolerate a null manager.
        if (device == null) {
            Log.e(TAG, "No device set in intent");
            finish();
            Toast.makeText(this, R.string.no_device_set, Toast.LENGTH_LONG).show();
            return;
        }

        // Register for event bus events
        EventBus.getDefault().register(this);

        // Initialize Codeless manager & command factory
        manager = new CodelessManager(this, device);
        commands = manager.getCommandFactory();

        // Request permissions
        permissionChecker = new RuntimePermissionChecker(this, savedInstanceState);
        // The result callback may run while a permission prompt covers the activity, so it checks
        // the lifecycle before showing the dialog. A denied permission finishes the activity
        // without connecting.
        RuntimePermissionChecker.PermissionRequestCallback callback = new RuntimePermissionChecker.PermissionRequestCallback() {
            @Override
            public void onPermissionRequestResult(int requestCode, String[] permissions, String[] results) {
                if (results != null) {
                    finish();
                    return;
                }
                // Connect to the target device once permissions are granted
                manager.connect();
                // Show connecting dialog
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                    connectingDialog = AppUtil.showDialog(getSupportFragmentManager(), ConnectingDialog.class);
                else
                    pendingConnectingDialog = true;
            }
        };
        // A true result means permissions are already granted and the callback is not used.
        // Otherwise the callback above performs the connect once the request completes.
        if (CodelessManager.checkPermissions(permissionChecker, callback)) {
            // Connect to the target device if permissions are already granted
            manager.connect();
            // Show connecting dialog
            connectingDialog = AppUtil.showDialog(getSupportFragmentManager(), ConnectingDialog.class);
        }

        // Initialize navigation drawer & show Codeless UI
        codeless = true;
        drawer = createDrawer();

        // Keep fragment container hidden until UI mode is determined (prevents initial unnecessary UI layout)
        if (DELAY_INITIAL_UI)
            findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);

        // Selecting the item fires the drawer click listener, which builds and commits the first
        // fragment.
        drawer.setSelection(codeless ? lastCodelessFragment : lastDspsFragment);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Unregister from event bus events
        EventBus.getDefault().unregister(this);
        // Fragments may still be registered on the bus after the activity goes away, so they, and
        // the child fragments they hold, are unregistered here.
        unregisterFragmentsFromEvents();

        // Disconnect from device
        if (manager != null)
            manager.disconnect();

        // Dismiss dialogs
        if (connectingDialog != null) {
            connectingDialog.dismissAllowingStateLoss();
            connectingDialog = null;
        }
        if (notSupportedDialog != null) {
            notSupportedDialog.dismissAllowingStateLoss();
            notSupportedDialog = null;
        }

        super.onDestroy();
    }

    private void unregisterFragmentsFromEvents() {
        Fragment[] list = new Fragment[]{
                codelessConsoleFragment,
                codelessDeviceFragment,
                codelessBleFragment,
                codelessPeripheralsFragment,
                codelessEventsFragment,
                codelessDataFragment,
                dspsConsoleFragment,
                dspsReadTransferFragment,
                dspsFileFragment,
        };
        for (Fragment fragment : list) {
            if (fragment != null && EventBus.getDefault().isRegistered(fragment))
                EventBus.getDefault().unregister(fragment);
        }

        // This cast holds because getFragment only ever stores a CodelessPeripheralsFragment in
        // this field.
        if (codelessPeripheralsFragment != null)
            ((CodelessPeripheralsFragment) codelessPeripheralsFragment).unregisterFragmentsFromEvents();
        if (codelessBleFragment instanceof CodelessBleTabFragment)
            ((CodelessBleTabFragment) codelessBleFragment).unregisterFragmentsFromEvents();
        if (dspsFileFragment != null)
            ((DspsFileFragment) dspsFileFragment).unregisterFragmentsFromEvents();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the checker state lets a permission request in progress survive recreation. The
        // constructor in onCreate reads it back from savedInstanceState.
        permissionChecker.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The checker reports whether the request code was its own. Any other request codes go to
        // the default handling.
        if (!permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Switch to pending fragment in resumed state
        if (pendingFragment > 0) {
            drawer.setSelection(pendingFragment);
            pendingFragment = 0;
        }
        // Handle pending dialogs
        if (pendingConnectingDialog) {
            pendingConnectingDialog = false;
            connectingDialog = AppUtil.showDialog(getSupportFragmentManager(), ConnectingDialog.class);
        }
        if (pendingNotSupportedDialog) {
            pendingNotSupportedDialog = false;
            notSupportedDialog = AppUtil.showDialog(getSupportFragmentManager(), NotSupportedDialog.class);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device, menu);
        // Hide or show Codeless/binary mode menu item based on remote device support
        MenuItem modeMenuItem = menu.findItem(R.id.menu_mode);
        // Before the device is ready, the visibility from the menu resource is kept. The toggle is
        // offered only when the device supports both protocols and is currently in binary mode.
        // The title names the UI the toggle switches to.
        if (manager != null && manager.isReady()) {
            modeMenuItem.setVisible(manager.codelessSupport() && manager.dspsSupport() && manager.binaryMode());
            modeMenuItem.setTitle(!codeless ? R.string.menu_mode_command : R.string.menu_mode_binary);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggle between Codeless and DSPS UI
        if (item.getItemId() == R.id.menu_mode) {
            // This switches only the local UI. The device mode is left unchanged.
            if (codeless)
                showDspsUI();
            else
                showCodelessUI();
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
            return;
        }

        // Consume back button press event based on the implemented interface
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OnBackPressed) {
                if (((OnBackPressed) fragment).onBackPressed())
                    return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Creates and initializes the navigation drawer menu.
     *
     * @return The navigation drawer.
     */
    private Drawer createDrawer() {
        // Navigation drawer header
        AccountHeader header = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.color.colorPrimary)
                .addProfiles(new ProfileDrawerItem()
                        .withName(getString(R.string.app_name))
                        .withEmail(getString(R.string.dialog_semiconductor)))
                .withProfileImagesClickable(false)
                .withProfileImagesVisible(false)
                .withSelectionListEnabledForSingleProfile(false)
                .withTextColor(Color.WHITE)
                .build();

        // Disconnect drawer menu item (stays on the very bottom of the drawer)
        SecondaryDrawerItem disconnectDrawerItem = new SecondaryDrawerItem() {
            // The custom layout keeps the disconnect button at the bottom of the drawer. Its
            // background is set after every bind.
            @Override
            public int getLayoutRes() {
                return R.layout.disconnect_drawer_button;
            }
        };
        disconnectDrawerItem.withTextColor(Color.WHITE)
                .withName(R.string.drawer_disconnect)
                .withIdentifier(MENU_DISCONNECT)
                .withEnabled(true)
                .withPostOnBindViewListener(new OnPostBindViewListener() {
                    @Override
                    public void onBindView(IDrawerItem drawerItem, View view) {
                        view.setBackground(getResources().getDrawable(R.drawable.button_disconnect));
                    }
                });

        // Codeless UI menu items
        codelessMenuItems = new IDrawerItem[] {
                new PrimaryDrawerItem().withName(R.string.drawer_codeless_console).withIcon(GoogleMaterial.Icon.gmd_code)
                        .withIdentifier(MENU_CODELESS_CONSOLE),
                new PrimaryDrawerItem().withName(R.string.drawer_codeless_device).withIcon(GoogleMaterial.Icon.gmd_developer_board)
                        .withIdentifier(MENU_CODELESS_DEVICE),
                new PrimaryDrawerItem().withName(R.string.drawer_codeless_ble).withIcon(GoogleMaterial.Icon.gmd_bluetooth)
                        .withIdentifier(MENU_CODELESS_BLE),
                new PrimaryDrawerItem().withName(R.string.drawer_codeless_peripherals).withIcon(GoogleMaterial.Icon.gmd_device_hub)
                        .withIdentifier(MENU_CODELESS_PERIPHERALS),
                new PrimaryDrawerItem().withName(R.string.drawer_codeless_events).withIcon(GoogleMaterial.Icon.gmd_play_arrow)
                        .withIdentifier(MENU_CODELESS_EVENTS),
                new PrimaryDrawerItem().withName(R.string.drawer_codeless_data).withIcon(GoogleMaterial.Icon.gmd_edit)
                        .withIdentifier(MENU_CODELESS_DATA),
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.drawer_information).withIcon(R.drawable.cic_info).withSelectedIcon(R.drawable.cic_info_selected)
                        .withIdentifier(MENU_INFO),
                new PrimaryDrawerItem().withName(R.string.drawer_disclaimer).withIcon(R.drawable.cic_disclaimer).withSelectedIcon(R.drawable.cic_disclaimer_selected)
                        .withIdentifier(MENU_DISCLAIMER),
        };

        // DSPS UI menu items
        dspsMenuItems = new IDrawerItem[] {
                new PrimaryDrawerItem().withName(R.string.drawer_dsps_console).withIcon(GoogleMaterial.Icon.gmd_code)
                        .withIdentifier(MENU_DSPS_CONSOLE),
                new PrimaryDrawerItem().withName(R.string.drawer_dsps_read_transfer).withIcon(GoogleMaterial.Icon.gmd_import_export)
                        .withIdentifier(MENU_DSPS_READ_TRANSFER),
                new PrimaryDrawerItem().withName(R.string.drawer_dsps_file).withIcon(GoogleMaterial.Icon.gmd_file_upload)
                        .withIdentifier(MENU_DSPS_FILE),
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.drawer_information).withIcon(R.drawable.cic_info).withSelectedIcon(R.drawable.cic_info_selected)
                        .withIdentifier(MENU_INFO),
                new PrimaryDrawerItem().withName(R.string.drawer_disclaimer).withIcon(R.drawable.cic_disclaimer).withSelectedIcon(R.drawable.cic_disclaimer_selected)
                        .withIdentifier(MENU_DISCLAIMER),
        };

        // Initialize navigation drawer
        Drawer drawer = new DrawerBuilder()
                .withActivity(this)
                .withAccountHeader(header)
                .withToolbar(toolbar)
                .addDrawerItems(codeless ? codelessMenuItems : dspsMenuItems)
                .addStickyDrawerItems(disconnectDrawerItem)
                .withStickyFooterShadow(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Handle drawer menu item clicks
                        int id = (int) drawerItem.getIdentifier();
                        Log.d(TAG, "Menu ID: " + id);
                        // Disconnecting is done by finishing the activity. onDestroy then
                        // disconnects the manager.
                        if (id == MENU_DISCONNECT)
                            finish();
                        else
                            changeFragment(getFragment(id));
                        // Returning false lets the drawer close after the click.
                        return false;
                    }
                })
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Hide the keyboard if visible
                        AppUtil.hideKeyboard(DeviceActivity.this, getCurrentFocus());
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }
                })
                .build();

        // Show the drawer indicator instead of the up navigation button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
        }

        return drawer;
    }

    /**
     * Returns the UI fragment associated with the selected drawer menu item.
     *
     * @param id The selected drawer menu item identifier.
     * @return The fragment associated with the selected drawer menu item.
     */
    private Fragment getFragment(int id) {
        // Each fragment is created once and reused, so its state survives drawer and mode
        // switches. Only the protocol fragments update the last-selected fragment per mode. Info
        // and Disclaimer do not, so a mode switch returns to the last protocol page.
        switch (id) {
            case MENU_CODELESS_CONSOLE:
                lastCodelessFragment = id;
                toolbar.setSubtitle(R.string.drawer_codeless_console);
                if (codelessConsoleFragment == null)
                    codelessConsoleFragment = new CodelessConsoleFragment();
                return codelessConsoleFragment;
            case MENU_CODELESS_DEVICE:
                lastCodelessFragment = id;
                toolbar.setSubtitle(R.string.drawer_codeless_device);
                if (codelessDeviceFragment == null)
                    codelessDeviceFragment = new CodelessDeviceFragment();
                return codelessDeviceFragment;
            case MENU_CODELESS_BLE:
                lastCodelessFragment = id;
                toolbar.setSubtitle(R.string.drawer_codeless_ble);
                if (codelessBleFragment == null)
                    codelessBleFragment = new CodelessBleTabFragment();
                return codelessBleFragment;
            case MENU_CODELESS_PERIPHERALS:
                lastCodelessFragment = id;
                toolbar.setSubtitle(R.string.drawer_codeless_peripherals);
                if (codelessPeripheralsFragment == null)
                    codelessPeripheralsFragment = new CodelessPeripheralsFragment();
                return codelessPeripheralsFragment;
            case MENU_CODELESS_EVENTS:
                lastCodelessFragment = id;
                toolbar.setSubtitle(R.string.drawer_codeless_events);
                if (codelessEventsFragment == null)
                    codelessEventsFragment = new CodelessEventsFragment();
                return codelessEventsFragment;
            case MENU_CODELESS_DATA:
                lastCodelessFragment = id;
                toolbar.setSubtitle(R.string.drawer_codeless_data);
                if (codelessDataFragment == null)
                    codelessDataFragment = new CodelessDataFragment();
                return codelessDataFragment;
            case MENU_DSPS_CONSOLE:
                lastDspsFragment = id;
                toolbar.setSubtitle(R.string.drawer_dsps_console);
                if (dspsConsoleFragment == null)
                    dspsConsoleFragment = new DspsConsoleFragment();
                return dspsConsoleFragment;
            case MENU_DSPS_READ_TRANSFER:
                lastDspsFragment = id;
                toolbar.setSubtitle(R.string.drawer_dsps_read_transfer);
                if (dspsReadTransferFragment == null)
                    dspsReadTransferFragment = new DspsReadTransferFragment();
                return dspsReadTransferFragment;
            case MENU_DSPS_FILE:
                lastDspsFragment = id;
                toolbar.setSubtitle(R.string.drawer_dsps_file);
                if (dspsFileFragment == null)
                    dspsFileFragment = new DspsFileFragment();
                return dspsFileFragment;
            case MENU_INFO:
                toolbar.setSubtitle(R.string.drawer_information);
                if (infoFragment == null)
                    infoFragment = new InfoFragment();
                return infoFragment;
            case MENU_DISCLAIMER:
                toolbar.setSubtitle(R.string.drawer_disclaimer);
                if (disclaimerFragment == null)
                    disclaimerFragment = new DisclaimerFragment();
                return disclaimerFragment;
            default:
                // An unknown identifier gets an empty placeholder fragment.
                return new Fragment();
        }
    }

    /**
     * Changes the current UI fragment.
     *
     * @param fragment The fragment to set.
     */
    private void changeFragment(Fragment fragment) {
        // commit() throws if called after state is saved. For that reason mode switches defer the
        // selection when the activity is not started.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    /**
     * Shows the Codeless UI.
     */
    private void showCodelessUI() {
        // Returning early here keeps a repeated mode event from rebuilding the drawer and
        // reselecting the fragment.
        if (codeless)
            return;
        codeless = true;
        drawer.removeAllItems();
        drawer.addItems(codelessMenuItems);
        // The selection fires the click listener, which commits a transaction. When the activity
        // is not started, the identifier is kept in pendingFragment for onResumeFragments instead.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            drawer.setSelection(lastCodelessFragment);
        else
            pendingFragment = lastCodelessFragment;
        AppUtil.hideKeyboard(this, getCurrentFocus());
    }

    /**
     * Shows the DSPS UI.
     */
    private void showDspsUI() {
        if (!codeless)
            return;
        codeless = false;
        drawer.removeAllItems();
        drawer.addItems(dspsMenuItems);
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            drawer.setSelection(lastDspsFragment);
        else
            pendingFragment = lastDspsFragment;
        AppUtil.hideKeyboard(this, getCurrentFocus());
    }

    /**
     * Returns the BluetoothDevice specified at start.
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Returns the Codeless manager.
     */
    public CodelessManager getManager() {
        return manager;
    }

    /**
     * Returns the information of the connected device. The {@code ATI} Codeless command result used as information here.
     */
    public String getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns the ring buffer used to store Codeless events.
     */
    public RingBuffer<CodelessProfile.Line> getCodelessBuffer() {
        return codelessBuffer;
    }

    /**
     * Clears the Codeless buffer.
     */
    public void clearCodelessBuffer() {
        codelessBuffer.clear();
        EventBus.getDefault().post(new BufferModifiedEvent(this));
    }

    /**
     * Returns the Codeless command history.
     */
    public CommandHistory getCommandHistory() {
        return commandHistory;
    }

    /**
     * Clears the command history.
     */
    public void clearCommandHistory() {
        commandHistory.clear();
        EventBus.getDefault().post(new CommandHistoryEvent(this));
    }

    /**
     * Returns the permission checker used for handling runtime permissions.
     */
    public RuntimePermissionChecker getPermissionChecker() {
        return permissionChecker;
    }

    /**
     * Receives the {@link CodelessEvent.Connection} event.
     * <p>
     * This event is triggered when the connection to the remote BLE device has changed.
     *
     * @param event The {@link CodelessEvent.Connection} event data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onConnection(CodelessEvent.Connection event) {
        // Ignore events from other managers
        if (manager != event.manager)
            return;
        // Finish the activity when the device is disconnected
        if (manager.isDisconnected()) {
            // Finishing triggers onDestroy, which unregisters and disconnects.
            finish();
            Toast.makeText(this, R.string.device_disconnected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the {@link CodelessEvent.ServiceDiscovery} event.
     * <p>
     * This event is triggered when a service discovery process has been performed.
     *
     * @param event The {@link CodelessEvent.ServiceDiscovery} event data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onServiceDiscovery(CodelessEvent.ServiceDiscovery event) {
        // Ignore events from other managers
        if (manager != event.manager)
            return;

        // Handle complete service discovery process
        if (event.complete) {
            // Show dialog for devices that do not support Codeless or DSPS
            if (!manager.codelessSupport() && !manager.dspsSupport()) {
                Log.e(TAG, "Device doesn't support Codeless or DSPS");
                if (connectingDialog != null) {
                    connectingDialog.dismissAllowingStateLoss();
                    connectingDialog = null;
                }
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                    notSupportedDialog = AppUtil.showDialog(getSupportFragmentManager(), NotSupportedDialog.class);
                else
                    pendingNotSupportedDialog = true;
                return;
            }

            // Add sticky Codeless/binary mode menu item
            if (manager.codelessSupport() && manager.dspsSupport()) {
                modeDrawerItem = new ModeDrawerItem(manager, new View.OnClickListener() {
                    public void onClick(View v) {
                        // If device is initializing or disconnected then ignore selection
                        if (!manager.isReady())
                            return;
                        // Close drawer and change mode
                        drawer.closeDrawer();
                        // This toggles the device mode. The resulting Mode event switches the UI.
                        manager.setMode(!manager.commandMode());
                    }
                }).withIdentifier(MENU_MODE);
                drawer.addStickyFooterItemAtPosition(modeDrawerItem, 0);
                // The padding of the footer view is cleared after every add or update of this
                // item.
                drawer.getStickyFooter().findViewById(R.id.modeDrawerItem).setPadding(0, 0, 0, 0);
            }

            // Set correct UI mode based on remote device support
            if (codeless && !manager.codelessSupport())
                showDspsUI();
            if (!codeless && !manager.dspsSupport())
                showCodelessUI();

            // Show the fragment container after the fragment has been laid out
            if (DELAY_INITIAL_UI) {
                final View fragmentContainer = findViewById(R.id.fragment_container);
                // Posting to the view delays visibility until after the pending layout pass, so
                // the first fragment is not shown half laid out.
                fragmentContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        fragmentContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Receives the {@link CodelessEvent.Ready} event.
     * <p>
     * This event occurs after a BLE connection has been established, service discovery completed,
     * device initialized and ready for data transfer (Codeless commands or BLE packets).
     *
     * @param event The {@link CodelessEvent.Ready} event data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDeviceReady(CodelessEvent.Ready event) {
        // Ignore events from other managers
        if (manager != event.manager)
            return;
        Log.d(TAG, "Device ready");

        // Dismiss connecting dialog
        if (connectingDialog != null) {
            connectingDialog.dismissAllowingStateLoss();
            connectingDialog = null;
        }
        // Update mode menu item
        invalidateOptionsMenu();
        updateModeDrawerItem();

        // Set correct UI mode based on device mode
        if (codeless && manager.binaryMode())
            showDspsUI();
        if (!codeless && manager.commandMode())
            showCodelessUI();

        // Initiate interaction with the device
        if (manager.commandMode()) {
            commands.ping();
            commands.getDeviceInfo();
        }
    }

    /**
     * Receives the {@link CodelessEvent.DeviceInformation} event.
     * <p>
     * This event is triggered after the {@code ATI} command is executed.
     *
     * @param event The {@link CodelessEvent.DeviceInformation} event data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCodelessDeviceInfo(CodelessEvent.DeviceInformation event) {
        // Ignore events from other managers
        if (manager != event.manager)
            return;
        deviceInfo = event.info;
    }

    /**
     * Receives the {@link CodelessEvent.CodelessLine} event.
     * <p>
     * This event is triggered to notify the host, when it sends a Codeless command
     * or the device responds with an event, result, error or data message.
     *
     * @param event The {@link CodelessEvent.CodelessLine} event data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCodelessLine(CodelessEvent.CodelessLine event) {
        // Ignore events from other managers
        if (manager != event.manager)
            return;
        // Store Codeless line to buffer
        codelessBuffer.add(event.line);
        EventBus.getDefault().post(new BufferModifiedEvent(this));

        // Add sent Codeless command to history
        if (event.line.getType() == CodelessProfile.LineType.OutboundCommand) {
            if (commandHistory.add(event.line.getText()))
                EventBus.getDefault().post(new CommandHistoryEvent(this));
        }
    }

    /**
     * Receives the {@link CodelessEvent.BinaryModeRequest} event.
     * <p>
     * This event is triggered when a remote device request to enter binary mode is received.
     *
     * @param event The {@link CodelessEvent.BinaryModeRequest} event data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onBinaryModeRequest(CodelessEvent.BinaryModeRequest event) {
        // Ignore events from other managers
        if (manager != event.manager)
            return;
        Log.d(TAG, "Binary mode request");

        // Show dialog to allow user to accept or reject request
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            AppUtil.showDialog(getSupportFragmentManager(), BinaryModeRequestDialog.class);
    }

    /**
     * Receives the {@link CodelessEvent.Mode} event.
     * <p>
     * This event is triggered when the device enters either command or binary mode.
     *
     * @param event The {@link CodelessEvent.Mode} event data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onModeChange(CodelessEvent.Mode event) {
        // Ignore events from other managers
        if (manager != event.manager)
            return;
        Log.d(TAG, "Mode change: " + (event.command ? "command" : "binary"));

        // Enable or disable UI based on new mode
        Toast.makeText(this, event.command ? R.string.entered_command_mode_msg : R.string.entered_binary_mode_msg, Toast.LENGTH_LONG).show();
        invalidateOptionsMenu();
        updateModeDrawerItem();
        if (event.command)
            showCodelessUI();
        else
            showDspsUI();
    }

    /**
     * Receives the {@link CodelessEvent.Error} event.
     * <p>
     * This event is triggered when a Codeless error occurs.
     *
     * @param event The {@link CodelessEvent.Error} event data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onError(CodelessEvent.Error event) {
        // Ignore events from other managers
        if (manager != event.manager)
            return;
        Log.d(TAG, "Error: " + event.error);

        // Show an appropriate error message
        switch (event.error) {
            case CodelessProfile.ERROR_INVALID_COMMAND:
                Toast.makeText(this, R.string.invalid_command_msg, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(this, R.string.invalid_prefix_msg, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this, R.string.operation_not_allowed_msg, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Receives the {@link CodelessEvent.CommandError} event.
     * <p>
     * This event is triggered when an internal event in a Codeless manager command occurs.
     *
     * @param event The {@link CodelessEvent.CommandError} event data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCommandError(CodelessEvent.CommandError event) {
        // Ignore events from other managers
        if (manager != event.manager)
            return;

        // GATT errors get a fixed message and return before the checks below. ATR commands are
        // excluded from the message.
        if (event.command.getError().equals(CodelessProfile.GATT_OPERATION_ERROR)) {
            if (event.command.getCommandID() != CodelessProfile.CommandID.ATR)
                Toast.makeText(this, R.string.gatt_operation_error_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        // Ignore parsed commands and invalid peer responses
        if (event.command.isParsed() || event.command.isPeerInvalid())
            return;

        // Show the error text if it is not a standard Codeless error, otherwise a generic message
        String error = event.command.getError();
        Toast.makeText(this, !CodelessProfile.isError(error) ? getString(R.string.command_error_info_msg, error) : getString(R.string.command_error_msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives the {@link CodelessEvent.Print} event.
     * <p>
     * This event is triggered for printing a Codeless message.
     *
     * @param event The {@link CodelessEvent.Print} event data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPrint(CodelessEvent.Print event) {
        // Ignore events from other managers
        if (manager != event.manager)
            return;
        Toast.makeText(this, event.text, Toast.LENGTH_SHORT).show();
    }

    /**
     * ===========================================================
     * UTILITY METHODS
     * ===========================================================
     */

    /**
     * Refreshes the sticky mode drawer item and resets its padding.
     */
    private void updateModeDrawerItem() {
        // Null when the device lacks either protocol, since the item is only created when both are
        // supported.
        if (modeDrawerItem == null)
            return;
        drawer.updateStickyFooterItem(modeDrawerItem);
        drawer.getStickyFooter().findViewById(R.id.modeDrawerItem).setPadding(0, 0, 0, 0);
    }

    /**
     * Handles binary mode request accept to switch to binary mode.
     */
    private void onBinaryModeRequestAccept() {
        manager.acceptBinaryModeRequest();
    }

    /**
     * Handles cancel of the connecting dialog to close the device activity.
     */
    private void onConnectingDialogCancel() {
        finish();
    }

    /**
     * Handles dismissal of the device not supported dialog to close the device activity.
     */
    private void onNotSupportedDialogDismiss() {
        finish();
    }

    /**
     * ===========================================================
     * DIALOGS
     * ===========================================================
     */

    /**
     * Binary mode request dialog.
     * <p>
     * Allow the user to accept or reject the binary mode request received from the remote device.
     */
    public static class BinaryModeRequestDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getContext())
                    .setTitle(R.string.mode_change_binary_title)
                    .setMessage(R.string.mode_change_binary_message)
                    .setPositiveButton(R.string.mode_change_accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Accept the binary mode request
                            ((DeviceActivity) getActivity()).onBinaryModeRequestAccept();
                        }
                    })
                    .setNegativeButton(R.string.mode_change_reject, null) // Reject the binary mode request
                    .create();
        }
    }

    /**
     * Still connecting dialog.
     * <p>
     * Shown until the device is ready.
     */
    public static class ConnectingDialog extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.connecting_dialog, container);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);

            // If version is below Marshmallow remove the dialog title
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

            // Make the dialog cancelable
            setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            ((DeviceActivity) getActivity()).onConnectingDialogCancel();
        }
    }

    /**
     * Device not supported dialog.
     * <p>
     * Shown to inform the user that the connected device is not supported.
     */
    public static class NotSupportedDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getContext())
                    .setTitle(R.string.not_supported_title)
                    .setMessage(R.string.not_supported_message)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ((DeviceActivity) getActivity()).onNotSupportedDialogDismiss();
        }
    }


    /**
     * Mode item sticky menu item on the navigation drawer footer
     */
    private static class ModeDrawerItem extends AbstractDrawerItem<ModeDrawerItem, ModeDrawerItem.ViewHolder> {
        CodelessManager manager;
        View.OnClickListener onClickListener;

        private static class ViewHolder extends RecyclerView.ViewHolder {
            View root;
            ImageView icon;
            TextView text;
            IconicsImageButton button;

            ViewHolder(View root) {
                super(root);
                this.root = root;
                icon = root.findViewById(R.id.modeIcon);
                text = root.findViewById(R.id.modeText);
                button = root.findViewById(R.id.modeButton);
            }
        }

        ModeDrawerItem(CodelessManager manager, View.OnClickListener onClickListener) {
            this.manager = manager;
            this.onClickListener = onClickListener;
        }

        @Override
        public void bindView(ViewHolder holder, List payloads) {
            super.bindView(holder, payloads);

            // The row itself is not clickable, so only the mode button triggers the listener.
            holder.root.setEnabled(false);
            holder.root.setClickable(false);

            // Reflect the remote Codeless/binary device mode
            int colorId;
            int stringId;
            if (!manager.isReady()) {
                colorId = R.color.mode_unknown;
                stringId = R.string.not_available;
            } else if (manager.commandMode()) {
                colorId = R.color.mode_command;
                stringId = R.string.drawer_mode_command;
            } else {
                colorId = R.color.mode_binary;
                stringId = R.string.drawer_mode_binary;
            }
            // The cast requires the icon view's drawable to be a GradientDrawable. Its color shows
            // mode unknown before the device is ready.
            GradientDrawable drawable = (GradientDrawable) holder.icon.getDrawable();
            drawable.setColor(AppUtil.getColorResource(holder.root.getContext().getResources(), colorId));
            holder.text.setText(stringId);

            // Mode change button
            holder.button.setOnClickListener(onClickListener);
        }

        @Override
        public ViewHolder getViewHolder(View view) {
            return new ViewHolder(view);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.mode_drawer_item;
        }

        @Override
        public int getType() {
            // The layout's view id doubles as this item's unique view type in the drawer adapter.
            return R.id.modeDrawerItem;
        }
    }

    /**
     * The {@link RingBuffer} is a fixed-size ring-like buffer with enhanced retrieval operations.
     */
    public static class RingBuffer<T> {
        /**
         * Circular store: start is the slot of the oldest line, curr is the slot the next add
         * writes, and size is the number of valid slots, at most buffer.length. A capacity of 0
         * would make add index past the array, so the size must be positive.
         */
        private Object[] buffer;
        private int size;
        private int start;
        private int curr;

        public RingBuffer(int size) {
            buffer = new Object[size];
        }

        public void clear() {
            // Clear the buffer
            buffer = new Object[buffer.length];
            size = 0;
            start = 0;
            curr = 0;
        }

        public void add(T line) {
            // Increase buffer size if not full
            if (size < buffer.length)
                size++;

            // When buffer becomes full the oldest line is overwritten
            if (curr == start && size == buffer.length) {
                // Rule for a full buffer: when the write position catches up with the oldest line,
                // the oldest line is dropped by moving start forward one slot. With capacity 3,
                // adding A, B, C fills slots 0 to 2 and leaves curr at 0. Adding D then moves
                // start to 1 and writes D to slot 0, so the order becomes B, C, D.
                start++;
                if (start == buffer.length)
                    start = 0;
            }

            // Add the new line to the buffer
            buffer[curr++] = line;
            if (curr == buffer.length)
                curr = 0;
        }

        public int capacity() {
            return buffer.length;
        }

        public int size() {
            return size;
        }

        public boolean isEmpty() {
            return size == 0;
        }

        @SuppressWarnings("unchecked")
        public T get(int index) {
            // Map the requested index
            return (T) buffer[(start + index) % size];
        }
    }

    /**
     * Fixed-size array to store sent Codeless commands with easy access.
     */
    public static class CommandHistory {
        /**
         * Circular store of sent commands: last is the slot of the newest entry and size is the
         * number of valid slots, at most COMMAND_HISTORY_SIZE.
         */
        private String[] history;
        private int size;
        private int last;

        public CommandHistory() {
            history = new String[COMMAND_HISTORY_SIZE];
            size = 0;
            // last is -1 until the first add, so that add's increment lands on slot 0.
            last = -1;
        }

        public boolean add(String command) {
            // Avoid adding successive similar commands, ignoring the command prefix
            if (size > 0 && CodelessProfile.removeCommandPrefix(history[last]).equals(CodelessProfile.removeCommandPrefix(command)))
                return false;

            // Increase size if not full
            if (size < history.length)
                size++;

            // Add new command
            last++;
            if (last == history.length)
                last = 0;
            history[last] = command;
            
            return true;
        }

        public int size() {
            return size;
        }

        public boolean isEmpty() {
            return size == 0;
        }

        public String get(int index) {
            // Reverse ordering and index mapping
            return history[(last + size - index) % size];
        }

        public String getLast() {
            // The history must not be empty: with last still -1 this index is out of bounds.
            return history[last];
        }

        public void clear() {
            // Clear array
            history = new String[COMMAND_HISTORY_SIZE];
            size = 0;
            last = -1;
        }
    }

    /**
     * Event for accessing the Codeless buffer
     * <p>
     * This event is triggered when Codeless buffer is modified by adding a new Codeless line or clearing the buffer.
     */
    public static class BufferModifiedEvent {
        /**
         * Carries the activity so subscribers can read its buffer.
         */
        public DeviceActivity activity;

        public BufferModifiedEvent(DeviceActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Event for accessing the command history
     * <p>
     * This event is triggered when Codeless command history is modified by adding a new command or clearing the history.
     */
    public static class CommandHistoryEvent {
        /**
         * Carries the activity so subscribers can read its command history.
         */
        public DeviceActivity activity;

        public CommandHistoryEvent(DeviceActivity activity) {
            this.activity = activity;
        }
    }
}
