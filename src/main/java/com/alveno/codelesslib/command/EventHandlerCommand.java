/*
 * Reads or sets the commands the peer runs on an event, using AT+HNDL. A zero event is a read:
 * every reply line adds an EventHandler built from its number and the command list after the first
 * comma. onSuccess then posts the table. A nonzero event sends the event number followed by the
 * raw command text and posts no event.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;
import com.alveno.codelesslib.CodelessProfile.EventHandler;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * AT+HNDL reads the event handlers; AT+HNDL=&lt;event&gt;,&lt;command&gt;;&lt;command&gt;... sets
 * one (event 1 to 3).
 * Reply (read): one line &lt;event&gt;,&lt;command&gt;;&lt;command&gt;... per event; (set): none
 */
public class EventHandlerCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.HNDL;

    /** The event to set, or 0 to read the handlers. */
    private int event;
    private String commands;
    private ArrayList<EventHandler> table = new ArrayList<>();

    public EventHandlerCommand(CodelessManager manager) {
        super(manager);
    }

    public EventHandlerCommand(CodelessManager manager, int event, String commands) {
        super(manager);
        this.event = event;
        this.commands = commands;
    }

    public EventHandlerCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        // For example, event 1 with "AT+IO=10,1;AT+CURSOR" gives "1,AT+IO=10,1;AT+CURSOR".
        return event != 0 ? event + "," + commands : null;
    }

    @Override
    public void parseResponse(String response) {
        // Only the first comma splits the line, so the commands after it may hold their own
        // commas. A line without a comma gives -1, which makes substring throw and marks the reply
        // invalid.
        int comma = response.indexOf(',');
        try {
            table.add(new EventHandler(Integer.parseInt(response.substring(0, comma).trim()), parseCommands(manager, response.substring(comma + 1))));
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            invalidResponse();
        }
    }

    @Override
    public void onSuccess() {
        if (isValid() && event == 0)
            EventBus.getDefault().post(new CodelessEvent.EventCommandsTable(manager, table));
        super.onSuccess();
    }
}
