/*
 * Reads or sets the peer's maximum MTU through NumberCommand, which handles the argument and reply
 * number; this class only names the command and builds its MaxMtu event.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+MAXMTU[=&lt;mtu&gt;]: reads or sets the peer's maximum MTU. Reply: &lt;mtu&gt; (none when set).
 */
public class MaxMtuCommand extends NumberCommand {

    public static final CommandID ID = CommandID.MAXMTU;

    public MaxMtuCommand(CodelessManager manager) {
        super(manager);
    }

    public MaxMtuCommand(CodelessManager manager, int mtu) {
        super(manager, mtu);
    }

    public MaxMtuCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected Object event() {
        // The long value is narrowed to int for the event; for example, 247 stays 247.
        return new CodelessEvent.MaxMtu(manager, (int) value);
    }
}
