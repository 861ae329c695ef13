/*
 * Builds AT+TMRSTART from three integers: the timer, the command slot it plays, and the delay.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+TMRSTART=&lt;timer&gt;,&lt;index&gt;,&lt;delay&gt;: starts a timer (0 to 3) that plays a
 * command slot (0 to 3) after the delay, in units of 10 ms.
 * Reply: none
 */
public class TimerStartCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.TMRSTART;

    private int timer;
    private int index;
    /**
     * In 10 ms units: 100 means one second, and 6000 one minute.
     */
    private int delay;

    public TimerStartCommand(CodelessManager manager, int timer, int index, int delay) {
        super(manager);
        this.timer = timer;
        this.index = index;
        this.delay = delay;
    }

    public TimerStartCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    /**
     * Joined with commas in the order timer, index, delay, for example "1,2,50"; the ranges aren't
     * checked here.
     */
    @Override
    protected String getArguments() {
        return timer + "," + index + "," + delay;
    }
}
