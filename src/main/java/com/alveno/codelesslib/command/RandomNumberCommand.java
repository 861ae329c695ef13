/*
 * A read-only NumberCommand that asks the peer for a random number and posts it in a RandomNumber
 * event.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+RANDOM: reads a random number from the peer. Reply: &lt;number&gt; (0 to 4294967295).
 */
public class RandomNumberCommand extends NumberCommand {

    public static final CommandID ID = CommandID.RANDOM;

    public RandomNumberCommand(CodelessManager manager) {
        super(manager);
    }

    public RandomNumberCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    /**
     * A parsed line is valid only without arguments, because AT+RANDOM can't set anything.
     */
    @Override
    protected boolean parseArguments(String arguments) {
        return arguments == null;
    }

    /**
     * value goes in without the (int) cast the other number commands use, so the reply's full
     * range reaches the event.
     */
    @Override
    protected Object event() {
        return new CodelessEvent.RandomNumber(manager, value);
    }
}
