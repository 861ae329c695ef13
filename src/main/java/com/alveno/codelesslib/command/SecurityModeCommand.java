/*
 * A NumberCommand for the security mode: the manager-only constructor reads it, the int
 * constructor sets it, and the String constructor parses a line; event() reports the number as
 * SecurityMode.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+SEC[=&lt;mode&gt;]: reads or sets the peer's security mode (0 to 3). Reply: &lt;mode&gt; (none when set).
 */
public class SecurityModeCommand extends NumberCommand {

    public static final CommandID ID = CommandID.SEC;

    public SecurityModeCommand(CodelessManager manager) {
        super(manager);
    }

    public SecurityModeCommand(CodelessManager manager, int mode) {
        super(manager, mode);
    }

    public SecurityModeCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    /**
     * Narrows the parsed number to int for the SecurityMode event.
     */
    @Override
    protected Object event() {
        return new CodelessEvent.SecurityMode(manager, (int) value);
    }
}
