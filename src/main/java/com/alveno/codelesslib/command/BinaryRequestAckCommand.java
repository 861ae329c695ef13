/*
 * Sends AT+BINREQACK with no arguments; a typed line with text after '=' is marked not valid by
 * the base parser, and success or error comes only as the base events.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+BINREQACK: accepts the peer's request for binary mode.
 */
public class BinaryRequestAckCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.BINREQACK;

    public BinaryRequestAckCommand(CodelessManager manager) {
        super(manager);
    }

    public BinaryRequestAckCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }
}
