/*
 * Wraps text typed for a command outside the known set under the CUSTOM ID.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * A typed command that the library does not know: sent as typed; its reply only completes it.
 */
public class CustomCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.CUSTOM;

    public CustomCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        // Any arguments, including none, are accepted without parsing, so the typed text is kept
        // as it is.
        return true;
    }
}
