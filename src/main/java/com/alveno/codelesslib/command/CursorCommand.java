/*
 * Sends AT+CURSOR with no arguments and no reply parsing; apart from naming its command ID,
 * everything is inherited from CodelessCommand.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+CURSOR: marks a time cursor in the peer's power profile. Reply: none.
 */
public class CursorCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.CURSOR;

    public CursorCommand(CodelessManager manager) {
        super(manager);
    }

    public CursorCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }
}
