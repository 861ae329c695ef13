/*
 * Drives a device screen with four stored command slots, four timers, four event on/off switches
 * and per-event handler command lists. Once the host activity supplies a manager, the click and
 * change listeners send requests through its command factory. Replies come back as EventBus events
 * on the main thread, filtered by manager identity, and fill the cached strings and widgets.
 * refresh() uses tri-state support flags and per-section validity flags to decide whether to query
 * the device or disable a section. A peer rejection of a command marks its feature unsupported and
 * disables its widgets.
 */
package com.alveno.smartconsole.fragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.alveno.codelesslib.CodelessCommands;
import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile;
import com.alveno.codelesslib.command.CodelessCommand;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.mikepenz.iconics.view.IconicsImageButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CodelessEventsFragment extends Fragment {

    private static final String TAG = "CodelessEventsFragment";

    /**
     * Matches the four radio ids in cmdSlotRadioIdList and the four entries of storedCommands and
     * validCommands.
     */
    private static final int COMMAND_SLOT_COUNT = 4;
    /**
     * Applied only to the event handler commands field in onActivityCreated.
     */
    private static final int COMMAND_CHAR_MAX_COUNT = 50;
    private static final int TIMER_COUNT = 4;
    /**
     * Filled into an empty delay field when a timer is started, so the integer parse there has a
     * value.
     */
    private static final int TIMER_DELAY_MIN_VALUE = 1;

    private CodelessManager manager;
    private CodelessCommands commands;
    private boolean viewStateRestored;
    /**
     * The four status update flags are one-shot guards: set when code is about to flip a switch,
     * then cleared by that switch's listener instead of sending setEventConfig back to the device.
     */
    private boolean connectionStatusUpdate;
    private boolean disconnectionStatusUpdate;
    private boolean initializationStatusUpdate;
    private boolean wakeupStatusUpdate;
    /**
     * Tri-state support flags: null until the device answers, true after a reply of that kind,
     * false after a peer rejection; refresh() queries while null and disables when false.
     */
    private Boolean cmdSupported;
    private Boolean eventSupported;
    private Boolean eventHandlerSupported;
    private Boolean timerSupported;
    /**
     * Per-slot flag set when a stored-commands reply for that slot arrives; refresh(false)
     * re-queries only slots still false.
     */
    private boolean validCommands[] = new boolean[COMMAND_SLOT_COUNT];
    private boolean validEvents;
    private boolean validEventCommands;

    private IconicsImageButton cmdRefreshButton;
    private IconicsImageButton cmdPublishButton;
    private IconicsImageButton cmdPlayButton;
    private RadioGroup cmdSlotRadioGroup;
    private List<Integer> cmdSlotRadioIdList;
    private EditText cmdStoredCommands;
    /**
     * Newline-separated text cached per slot so switching radio buttons can show a slot without
     * asking the device again.
     */
    private String storedCommands[] = {"", "", "", ""};
    private Spinner timerSlotSpinner[] = new Spinner[TIMER_COUNT];
    private EditText timerDelayEditText[] = new EditText[TIMER_COUNT];
    private IconicsImageButton timerStartButton[] = new IconicsImageButton[TIMER_COUNT];
    private IconicsImageButton timerStopButton[] = new IconicsImageButton[TIMER_COUNT];
    private Switch initializationEventSwitch;
    private Switch connectionEventSwitch;
    private Switch disconnectionEventSwitch;
    private Switch wakeupEventSwitch;
    private IconicsImageButton handlerRefreshButton;
    private IconicsImageButton handlerPublishButton;
    private Spinner handlerEventSpinner;
    private EditText eventCommandsEditText;
    /**
     * Indexed by handler spinner position 0..2, which corresponds to handler event numbers 1..3.
     */
    private String storedEventCommands[] = {"", "", ""};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers in onCreate and unregisters in onDestroy, so replies are still received while
        // the view is recreated; the check avoids registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Clears the activity-supplied manager once the fragment is finished.
        manager = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_codeless_event, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        cmdRefreshButton = view.findViewById(R.id.cmdRefreshButton);
        cmdPublishButton = view.findViewById(R.id.cmdPublishButton);
        cmdPlayButton = view.findViewById(R.id.cmdPlayButton);
        cmdSlotRadioGroup = view.findViewById(R.id.cmdSlotRadioGroup);
        cmdSlotRadioIdList = Arrays.asList(R.id.cmdSlotRadio0, R.id.cmdSlotRadio1, R.id.cmdSlotRadio2, R.id.cmdSlotRadio3);
        cmdStoredCommands = view.findViewById(R.id.cmdStoredCommandsText);
        timerSlotSpinner[0] = view.findViewById(R.id.timerSlot0Spinner);
        timerSlotSpinner[1] = view.findViewById(R.id.timerSlot1Spinner);
        timerSlotSpinner[2] = view.findViewById(R.id.timerSlot2Spinner);
        timerSlotSpinner[3] = view.findViewById(R.id.timerSlot3Spinner);
        timerDelayEditText[0] = view.findViewById(R.id.timerDelay0);
        timerDelayEditText[1] = view.findViewById(R.id.timerDelay1);
        timerDelayEditText[2] = view.findViewById(R.id.timerDelay2);
        timerDelayEditText[3] = view.findViewById(R.id.timerDelay3);
        timerStartButton[0] = view.findViewById(R.id.timerStart0);
        timerStartButton[1] = view.findViewById(R.id.timerStart1);
        timerStartButton[2] = view.findViewById(R.id.timerStart2);
        timerStartButton[3] = view.findViewById(R.id.timerStart3);
        timerStopButton[0] = view.findViewById(R.id.timerStop0);
        timerStopButton[1] = view.findViewById(R.id.timerStop1);
        timerStopButton[2] = view.findViewById(R.id.timerStop2);
        timerStopButton[3] = view.findViewById(R.id.timerStop3);
        initializationEventSwitch = view.findViewById(R.id.initializationEventSwitch);
        connectionEventSwitch = view.findViewById(R.id.connectionEventSwitch);
        disconnectionEventSwitch = view.findViewById(R.id.disconnectionEventSwitch);
        wakeupEventSwitch = view.findViewById(R.id.wakeupEventSwitch);
        handlerRefreshButton = view.findViewById(R.id.handlerRefreshButton);
        handlerPublishButton = view.findViewById(R.id.handlerPublishButton);
        handlerEventSpinner = view.findViewById(R.id.handlerEventSpinner);
        eventCommandsEditText = view.findViewById(R.id.eventCommandsText);

        // Reset on each new view so switch changes made before onViewStateRestored, when saved
        // widget state is reapplied, are not sent to the device.
        viewStateRestored = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires the host to be a DeviceActivity; manager and commands must be set before any
        // listener below can fire.
        manager = ((DeviceActivity) getActivity()).getManager();
        commands = manager.getCommandFactory();

        cmdRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slot is the position of the checked radio id in cmdSlotRadioIdList, giving
                // 0..3.
                int slot = cmdSlotRadioIdList.indexOf(cmdSlotRadioGroup.getCheckedRadioButtonId());
                commands.getStoredCommands(slot);
            }
        });

        cmdPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int slot = cmdSlotRadioIdList.indexOf(cmdSlotRadioGroup.getCheckedRadioButtonId());
                // Normalises the text to semicolon form before sending, e.g. "a\n\nb;" becomes
                // "a;b", then caches and shows "a\nb" so the field matches what was stored.
                String commandString = createCommandString(cmdStoredCommands.getText().toString());
                commands.storeCommands(slot, commandString);
                commandString = commandString.replaceAll(";", "\n");
                storedCommands[slot] = commandString;
                // The text is replaced only when it differs, so an already matching field keeps
                // its cursor.
                if (!cmdStoredCommands.getText().toString().equals(commandString)) {
                    cmdStoredCommands.setText(commandString);
                }
            }
        });

        cmdPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int slot = cmdSlotRadioIdList.indexOf(cmdSlotRadioGroup.getCheckedRadioButtonId());
                commands.playCommands(slot);
            }
        });

        cmdSlotRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int slot = cmdSlotRadioIdList.indexOf(checkedId);
                // Shows the cached text of the newly checked slot; the device is not queried here.
                cmdStoredCommands.setText(storedCommands[slot]);
            }
        });

        for (int i = 0; i < TIMER_COUNT; i++) {
            // Each timer spinner gets its own adapter over the same item array.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getContext(), R.array.timer_slot_spinner_items, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            timerSlotSpinner[i].setAdapter(adapter);

            // Reject any edit that would leave a non-empty text that is not an integer
            timerDelayEditText[i].setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Rebuilds the text as it would look after the edit: the part before
                        // dstart, the new input, then the part after dend. For "12" with "a" typed
                        // at the end this gives "12a", which fails to parse, so
                        // dest.subSequence(2, 2) is returned and nothing is inserted; for a
                        // replacement the old text is returned and kept. Values outside int range
                        // such as "2147483648" are also refused, while "-5" is accepted.
                        String s = dest.subSequence(0, dstart).toString() +
                                source.subSequence(start, end).toString() +
                                dest.subSequence(dend, dest.length()).toString();
                        if (s.isEmpty()) {
                            return null;
                        }
                        try {
                            Integer.valueOf(s);
                            return null;
                        } catch (NumberFormatException e) {
                            return dest.subSequence(dstart, dend);
                        }
                    }
                }
            });

            // Final copy of the loop index for the listeners created in this iteration.
            final int timerIndex = i;
            timerStartButton[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timerDelayEditText[timerIndex].getText().toString().isEmpty()) {
                        timerDelayEditText[timerIndex].setText(String.valueOf(TIMER_DELAY_MIN_VALUE));
                    }
                    // Sends the timer index, the selected spinner position and the parsed delay;
                    // the filter above keeps the field parseable once it is non-empty.
                    commands.startTimer(timerIndex, timerSlotSpinner[timerIndex].getSelectedItemPosition(),
                            Integer.valueOf(timerDelayEditText[timerIndex].getText().toString()));
                }
            });

            timerStopButton[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commands.stopTimer(timerIndex);
                }
            });
        }

        initializationEventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores changes made while the view was being set up or its state restored,
                // before onViewStateRestored ran.
                if (!viewStateRestored) {
                    return;
                }
                // A user toggle sends event type 1 with the new state; a change made by code after
                // setting initializationStatusUpdate only clears the flag, so the device's own
                // state is not echoed back.
                if (!initializationStatusUpdate) {
                    commands.setEventConfig(1, isChecked);
                }
                else {
                    initializationStatusUpdate = false;
                }
            }
        });

        // Same guard and one-shot flag handling as the initialization switch, with event type 2;
        // the disconnection and wakeup switches use types 3 and 4.
        connectionEventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!viewStateRestored) {
                    return;
                }
                if (!connectionStatusUpdate) {
                    commands.setEventConfig(2, isChecked);
                }
                else {
                    connectionStatusUpdate = false;
                }
            }
        });

        disconnectionEventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!viewStateRestored) {
                    return;
                }
                if (!disconnectionStatusUpdate) {
                    commands.setEventConfig(3, isChecked);
                }
                else {
                    disconnectionStatusUpdate = false;
                }
            }
        });

        wakeupEventSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!viewStateRestored) {
                    return;
                }
                if (!wakeupStatusUpdate) {
                    commands.setEventConfig(4, isChecked);
                }
                else {
                    wakeupStatusUpdate = false;
                }
            }
        });

        handlerRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply arrives as an EventCommandsTable and is handled by
                // onEventCommandsTableReceive.
                commands.getEventHandlers();
            }
        });

        handlerPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String commandString = createCommandString(eventCommandsEditText.getText().toString());
                int slot = handlerEventSpinner.getSelectedItemPosition();
                // Spinner position 0..2 is sent as event number 1..3, while the cache below is
                // indexed by the position itself.
                commands.setEventHandler(slot + 1, commandString);
                commandString = commandString.replaceAll(";", "\n");
                storedEventCommands[slot] = commandString;
                if (!eventCommandsEditText.getText().toString().equals(commandString)) {
                    eventCommandsEditText.setText(commandString);
                }
            }
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.handler_event_spinner_items, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        handlerEventSpinner.setAdapter(adapter);

        handlerEventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the cached commands of the selected handler event; selecting an item does
                // not query the device.
                eventCommandsEditText.setText(storedEventCommands[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // setFilters replaces any earlier filters, so this field has only the 50-character limit
        // and no integer check.
        eventCommandsEditText.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(COMMAND_CHAR_MAX_COUNT)
        });
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Set before refresh() so switch changes from here on count as user input.
        viewStateRestored = true;

        // reload true makes refresh() re-query every section that is known to be supported, not
        // only sections whose data has not arrived yet.
        refresh(true);
    }

    private void refresh(boolean reload) {
        // Without a ready manager in command mode nothing is requested and reload is dropped; only
        // the disabling of known unsupported sections still happens.
        boolean commandMode = manager.isReady() && manager.commandMode();
        if (!commandMode) {
            reload = false;
        }

        for (int i = 0; i < COMMAND_SLOT_COUNT; i++) {
            // A slot is queried when support is still unknown, or when support is confirmed and
            // either reload is set or the slot has no reply yet. For example, after replies for
            // slot 0 only, refresh(false) queries slots 1 to 3 and skips slot 0.
            if (commandMode && (cmdSupported == null || (cmdSupported && (reload || !validCommands[i])))) {
                commands.getStoredCommands(i);
            }
            else if (cmdSupported != null && !cmdSupported) {
                disableCmdContent();
                // One disable call covers all slots, so the loop stops there.
                break;
            }
        }
        // Timers have no query of their own; their section is only disabled after a start or stop
        // command was rejected.
        if (timerSupported != null && !timerSupported) {
            disableTimerContent();
        }

        if (commandMode && (eventSupported == null || (eventSupported && (reload || !validEvents)))) {
            commands.getEventConfigTable();
        }
        else if (eventSupported != null && !eventSupported) {
            disableEventContent();
        }

        if (commandMode && (eventHandlerSupported == null || (eventHandlerSupported && (reload || !validEventCommands)))) {
            commands.getEventHandlers();
        }
        else if (eventHandlerSupported != null && !eventHandlerSupported) {
            disableEventHandlerContent();
        }
    }

    /**
     * Trims the text, splits on runs of semicolons and newlines, and joins the pieces with single
     * semicolons. Empty input gives "". A leading separator leaves an empty first piece, so " ;a"
     * trims to ";a", splits to "" and "a", and yields "a" because the builder is still empty when
     * "a" is added.
     */
    private String createCommandString(String text) {
        String commands[] = text.trim().split("[;\n]+");
        StringBuilder commandsBuilder = new StringBuilder();
        for (String command : commands) {
            if (commandsBuilder.length() > 0) {
                command = ";" + command;
            }
            commandsBuilder.append(command);
        }
        return commandsBuilder.toString();
    }

    /**
     * Joins each command as prefix plus command, or the command alone when the prefix is null,
     * with newlines between them; an empty list gives "". This matches the newline form the
     * publish buttons cache.
     */
    private String getTextViewString(ArrayList<CodelessCommand> commands) {
        StringBuilder commandsBuilder = new StringBuilder();
        for (CodelessCommand command : commands) {
            String curCommand = command.getPrefix() != null ? command.getPrefix() + command.getCommand() : command.getCommand();
            if (commandsBuilder.length() > 0) {
                curCommand = "\n" + curCommand;
            }
            commandsBuilder.append(curCommand);
        }
        return commandsBuilder.toString();
    }

    private void disableCmdContent() {
        cmdRefreshButton.setEnabled(false);
        cmdPublishButton.setEnabled(false);
        cmdPlayButton.setEnabled(false);
        cmdSlotRadioGroup.setEnabled(false);
        // Disabling a RadioGroup does not disable its children, so each radio button is disabled
        // as well.
        for (int i = 0; i < cmdSlotRadioGroup.getChildCount(); i++) {
            cmdSlotRadioGroup.getChildAt(i).setEnabled(false);
        }
        cmdStoredCommands.setText("");
        cmdStoredCommands.setEnabled(false);
    }

    private void disableTimerContent() {
        for (int i = 0; i < TIMER_COUNT; i++) {
            timerSlotSpinner[i].setSelection(0);
            timerSlotSpinner[i].setEnabled(false);
            timerDelayEditText[i].setText("");
            timerDelayEditText[i].setEnabled(false);
            timerStartButton[i].setEnabled(false);
            timerStopButton[i].setEnabled(false);
        }
    }

    private void disableEventContent() {
        // Each flag records whether the switch is checked before it is unchecked. Only a switch
        // that is actually checked fires its listener on setChecked(false), and that listener then
        // consumes the flag instead of sending a config change.
        initializationStatusUpdate = initializationEventSwitch.isChecked();
        initializationEventSwitch.setChecked(false);
        initializationEventSwitch.setEnabled(false);
        connectionStatusUpdate = connectionEventSwitch.isChecked();
        connectionEventSwitch.setChecked(false);
        connectionEventSwitch.setEnabled(false);
        disconnectionStatusUpdate = disconnectionEventSwitch.isChecked();
        disconnectionEventSwitch.setChecked(false);
        disconnectionEventSwitch.setEnabled(false);
        wakeupStatusUpdate = wakeupEventSwitch.isChecked();
        wakeupEventSwitch.setChecked(false);
        wakeupEventSwitch.setEnabled(false);
    }

    private void disableEventHandlerContent() {
        handlerRefreshButton.setEnabled(false);
        handlerPublishButton.setEnabled(false);
        // Resets the handler spinner to its first event before disabling it.
        handlerEventSpinner.setSelection(0);
        handlerEventSpinner.setEnabled(false);
        eventCommandsEditText.setEnabled(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDeviceReady(CodelessEvent.Ready event) {
        // Events from other managers are ignored; the same check opens every subscriber below.
        if (manager != event.manager) {
            return;
        }

        // Becoming ready or changing mode re-queries only sections whose support is unknown or
        // whose data has not arrived yet.
        refresh(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onModeChange(CodelessEvent.Mode event) {
        if (manager != event.manager) {
            return;
        }

        refresh(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onStoredCommandsReceive(CodelessEvent.StoredCommands event) {
        if (manager != event.manager) {
            return;
        }

        // Marks commands as supported and this slot's data as received, so later refresh(false)
        // calls skip it.
        cmdSupported = true;
        validCommands[event.index] = true;

        // event.index is used directly as the slot index into the four-entry arrays.
        String commands = getTextViewString(event.commands);
        if (!storedCommands[event.index].equals(commands)) {
            storedCommands[event.index] = commands;
        }
        // The field is updated only when the reply is for the slot currently checked and its text
        // differs.
        if (event.index == cmdSlotRadioIdList.indexOf(cmdSlotRadioGroup.getCheckedRadioButtonId())
                && !cmdStoredCommands.getText().toString().equals(commands)) {
            cmdStoredCommands.setText(commands);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEventTableReceive(CodelessEvent.EventStatusTable event) {
        if (manager != event.manager) {
            return;
        }

        // Support and validity are recorded before the switches are updated, so a later
        // refresh(false) does not request the table again.
        eventSupported = true;
        validEvents = true;

        // The status update flags keep the switch listeners from sending the received state back
        for (CodelessProfile.EventConfig eventConfig : event.eventStatusTable) {
            boolean status = eventConfig.status;
            // Types 1 to 4 correspond to the four switches; any other type is skipped.
            switch (eventConfig.type) {
                case 1:
                    if (initializationEventSwitch.isChecked() != status) {
                        // The flag is set only when the state will really change, because only
                        // then does the listener run and clear it.
                        initializationStatusUpdate = true;
                        initializationEventSwitch.setChecked(status);
                    }
                    break;

                case 2:
                    if (connectionEventSwitch.isChecked() != status) {
                        connectionStatusUpdate = true;
                        connectionEventSwitch.setChecked(status);
                    }
                    break;

                case 3:
                    if (disconnectionEventSwitch.isChecked() != status) {
                        disconnectionStatusUpdate = true;
                        disconnectionEventSwitch.setChecked(status);
                    }
                    break;

                case 4:
                    if (wakeupEventSwitch.isChecked() != status) {
                        wakeupStatusUpdate = true;
                        wakeupEventSwitch.setChecked(status);
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEventCommandsTableReceive(CodelessEvent.EventCommandsTable event) {
        if (manager != event.manager) {
            return;
        }

        // Marks handlers as supported and received, so a later refresh(false) does not request
        // them again.
        eventHandlerSupported = true;
        validEventCommands = true;

        for (CodelessProfile.EventHandler eventHandler : event.eventHandlerTable) {
            // Event numbers 1..3 map to cache indexes 0..2; events absent from the table keep
            // their previous cached text.
            storedEventCommands[eventHandler.event - 1] = getTextViewString(eventHandler.commands);
        }
        // Refreshes the field for whichever event the spinner currently shows.
        eventCommandsEditText.setText(storedEventCommands[handlerEventSpinner.getSelectedItemPosition()]);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCommandError(CodelessEvent.CommandError event) {
        if (manager != event.manager) {
            return;
        }

        // A command that the peer rejects as invalid is treated as not supported
        if (event.command.isParsed() || !event.command.isPeerInvalid()) {
            return;
        }

        // Each rejected command id marks its section unsupported and disables it, so later
        // refresh() calls disable that section instead of querying it again; other command ids
        // change nothing.
        switch (event.command.getCommandID()) {
            case CMD:
            case CMDSTORE:
            case CMDPLAY:
                cmdSupported = false;
                disableCmdContent();
                break;
            case TMRSTART:
            case TMRSTOP:
                timerSupported = false;
                disableTimerContent();
                break;
            case EVENT:
                eventSupported = false;
                disableEventContent();
                break;
            case HNDL:
                eventHandlerSupported = false;
                disableEventHandlerContent();
                break;
        }
    }

}
