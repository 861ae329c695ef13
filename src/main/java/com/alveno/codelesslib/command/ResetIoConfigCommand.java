/*
 * Builds the ATZ command, which resets the peer's IO configuration; it takes no arguments and
 * expects no reply data.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * ATZ: resets the peer's IO configuration.
 * Reply: none
 */
public class ResetIoConfigCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.ATZ;

    public ResetIoConfigCommand(CodelessManager manager) {
        super(manager);
        // Together with the id "Z" this gives the ATZ form, with no '+' between prefix and name as
        // the AT+ commands have.
        prefix = "AT";
    }

    public ResetIoConfigCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    public String getID() {
        return "Z";
    }
}
