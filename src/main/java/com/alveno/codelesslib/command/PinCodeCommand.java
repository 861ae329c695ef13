/*
 * A NumberCommand for the pairing PIN: the manager-only constructor makes a read, the int
 * constructor a set, and the String constructor parses a received command line; event() turns the
 * parsed number into the event for listeners.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+PIN[=&lt;pin&gt;]: reads or sets the peer's pairing PIN. Reply: &lt;pin&gt; (none when set).
 */
public class PinCodeCommand extends NumberCommand {

    public static final CommandID ID = CommandID.PIN;

    public PinCodeCommand(CodelessManager manager) {
        super(manager);
    }

    public PinCodeCommand(CodelessManager manager, int pinCode) {
        super(manager, pinCode);
    }

    public PinCodeCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    /**
     * Narrows the parsed number to int for the PinCode event.
     */
    @Override
    protected Object event() {
        return new CodelessEvent.PinCode(manager, (int) value);
    }
}
