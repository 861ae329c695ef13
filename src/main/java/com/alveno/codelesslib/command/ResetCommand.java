/*
 * Builds the ATR command, which resets the peer; it takes no arguments and gets no reply, since
 * the link drops.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * ATR: resets the peer, which drops the link. Reply: none (the link drops first).
 */
public class ResetCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.ATR;

    public ResetCommand(CodelessManager manager) {
        super(manager);
        // Together with the id "R" this gives the ATR form, with no '+' between prefix and name as
        // the AT+ commands have.
        prefix = "AT";
    }

    public ResetCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    public String getID() {
        return "R";
    }
}
