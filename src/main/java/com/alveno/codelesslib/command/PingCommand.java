/*
 * Builds the bare AT command, which has no name, no arguments and no reply data, and only shows
 * whether the peer responds.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT: checks that the peer answers (OK).
 */
public class PingCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.AT;

    public PingCommand(CodelessManager manager) {
        super(manager);
        // Only the manager-only constructor sets prefix to "AT"; the text constructor leaves
        // prefix as CodelessCommand sets it.
        prefix = "AT";
    }

    public PingCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    /**
     * Empty, since AT has no name after its prefix.
     */
    @Override
    public String getID() {
        return "";
    }
}
