/*
 * Builds AT+SLEEP with a one-digit argument taken from a boolean, or checks that a parsed line
 * carries such a digit.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+SLEEP=&lt;1|0&gt;: puts the peer to sleep (1) or wakes it (0). Reply: none.
 */
public class SleepCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.SLEEP;

    private boolean sleep;

    public SleepCommand(CodelessManager manager, boolean sleep) {
        super(manager);
        this.sleep = sleep;
    }

    public SleepCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    /**
     * true maps to "1" (sleep), false to "0" (wake); after the String constructor, sleep keeps
     * Java's default of false.
     */
    @Override
    protected String getArguments() {
        return sleep ? "1" : "0";
    }

    /**
     * Only exactly "1" or "0" passes; a missing argument (null), "01" or " 1" all fail.
     */
    @Override
    protected boolean parseArguments(String arguments) {
        return "1".equals(arguments) || "0".equals(arguments);
    }
}
