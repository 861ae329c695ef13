package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+BINREQEXITACK: accepts the peer's request to leave binary mode.
 */
public class BinaryExitAckCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.BINREQEXITACK;

    public BinaryExitAckCommand(CodelessManager manager) {
        super(manager);
    }

    public BinaryExitAckCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }
}
