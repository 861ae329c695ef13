/*
 * Shows and edits the security settings of a connected device through the manager's command
 * factory: the security mode, the PIN code and a bonding database of five slots. Button clicks
 * send get or set commands. Replies come back as EventBus events on the main thread, are filtered
 * by manager, cached in fields and written into the views. refresh uses that cache to choose
 * between querying again, showing cached values and disabling unsupported sections. Bonding
 * entries can also be saved to and loaded from one-line text files in external storage.
 * onActivityCreated must set the manager and listeners before onViewStateRestored runs the first
 * refresh.
 */
package com.alveno.smartconsole.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessCommands;
import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile;
import com.alveno.codelesslib.CodelessUtil;
import com.alveno.codelesslib.command.BondingEntryClearCommand;
import com.alveno.codelesslib.misc.RuntimePermissionChecker;
import com.alveno.smartconsole.AppUtil;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.mikepenz.iconics.view.IconicsImageButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Scanner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must be hosted by DeviceActivity, which supplies the manager and the runtime permission checker.
 * Slot indexes are 0-based inside this class and become the 1-based numbers the commands use by
 * adding one.
 */
public class CodelessSecurityFragment extends Fragment {

    private static final String TAG = "CodelessSecurityFragment";
    /**
     * Number of bonding database slots and the size of the per-slot caches, so a 1-based event
     * index n maps to array index n - 1.
     */
    private static final int DATABASE_ENTRY_COUNT = 5;
    private static final String ENTRY_FILE_PATH = "/Dialog Semiconductor/SmartConsole/bond";
    /**
     * Built once, when the class loads, by appending the relative path to the external storage
     * root. Saved entries live directly in this directory; the relative form is used only in the
     * empty-directory message.
     */
    private static final String ENTRY_FILE_PATH_FULL = Environment.getExternalStorageDirectory().getAbsolutePath() + ENTRY_FILE_PATH;

    private Spinner modeSpinner;
    private IconicsImageButton refreshMode, applyMode;
    private EditText pin;
    private IconicsImageButton refreshPin, applyPin;
    private IconicsImageButton clearDatabase, refreshDatabase;
    private Spinner entrySpinner;
    private IconicsImageButton saveMemoryEntry, loadMemoryEntry;
    private IconicsImageButton clearEntry, refreshEntry, applyEntry;
    private Switch entryPersistenceSwitch;
    private EditText address, addressType, authenticationLevel, keySize, slot, persistenceStatus, timestamp;
    private EditText ltk, ediv, rand, csrk, irk;
    private LinearLayout entryListLayout;
    private ListView entryList;
    private View backgroundView;

    /**
     * Every validator of the bonding entry form. It stays null while the validators are being
     * constructed, and their updateUi overrides check for that before scanning all validities.
     */
    private InputFilterBase[] inputFilters;

    /**
     * Set in onActivityCreated and cleared in onDestroy. Every event handler compares it with the
     * event's manager, so events from another connection, or any arriving after destroy, are
     * ignored.
     */
    private CodelessManager manager;
    private CodelessCommands commands;

    /**
     * False from view creation until onViewStateRestored, so the persistence switch listener
     * ignores checked changes made while Android restores saved view state.
     */
    private boolean viewStateRestored;
    /**
     * Tri-state support flags: null means not yet known, true is set when a reply arrives, and
     * false is set when the peer rejects the command as invalid.
     */
    private Boolean securityModeSupported, pinSupported, persistenceStatusSupported;
    /**
     * True once a value has been received from the device, which lets refresh show the cached
     * value instead of querying again.
     */
    private boolean validSecurityMode, validPin, validPersistenceStatus;
    private int modeSelection;
    private int pinCode;
    /**
     * Per-slot persistence flags from the last status table. null means there is no status for
     * that slot, and the selected slot's value drives the switch.
     */
    private Boolean[] entryPersistenceStatus = new Boolean[DATABASE_ENTRY_COUNT];
    /**
     * Cache of entries read from the device, filled slot by slot as BondingEntryEvent replies
     * arrive; a null slot shows an empty form.
     */
    private CodelessProfile.BondingEntry[] bondingEntry = new CodelessProfile.BondingEntry[DATABASE_ENTRY_COUNT];
    /**
     * One-shot flag that makes the switch listener swallow the next checked change. It is set
     * whenever the code, not the user, flips the switch.
     */
    private boolean persistenceStatusUpdate;
    private ArrayAdapter<String> entryListAdapter;
    /**
     * 0-based position of the slot chosen in the entry spinner; every slot command adds one to it.
     */
    private int selectedEntry;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guarded because EventBus throws if the same subscriber registers twice. The subscription
        // lasts from onCreate to onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // With manager null, the manager checks in the handlers reject every event that carries a
        // real manager.
        manager = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_codeless_security, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        modeSpinner = view.findViewById(R.id.securityModeSpinner);
        refreshMode = view.findViewById(R.id.refreshSecurityMode);
        applyMode = view.findViewById(R.id.applySecurityMode);
        pin = view.findViewById(R.id.pin);
        refreshPin = view.findViewById(R.id.refreshPin);
        applyPin = view.findViewById(R.id.applyPin);
        clearDatabase = view.findViewById(R.id.clearDatabase);
        refreshDatabase = view.findViewById(R.id.refreshDatabase);
        entrySpinner = view.findViewById(R.id.databaseEntrySpinner);
        saveMemoryEntry = view.findViewById(R.id.saveMemoryDatabaseEntry);
        loadMemoryEntry = view.findViewById(R.id.loadMemoryDatabaseEntry);
        clearEntry = view.findViewById(R.id.clearDatabaseEntry);
        refreshEntry = view.findViewById(R.id.refreshDatabaseEntry);
        applyEntry = view.findViewById(R.id.applyDatabaseEntry);
        entryPersistenceSwitch = view.findViewById(R.id.entryPersistenceStatusSwitch);
        address = view.findViewById(R.id.address);
        addressType = view.findViewById(R.id.addressType);
        authenticationLevel = view.findViewById(R.id.authenticationLevel);
        keySize = view.findViewById(R.id.keySize);
        slot = view.findViewById(R.id.slot);
        persistenceStatus = view.findViewById(R.id.persistenceStatus);
        timestamp = view.findViewById(R.id.timestamp);
        ltk = view.findViewById(R.id.ltk);
        ediv = view.findViewById(R.id.ediv);
        rand = view.findViewById(R.id.rand);
        csrk = view.findViewById(R.id.csrk);
        irk = view.findViewById(R.id.irk);
        entryListLayout = view.findViewById(R.id.entryListLayout);
        entryList = view.findViewById(R.id.entryList);
        backgroundView = view.findViewById(R.id.backgroundView);
        // Reset for each new view hierarchy, so the switch listener stays muted until this view's
        // saved state has been restored.
        viewStateRestored = false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires the host activity to be DeviceActivity. manager and commands must be set here
        // before any listener or refresh uses them.
        manager = ((DeviceActivity) getActivity()).getManager();
        commands = manager.getCommandFactory();

        ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(getContext(), R.array.security_mode_items, android.R.layout.simple_spinner_item);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A spinner position is sent as the mode value, and a received mode is used as the
        // position, so the resource array order must follow the mode numbering.
        modeSpinner.setAdapter(modeAdapter);
        refreshMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.getSecurityMode();
            }
        });
        applyMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.setSecurityMode(modeSpinner.getSelectedItemPosition());
            }
        });
        // Accepts an edit only if the whole resulting text parses as an int, so letters, a lone
        // "-" and values beyond 2147483647 are refused. Empty text is allowed so the field can be
        // cleared. Returning null keeps the edit; returning the replaced span undoes it.
        InputFilter pinFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String text = dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()).toString();
                if (text.isEmpty()) {
                    return null;
                }
                try {
                    Integer.valueOf(text);
                    return null;
                } catch (NumberFormatException e) {
                    return dest.subSequence(dstart, dend);
                }
            }
        };
        pin.setFilters(new InputFilter[]{pinFilter});
        refreshPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.getPinCode();
            }
        });
        applyPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty field makes parseInt throw. The exception is swallowed and no
                    // command is sent.
                    commands.setPinCode(Integer.parseInt(pin.getText().toString()));
                } catch (Exception ignore) {
                }
            }
        });
        clearDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The database is cleared only from the dialog's OK button, which calls
                // onClearDatabaseOk.
                AppUtil.showDialog(CodelessSecurityFragment.this, ClearDatabaseDialog.class);
            }
        });
        refreshDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status table reply resets the entry caches and then requests every slot that
                // has a status, so this one command refreshes the whole database.
                commands.getBondingDatabasePersistenceStatus();
            }
        });
        // Spinner positions are the 0-based slot indexes used throughout the class.
        ArrayAdapter<CharSequence> entryAdapter = ArrayAdapter.createFromResource(getContext(), R.array.database_slot_items, android.R.layout.simple_spinner_item);
        entryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        entrySpinner.setAdapter(entryAdapter);
        entrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedEntry = position;
                // A slot with no known status counts as not persistent.
                boolean status = entryPersistenceStatus[position] != null && entryPersistenceStatus[position];
                // The flag is set only when the state will actually change. setChecked with an
                // equal value fires no listener, so the flag would stay set and mute the user's
                // next toggle.
                if (entryPersistenceSwitch.isChecked() != status) {
                    // Update entry persistence switch without sending a set persistence status command to the peripheral
                    persistenceStatusUpdate = true;
                    entryPersistenceSwitch.setChecked(status);
                }
                // Shows the cached entry for the slot, or an empty form when nothing has been read
                // for it; selecting a slot sends no command.
                updateDatabaseEntry(bondingEntry[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        saveMemoryEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkPermission returns true when the permission is already held, and the dialog
                // opens directly. Otherwise the callback opens it once the request result has no
                // denied permissions.
                boolean granted = ((DeviceActivity) getActivity()).getPermissionChecker().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new RuntimePermissionChecker.PermissionRequestCallback() {
                    @Override
                    public void onPermissionRequestResult(int requestCode, @NonNull String[] allPermissions, @Nullable String[] deniedPermissions) {
                        if (deniedPermissions == null) {
                            AppUtil.showDialog(CodelessSecurityFragment.this, SaveEntryDialog.class);
                        } else {
                            Toast.makeText(getContext(), R.string.storage_permission_needed_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                if (granted) {
                    AppUtil.showDialog(CodelessSecurityFragment.this, SaveEntryDialog.class);
                }
            }
        });
        loadMemoryEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared by the immediate path and the permission callback, so the list is built
                // the same way whichever path grants read access.
                final Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        // Also creates the directory when it is missing. An empty or unreadable
                        // directory shows the message with the relative path and opens no list.
                        if (!checkEntriesDirectory()) {
                            Toast.makeText(getContext(), getString(R.string.entries_directory_empty_msg, ENTRY_FILE_PATH), Toast.LENGTH_LONG).show();
                            return;
                        }
                        ArrayList<String> list = new ArrayList<>();
                        File[] files = new File(ENTRY_FILE_PATH_FULL).listFiles();
                        for (File file : files) {
                            list.add(file.getName());
                        }
                        // Case-insensitive order, so for example "alpha" comes before "Beta".
                        Collections.sort(list, new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                return o1.compareToIgnoreCase(o2);
                            }
                        });

                        entryListAdapter.clear();
                        entryListAdapter.addAll(list);

                        // Show entry list
                        entryListLayout.setAlpha(0);
                        entryListLayout.setVisibility(View.VISIBLE);
                        // As with the list, alpha is set to zero before the view is shown, so both
                        // views fade in together over 200 ms instead of appearing at full opacity.
                        backgroundView.setAlpha(0);
                        backgroundView.setVisibility(View.VISIBLE);
                        entryListLayout.animate().setDuration(200).alpha(1);
                        backgroundView.animate().setDuration(200).alpha(1);
                    }
                };
                // Same pattern as saving, but with read access instead of write access.
                boolean granted = ((DeviceActivity) getActivity()).getPermissionChecker().checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, null, new RuntimePermissionChecker.PermissionRequestCallback() {
                    @Override
                    public void onPermissionRequestResult(int requestCode, @NonNull String[] allPermissions, @Nullable String[] deniedPermissions) {
                        if (deniedPermissions == null) {
                            callback.run();
                        } else {
                            Toast.makeText(getContext(), R.string.storage_permission_needed_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                if (granted) {
                    callback.run();
                }
            }
        });
        // The background covers the screen behind the open list. A touch on it dismisses the list.
        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Reported as a click for accessibility services, since the touch is handled here.
                backgroundView.performClick();
                // After 100 ms the list fades out over 200 ms and only then becomes GONE, so it
                // stays drawn during the fade.
                entryListLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        entryListLayout.animate().setDuration(200).alpha(0).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                entryListLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 100);
                backgroundView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backgroundView.animate().setDuration(200).alpha(0).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                backgroundView.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 100);
                // Consuming the touch keeps it from reaching the views under the background.
                return true;
            }
        });
        clearEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.showDialog(CodelessSecurityFragment.this, ClearEntryDialog.class);
            }
        });
        refreshEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the selected slot from the device; the reply fills the cache and the form
                // through onBondingEntry.
                commands.getBondingDatabase(selectedEntry + 1);
            }
        });
        applyEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrentEntry parses every field as hex. The field validators disable this
                // button whenever an edit leaves any field invalid.
                commands.setBondingDatabase(selectedEntry + 1, getCurrentEntry());
            }
        });
        entryPersistenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores changes made during view state restoration. After that, a user toggle
                // sends the new status for the selected slot, while a programmatic toggle only
                // clears the one-shot flag.
                if (!viewStateRestored) {
                    return;
                }
                if (!persistenceStatusUpdate) {
                    commands.setBondingEntryPersistenceStatus(selectedEntry + 1, isChecked);
                } else {
                    persistenceStatusUpdate = false;
                }
            }
        });
        // Each validator installs itself on its field in its constructor. The numbers are the
        // exact byte counts a field must decode to: for example, 16 for the LTK, 4 for the
        // timestamp and 2 for EDIV. All of them share the apply and save buttons.
        inputFilters = new InputFilterBase[]{
                new AddressInputFilter(address, new IconicsImageButton[]{applyEntry, saveMemoryEntry}),
                new HexParamInputFilter(addressType, new IconicsImageButton[]{applyEntry, saveMemoryEntry}, 1),
                new HexParamInputFilter(authenticationLevel, new IconicsImageButton[]{applyEntry, saveMemoryEntry}, 1),
                new HexParamInputFilter(keySize, new IconicsImageButton[]{applyEntry, saveMemoryEntry}, 1),
                new HexParamInputFilter(slot, new IconicsImageButton[]{applyEntry, saveMemoryEntry}, 1),
                new HexParamInputFilter(persistenceStatus, new IconicsImageButton[]{applyEntry, saveMemoryEntry}, 1),
                new HexParamInputFilter(timestamp, new IconicsImageButton[]{applyEntry, saveMemoryEntry}, 4),
                new HexKeyInputFilter(ltk, new IconicsImageButton[]{applyEntry, saveMemoryEntry}, 16),
                new HexKeyInputFilter(ediv, new IconicsImageButton[]{applyEntry, saveMemoryEntry}, 2),
                new HexKeyInputFilter(rand, new IconicsImageButton[]{applyEntry, saveMemoryEntry}, 8),
                new HexKeyInputFilter(csrk, new IconicsImageButton[]{applyEntry, saveMemoryEntry}, 16),
                new HexKeyInputFilter(irk, new IconicsImageButton[]{applyEntry, saveMemoryEntry}, 16),
        };

        // Database entry list
        entryListAdapter = new ArrayAdapter<String>(getContext(), R.layout.entry_list_item, new ArrayList<String>());
        // Starts empty; the load button fills it with the file names found in the entries
        // directory.
        entryList.setAdapter(entryListAdapter);
        // Picking a file closes the overlay with the same delayed fade as a background touch. It
        // loads the file into the form only; nothing is sent to the device until apply.
        entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Hide entry list
                entryListLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        entryListLayout.animate().setDuration(200).alpha(0).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                entryListLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 100);
                backgroundView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backgroundView.animate().setDuration(200).alpha(0).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                backgroundView.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 100);

                // Load entry file
                try {
                    // Only the first line of the file is read. A malformed line or an empty file
                    // parses to null and clears the form.
                    Scanner s = new Scanner(new File(ENTRY_FILE_PATH_FULL + "/" + entryList.getAdapter().getItem(position)));
                    String line = s.hasNextLine() ? s.nextLine() : "";
                    // Loading a file does not touch the bondingEntry cache, so selecting the slot
                    // again shows the device's copy.
                    updateDatabaseEntry(parseEntryString(line));
                    s.close();
                } catch (FileNotFoundException ignore) {
                }
            }
        });
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        viewStateRestored = true;
        // Runs after saved view state has been applied, so values from the device overwrite
        // restored field contents and not the reverse. Passing true re-queries every supported
        // value for each new view.
        refresh(true);
    }

    /**
     * For each of the three sections, queries the device when it can take commands and support is
     * either unknown, or confirmed and the update is forced or no value is held. Otherwise it
     * shows the cached value, or disables the section if the peer rejected it. Example: when the
     * device is not in command mode and a PIN was received earlier, the PIN is shown from cache
     * without a query.
     */
    private void refresh(boolean forceUpdate) {
        boolean enable = manager.isReady() && manager.commandMode();
        // A forced update is dropped when commands cannot be sent, so the branches below fall back
        // to cached values.
        forceUpdate &= enable;
        if (enable && (securityModeSupported == null || (securityModeSupported && (forceUpdate || !validSecurityMode)))) {
            commands.getSecurityMode();
        } else if (validSecurityMode) {
            modeSpinner.setSelection(modeSelection);
        } else if (securityModeSupported != null && !securityModeSupported) {
            disableModeUI();
        }
        if (enable && (pinSupported == null || (pinSupported && (forceUpdate || !validPin)))) {
            commands.getPinCode();
        } else if (validPin) {
            pin.setText(String.valueOf(pinCode));
        } else if (pinSupported != null && !pinSupported) {
            disablePinUI();
        }
        // The bonding section has no cached-display branch, because its data lives in the per-slot
        // caches and the form keeps showing it.
        if (enable && (persistenceStatusSupported == null || (persistenceStatusSupported && (forceUpdate || !validPersistenceStatus)))) {
            commands.getBondingDatabasePersistenceStatus();
        } else if (persistenceStatusSupported != null && !persistenceStatusSupported) {
            disableBondingDatabaseUI();
        }
    }

    /**
     * Writes one entry into the form, or clears every field for null. Each setText passes through
     * that field's validator, which recolours the field and sets the button state. Single-byte
     * values show as "0x" plus two hex digits; for example, a key size of 16 shows as "0x10".
     */
    private void updateDatabaseEntry(CodelessProfile.BondingEntry entry) {
        address.setText(entry != null ? getBluetoothAddress(entry.bluetoothAddress) : "");
        addressType.setText(entry != null ? String.format(Locale.US, "0x%02X", entry.addressType) : "");
        authenticationLevel.setText(entry != null ? String.format(Locale.US, "0x%02X", entry.authenticationLevel) : "");
        keySize.setText(entry != null ? String.format(Locale.US, "0x%02X", entry.keySize) : "");
        slot.setText(entry != null ? String.format(Locale.US, "0x%02X", entry.bondingDatabaseSlot) : "");
        persistenceStatus.setText(entry != null ? String.format(Locale.US, "0x%02X", entry.persistenceStatus) : "");
        timestamp.setText(entry != null ? ("0x" + CodelessUtil.hex(entry.timestamp)) : "");
        ltk.setText(entry != null ? CodelessUtil.hexArray(entry.ltk) : "");
        // EDIV is shown as two bytes, high byte first: 0x1234 becomes "12 34", and getCurrentEntry
        // turns that back into 0x1234 by removing the space.
        ediv.setText(entry != null ? String.format(Locale.US, "%02X %02X", (entry.ediv >> 8) & 0xFF, entry.ediv & 0xFF) : "");
        rand.setText(entry != null ? CodelessUtil.hexArray(entry.rand) : "");
        csrk.setText(entry != null ? CodelessUtil.hexArray(entry.csrk) : "");
        irk.setText(entry != null ? CodelessUtil.hexArray(entry.irk) : "");
    }

    /**
     * Builds an entry from the form text. Byte-valued fields drop "0x" and parse in base 16, so
     * "0x10" gives 16; byte arrays go through hex2bytes. Expects text that passes the validators,
     * since parseInt throws on empty text.
     */
    private CodelessProfile.BondingEntry getCurrentEntry() {
        CodelessProfile.BondingEntry entry = new CodelessProfile.BondingEntry();
        entry.bluetoothAddress = CodelessUtil.hex2bytes(address.getText().toString());
        entry.addressType = Integer.parseInt(addressType.getText().toString().replaceAll("0x", ""), 16);
        entry.authenticationLevel = Integer.parseInt(authenticationLevel.getText().toString().replaceAll("0x", ""), 16);
        entry.keySize = Integer.parseInt(keySize.getText().toString().replaceAll("0x", ""), 16);
        entry.bondingDatabaseSlot = Integer.parseInt(slot.getText().toString().replaceAll("0x", ""), 16);
        entry.persistenceStatus = Integer.parseInt(persistenceStatus.getText().toString().replaceAll("0x", ""), 16);
        entry.timestamp = CodelessUtil.hex2bytes(timestamp.getText().toString());
        entry.ltk = CodelessUtil.hex2bytes(ltk.getText().toString());
        entry.ediv = Integer.parseInt(ediv.getText().toString().replaceAll("(0x| )", ""), 16);
        entry.rand = CodelessUtil.hex2bytes(rand.getText().toString());
        entry.csrk = CodelessUtil.hex2bytes(csrk.getText().toString());
        entry.irk = CodelessUtil.hex2bytes(irk.getText().toString());
        return entry;
    }

    /**
     * Decodes one saved line by fixed offsets. The delimiters at positions 54, 105, 138 and 141
     * are skipped without being checked, and text after position 150 is ignored. A line shorter
     * than 150 characters throws inside substring and yields null, as does non-hex text in any int
     * field.
     */
    private CodelessProfile.BondingEntry parseEntryString(String s) {
        CodelessProfile.BondingEntry entry = new CodelessProfile.BondingEntry();
        try {
            // LTK: 128 bits = 32 hex digits
            entry.ltk = CodelessUtil.hex2bytes(s.substring(0, 32));
            // EDIV: 16 bits = 4 hex digits
            entry.ediv = Integer.parseInt(s.substring(32, 36), 16);
            // RAND: 64 bits = 16 hex digits
            entry.rand = CodelessUtil.hex2bytes(s.substring(36, 52));
            // KeySize: 8 bits = 2 hex digits
            entry.keySize = Integer.parseInt(s.substring(52, 54), 16);
            // ';' delimiter

            // CSRK: 128 bits = 32 hex digits
            entry.csrk = CodelessUtil.hex2bytes(s.substring(55, 87));
            // Address: 48 bits = 12 hex digits
            entry.bluetoothAddress = CodelessUtil.hex2bytes(s.substring(87, 99));
            // AddressType: 8 bits = 2 hex digits
            entry.addressType = Integer.parseInt(s.substring(99, 101), 16);
            // AuthenticationLevel: 8 bits = 2 hex digits
            entry.authenticationLevel = Integer.parseInt(s.substring(101, 103), 16);
            // BondingDatabaseSlot: 8 bits = 2 hex digits
            entry.bondingDatabaseSlot = Integer.parseInt(s.substring(103, 105), 16);
            // ';' delimiter

            // IRK: 128 bits = 32 hex digits
            entry.irk = CodelessUtil.hex2bytes(s.substring(106, 138));
            // ';' delimiter

            // PersistenceStatus: 8 bits = 2 hex digits
            entry.persistenceStatus = Integer.parseInt(s.substring(139, 141), 16);
            // ';' delimiter

            // TimeStamp: 32 bits = 8 hex digits
            entry.timestamp = CodelessUtil.hex2bytes(s.substring(142, 150));

            return entry;
        } catch (IndexOutOfBoundsException | NumberFormatException ignore) {
            return null;
        }
    }

    /**
     * Inverse of parseEntryString. With 16-byte keys, an 8-byte RAND, a 6-byte address and a
     * 4-byte timestamp, the result is exactly 150 characters: 32+4+16+2 puts the first semicolon
     * at 54, and the others fall at 105, 138 and 141.
     */
    private String packEntry(CodelessProfile.BondingEntry entry) {
        return CodelessUtil.hex(entry.ltk)
                + String.format(Locale.US, "%04X", entry.ediv) + CodelessUtil.hex(entry.rand) + String.format(Locale.US, "%02X", entry.keySize) + ";"
                + CodelessUtil.hex(entry.csrk) + CodelessUtil.hex(entry.bluetoothAddress) + String.format(Locale.US, "%02X", entry.addressType)
                + String.format(Locale.US, "%02X", entry.authenticationLevel) + String.format(Locale.US, "%02X", entry.bondingDatabaseSlot) + ";"
                + CodelessUtil.hex(entry.irk) + ";"
                + String.format(Locale.US, "%02X", entry.persistenceStatus) + ";" + CodelessUtil.hex(entry.timestamp);
    }

    /**
     * Formats bytes as colon-separated pairs. & 0xFF turns each byte into 0 to 255 so negative
     * bytes print as two digits, each byte adds "XX:", and the last colon is cut off, so six bytes
     * give 17 characters such as "0A:1B:2C:3D:4E:5F".
     */
    private String getBluetoothAddress(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte elem : bytes) {
            b.append(String.format(Locale.US, "%02X:", elem & 0xFF));
        }
        return b.substring(0, b.length() - 1);
    }

    /**
     * Called once the security mode command is known to be unsupported; nothing in this class
     * enables these controls again.
     */
    private void disableModeUI() {
        modeSpinner.setEnabled(false);
        refreshMode.setEnabled(false);
        applyMode.setEnabled(false);
    }

    /**
     * Called once the PIN command is known to be unsupported; nothing in this class enables these
     * controls again.
     */
    private void disablePinUI() {
        pin.setEnabled(false);
        refreshPin.setEnabled(false);
        applyPin.setEnabled(false);
    }

    /**
     * Clears and disables the whole bonding form and hides the file list overlay at once, without
     * a fade. Clearing each field runs its validator, which sets the apply and save buttons again
     * from the validation result.
     */
    private void disableBondingDatabaseUI() {
        clearDatabase.setEnabled(false);
        refreshDatabase.setEnabled(false);
        entrySpinner.setEnabled(false);
        saveMemoryEntry.setEnabled(false);
        loadMemoryEntry.setEnabled(false);
        clearEntry.setEnabled(false);
        refreshEntry.setEnabled(false);
        applyEntry.setEnabled(false);
        entryPersistenceSwitch.setEnabled(false);

        address.setText("");
        address.setEnabled(false);
        addressType.setText("");
        addressType.setEnabled(false);
        authenticationLevel.setText("");
        authenticationLevel.setEnabled(false);
        keySize.setText("");
        keySize.setEnabled(false);
        slot.setText("");
        slot.setEnabled(false);
        persistenceStatus.setText("");
        persistenceStatus.setEnabled(false);
        timestamp.setText("");
        timestamp.setEnabled(false);
        ltk.setText("");
        ltk.setEnabled(false);
        ediv.setText("");
        ediv.setEnabled(false);
        rand.setText("");
        rand.setEnabled(false);
        csrk.setText("");
        csrk.setEnabled(false);
        irk.setText("");
        irk.setEnabled(false);

        // Hide entry list (if visible)
        backgroundView.setVisibility(View.GONE);
        entryListLayout.setVisibility(View.GONE);
    }

    /**
     * Readiness changed. A non-forced refresh queries only what is still unknown or has no value
     * yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDeviceReady(CodelessEvent.Ready event) {
        if (manager != event.manager) {
            return;
        }
        refresh(false);
    }

    /**
     * Command mode changed; this does the same non-forced refresh as a readiness change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onModeChange(CodelessEvent.Mode event) {
        if (manager != event.manager) {
            return;
        }
        refresh(false);
    }

    /**
     * A reply proves support and gives a valid value, which refresh later reuses instead of
     * querying.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onSecurityMode(CodelessEvent.SecurityMode event) {
        if (manager != event.manager) {
            return;
        }
        securityModeSupported = true;
        validSecurityMode = true;
        modeSelection = event.mode;
        modeSpinner.setSelection(modeSelection);
    }

    /**
     * Same as for the security mode: the reply proves PIN support, and the cached code lets
     * refresh skip later queries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onSecurityPin(CodelessEvent.PinCode event) {
        if (manager != event.manager) {
            return;
        }
        pinSupported = true;
        validPin = true;
        pinCode = event.pinCode;
        pin.setText(String.valueOf(pinCode));
    }

    /**
     * Clears cached data for the cleared slot, or for all slots. Only the form of the selected
     * slot is redrawn; the switch is left as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onBondingEntryClearEvent(CodelessEvent.BondingEntryClear event) {
        if (manager != event.manager) {
            return;
        }
        // Index 255 means all entries were cleared
        if (event.index == BondingEntryClearCommand.ALL) {
            entryPersistenceStatus = new Boolean[DATABASE_ENTRY_COUNT];
            bondingEntry = new CodelessProfile.BondingEntry[DATABASE_ENTRY_COUNT];
            updateDatabaseEntry(bondingEntry[selectedEntry]);
        } else {
            // Device indexes are 1-based, and indexes beyond the five cached slots are ignored.
            int i = event.index - 1;
            if (i < bondingEntry.length) {
                entryPersistenceStatus[i] = null;
                bondingEntry[i] = null;
                if (i == selectedEntry) {
                    updateDatabaseEntry(bondingEntry[i]);
                }
            }
        }
    }

    /**
     * The table tells which slots hold data and how persistent each is. Receiving it also proves
     * that the bonding commands are supported.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDatabasePersistenceStatusTable(CodelessEvent.BondingEntryPersistenceTableStatus event) {
        if (manager != event.manager) {
            return;
        }
        persistenceStatusSupported = true;
        validPersistenceStatus = true;

        // Reset UI state before requesting each entry separately and update UI
        entryPersistenceStatus = new Boolean[DATABASE_ENTRY_COUNT];
        bondingEntry = new CodelessProfile.BondingEntry[DATABASE_ENTRY_COUNT];
        boolean status = event.persistenceStatusTable.get(selectedEntry) != null && event.persistenceStatusTable.get(selectedEntry);
        if (entryPersistenceSwitch.isChecked() != status) {
            // Update entry persistence switch without sending a set persistence status command to the peripheral
            persistenceStatusUpdate = true;
            entryPersistenceSwitch.setChecked(status);
        }
        // Each slot with a status triggers a read whose reply arrives later through
        // onBondingEntry, and an empty selected slot is cleared from the form now. Example: the
        // table [true, null, false] with the second slot selected requests slots 1 and 3 and
        // clears the form.
        for (int i = 0; i < event.persistenceStatusTable.size(); i++) {
            entryPersistenceStatus[i] = event.persistenceStatusTable.get(i);
            if (entryPersistenceStatus[i] != null) {
                commands.getBondingDatabase(i + 1);
            } else if (i == selectedEntry) {
                updateDatabaseEntry(bondingEntry[i]);
            }
        }
    }

    /**
     * Stores the entry read from slot event.index and shows it only when that slot is selected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onBondingEntry(CodelessEvent.BondingEntryEvent event) {
        if (manager != event.manager) {
            return;
        }
        int i = event.index - 1;
        bondingEntry[i] = event.entry;
        if (i == selectedEntry) {
            updateDatabaseEntry(event.entry);
        }
    }

    /**
     * Confirms a persistence change. The switch is moved, with the one-shot mute, only if the
     * confirmation is for the selected slot and differs from the switch's state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onBondingEntryPersistenceStatusSet(CodelessEvent.BondingEntryPersistenceStatusSet event) {
        if (manager != event.manager) {
            return;
        }
        int i = event.index - 1;
        entryPersistenceStatus[i] = event.persistent;
        if (i == selectedEntry && entryPersistenceSwitch.isChecked() != entryPersistenceStatus[i]) {
            // Update entry persistence switch without sending a set persistence status command to the peripheral
            persistenceStatusUpdate = true;
            entryPersistenceSwitch.setChecked(entryPersistenceStatus[i]);
        }
    }

    /**
     * Only a command the peer reported as invalid, with no parsed response, marks a feature
     * unsupported; other errors change nothing here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCommandError(CodelessEvent.CommandError event) {
        if (manager != event.manager) {
            return;
        }
        // Disable unsupported features on peer invalid command error
        if (!event.command.isParsed() && event.command.isPeerInvalid()) {
            switch (event.command.getCommandID()) {
                case SEC:
                    securityModeSupported = false;
                    disableModeUI();
                    break;
                case PIN:
                    pinSupported = false;
                    disablePinUI();
                    break;
                // The three bonding commands share one support flag, so a rejection of any of them
                // disables the whole bonding section.
                case CHGBNDP:
                case CLRBNDE:
                case IEBNDE:
                    persistenceStatusSupported = false;
                    disableBondingDatabaseUI();
                    break;
            }
        }
    }

    /**
     * Creates the directory when it is missing, and returns true only if it then holds at least
     * one entry. listFiles returns null for an unreadable path, which counts as empty. A
     * SecurityException is logged and treated as empty.
     */
    private boolean checkEntriesDirectory() {
        File entriesPath = new File(ENTRY_FILE_PATH_FULL);
        try {
            return (entriesPath.exists() || entriesPath.mkdirs()) && entriesPath.listFiles() != null && entriesPath.listFiles().length > 0;
        } catch (SecurityException e) {
            Log.e(TAG, "Failed to create database entry path: " + entriesPath.getAbsolutePath());
            return false;
        }
    }

    /**
     * Called by the save dialog's OK button; an empty name does nothing. Writes the current form
     * as one packed line, replacing any file with the same name, and reports success or failure
     * with a toast while the fragment still has a context.
     */
    public void onSaveEntryOk(String filename) {
        if (filename.isEmpty()) {
            return;
        }
        boolean fail = false;
        try {
            // Save current entry
            File entriesPath = new File(ENTRY_FILE_PATH_FULL);
            File entryFile = new File(ENTRY_FILE_PATH_FULL, filename);
            try {
                if (!entriesPath.exists() && !entriesPath.mkdirs()) {
                    fail = true;
                }
            } catch (SecurityException e) {
                fail = true;
            }
            if (fail) {
                Log.e(TAG, "Failed to create entries path: " + entriesPath.getAbsolutePath());
            } else if (!entriesPath.getAbsolutePath().equals(entryFile.getParentFile().getAbsolutePath())) {
                fail = true;
            }
            if (!fail) {
                // try-with-resources closes the writer even when writing fails, and an IOException
                // skips the success toast.
                try (FileWriter writer = new FileWriter(entryFile)) {
                    writer.write(packEntry(getCurrentEntry()));
                }
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.save_entry_success_msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (IOException e) {
            fail = true;
        }
        if (fail && getContext() != null) {
            Toast.makeText(getContext(), R.string.save_entry_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sent only after the user confirms in ClearDatabaseDialog.
     */
    public void onClearDatabaseOk() {
        commands.clearBondingDatabase();
    }

    /**
     * Clears the selected slot on the device, using its 1-based number.
     */
    public void onClearEntryOk() {
        commands.clearBondingDatabaseEntry(selectedEntry + 1);
    }

    /**
     * Shared part of the form validators. Each one installs itself as its field's only filter,
     * remembers the field's original colours, and on each check recolours the field and enables or
     * disables the shared buttons. valid starts false until the field's first edit or setText has
     * been checked.
     */
    private abstract class InputFilterBase implements InputFilter {
        protected EditText editText;
        protected IconicsImageButton[] buttons;
        protected ColorStateList colors;
        protected int errorColor;
        protected boolean valid;

        public InputFilterBase(EditText editText, IconicsImageButton[] buttons) {
            this.editText = editText;
            this.buttons = buttons;
            // Captured before any error colour is applied, so valid input can restore the original
            // colours.
            this.colors = editText.getTextColors();
            this.errorColor = AppUtil.getColorResource(editText.getResources(), R.color.invalid_input);
            editText.setFilters(new InputFilter[]{this});
        }

        /**
         * Returns the text the field would hold if the edit were accepted; for example, typing "F"
         * at the end of "0x0" gives "0x0F".
         */
        protected String getText(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()).toString();
        }

        /**
         * Enables the shared buttons from this field alone; the subclasses then disable them again
         * if any other field is invalid.
         */
        protected void updateUi(boolean valid) {
            this.valid = valid;
            if (valid) {
                editText.setTextColor(colors);
            } else {
                editText.setTextColor(errorColor);
            }
            for (IconicsImageButton button : buttons) {
                button.setEnabled(valid);
            }
        }
    }

    public class AddressInputFilter extends InputFilterBase {
        private static final int BYTE_LENGTH = 6;

        public AddressInputFilter(EditText editText, IconicsImageButton[] buttons) {
            super(editText, buttons);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String text = getText(source, start, end, dest, dstart, dend);
            // Characters other than hex digits, spaces and colons refuse the edit. Allowed text is
            // always accepted and only coloured, and it counts as valid when hex2bytes gives
            // exactly six bytes.
            if (text.matches(".*[^a-fA-F0-9 :]+.*")) {
                return dest.subSequence(dstart, dend);
            }
            byte[] input = CodelessUtil.hex2bytes(text);
            boolean valid = input != null && input.length == BYTE_LENGTH;
            updateUi(valid);
            return null;
        }

        @Override
        protected void updateUi(boolean valid) {
            super.updateUi(valid);
            if (inputFilters == null) {
                return;
            }
            // The buttons stay enabled only when every validator in the form is valid. One invalid
            // field elsewhere disables them even though this field is correct.
            for (InputFilterBase filter : inputFilters) {
                if (!filter.valid) {
                    for (IconicsImageButton button : buttons) {
                        button.setEnabled(false);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Validator for single values that may start with "0x". The prefix is removed before the
     * check, so "0x1F" is judged on "1F" alone.
     */
    public class HexParamInputFilter extends InputFilterBase {
        private int byteLength;

        public HexParamInputFilter(EditText editText, IconicsImageButton[] buttons, int byteLength) {
            super(editText, buttons);
            this.byteLength = byteLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String text = getText(source, start, end, dest, dstart, dend);
            text = text.replaceAll("0x", "");
            // Unlike the key fields, spaces are refused here.
            if (text.matches(".*[^a-fA-F0-9]+.*")) {
                return dest.subSequence(dstart, dend);
            }
            byte[] input = CodelessUtil.hex2bytes(text);
            boolean valid = input != null && input.length == byteLength;
            updateUi(valid);
            return null;
        }

        @Override
        protected void updateUi(boolean valid) {
            super.updateUi(valid);
            if (inputFilters == null) {
                return;
            }
            // Same rule as for the address: a single invalid validator anywhere in the form keeps
            // the shared buttons disabled.
            for (InputFilterBase filter : inputFilters) {
                if (!filter.valid) {
                    for (IconicsImageButton button : buttons) {
                        button.setEnabled(false);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Validator for byte sequences. Spaces are allowed in the text, and the decoded byte count
     * must equal byteLength.
     */
    public class HexKeyInputFilter extends InputFilterBase {
        private int byteLength;

        public HexKeyInputFilter(EditText editText, IconicsImageButton[] buttons, int byteLength) {
            super(editText, buttons);
            this.byteLength = byteLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String text = getText(source, start, end, dest, dstart, dend);
            text = text.replaceAll("0x", "");
            if (text.matches(".*[^a-fA-F0-9 ]+.*")) {
                return dest.subSequence(dstart, dend);
            }
            byte[] input = CodelessUtil.hex2bytes(text);
            boolean valid = input != null && input.length == byteLength;
            updateUi(valid);
            return null;
        }

        @Override
        protected void updateUi(boolean valid) {
            super.updateUi(valid);
            if (inputFilters == null) {
                return;
            }
            // Same rule as for the other validators: one invalid field keeps the apply and save
            // buttons disabled.
            for (InputFilterBase filter : inputFilters) {
                if (!filter.valid) {
                    for (IconicsImageButton button : buttons) {
                        button.setEnabled(false);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Confirmation dialog. OK calls back into the target fragment, so the dialog must be shown
     * with this fragment set as its target.
     */
    public static class ClearDatabaseDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new AlertDialog.Builder(getContext())
                    .setTitle(R.string.clear_database_dialog_title)
                    .setMessage(R.string.clear_database_dialog_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((CodelessSecurityFragment) getTargetFragment()).onClearDatabaseOk();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }

    /**
     * Confirmation for clearing only the selected slot. Like the other dialogs, it reaches the
     * fragment through getTargetFragment.
     */
    public static class ClearEntryDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new AlertDialog.Builder(getContext())
                    .setTitle(R.string.clear_entry_dialog_title)
                    .setMessage(R.string.clear_entry_dialog_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((CodelessSecurityFragment) getTargetFragment()).onClearEntryOk();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }

    /**
     * Asks for a file name. OK passes the raw text, which onSaveEntryOk checks for emptiness and
     * for staying inside the entries directory.
     */
    public static class SaveEntryDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Inflated without a parent, because the dialog supplies the container through
            // setView.
            View layout = getActivity().getLayoutInflater().inflate(R.layout.entry_save_dialog, null);
            final EditText filename = layout.findViewById(R.id.filename);
            return new AlertDialog.Builder(getContext())
                    .setTitle(R.string.save_entry_dialog_title)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((CodelessSecurityFragment) getTargetFragment()).onSaveEntryOk(filename.getText().toString());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
