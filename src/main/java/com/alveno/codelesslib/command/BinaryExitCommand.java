/*
 * Sends AT+BINREQEXIT with no arguments and reads no reply lines; the peer's OK or error is
 * reported only through the base success and error events.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+BINREQEXIT: asks the peer to go back to command mode.
 */
public class BinaryExitCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.BINREQEXIT;

    public BinaryExitCommand(CodelessManager manager) {
        super(manager);
    }

    public BinaryExitCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }
}
