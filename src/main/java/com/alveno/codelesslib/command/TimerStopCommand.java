/*
 * Builds AT+TMRSTOP with the timer number as its only argument.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+TMRSTOP=&lt;timer&gt;: stops a timer (0 to 3).
 * Reply: none
 */
public class TimerStopCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.TMRSTOP;

    private int timer;

    public TimerStopCommand(CodelessManager manager, int timer) {
        super(manager);
        this.timer = timer;
    }

    public TimerStopCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    /**
     * Sent as a decimal number such as "2"; a value outside 0 to 3 isn't checked here.
     */
    @Override
    protected String getArguments() {
        return String.valueOf(timer);
    }
}
