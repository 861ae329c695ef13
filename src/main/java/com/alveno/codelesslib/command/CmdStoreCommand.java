/*
 * Sends AT+CMDSTORE with a slot index and the command list as given: index 2 with
 * "AT+BATT;AT+BDADDR" sends "AT+CMDSTORE=2,AT+BATT;AT+BDADDR".
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+CMDSTORE=&lt;index&gt;,&lt;command&gt;;&lt;command&gt;...: stores commands in a slot (0 to 3).
 * Reply: none
 */
public class CmdStoreCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.CMDSTORE;

    private int index;
    private String commands;

    public CmdStoreCommand(CodelessManager manager, int index, String commands) {
        super(manager);
        this.index = index;
        this.commands = commands;
    }

    public CmdStoreCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        // The list is sent unchanged, so it must already use ';' between commands, the form
        // parseCommands reads back.
        return index + "," + commands;
    }
}
