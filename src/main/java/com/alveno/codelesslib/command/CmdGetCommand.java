/*
 * Reads the commands stored in a slot with AT+CMD=<index>, turns the ';'-separated reply into
 * command objects through parseCommands, and posts them with the index as a StoredCommands event.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * AT+CMD=&lt;index&gt;: reads the commands stored in a slot (0 to 3).
 * Reply: &lt;command&gt;;&lt;command&gt;... (no line for an empty slot)
 */
public class CmdGetCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.CMD;

    private int index;
    /**
     * Starts empty so that a slot with no reply line still posts an empty list.
     */
    private ArrayList<CodelessCommand> commands = new ArrayList<>();

    public CmdGetCommand(CodelessManager manager, int index) {
        super(manager);
        this.index = index;
    }

    public CmdGetCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return String.valueOf(index);
    }

    @Override
    protected boolean parseArguments(String arguments) {
        try {
            // Integer.parseInt throws NumberFormatException on null too, so a line without '=' is
            // not valid.
            index = Integer.parseInt(arguments);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void parseResponse(String response) {
        // Each reply line replaces the list; the listed commands are only built from their text,
        // not sent.
        commands = parseCommands(manager, response);
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.StoredCommands(manager, index, commands));
        super.onSuccess();
    }
}
