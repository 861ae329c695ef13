/*
 * Sends a bare AT+BINREQ and parses no reply lines; only the peer's OK or error is reported here,
 * through the base events, and nothing in this class follows the mode itself.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+BINREQ: asks the peer to enter binary mode (it notifies the mode change).
 */
public class BinaryRequestCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.BINREQ;

    public BinaryRequestCommand(CodelessManager manager) {
        super(manager);
    }

    public BinaryRequestCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }
}
