/*
 * Sends AT+CMDPLAY with a slot index and reads no reply lines; a typed line with "=<index>" fails
 * the base argument check, which only keeps its reply unparsed, since this command posts no event
 * of its own.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+CMDPLAY=&lt;index&gt;: runs the commands stored in a slot (0 to 3); their output comes as
 * the peer's own lines.
 * Reply: none
 */
public class CmdPlayCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.CMDPLAY;

    private int index;

    public CmdPlayCommand(CodelessManager manager, int index) {
        super(manager);
        this.index = index;
    }

    public CmdPlayCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return String.valueOf(index);
    }
}
