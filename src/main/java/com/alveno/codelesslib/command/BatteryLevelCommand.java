/*
 * Reads the battery level with a bare AT+BATT and posts the reply's number, cast to int, as a
 * BatteryLevel event.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+BATT: reads the peer's battery level. Reply: &lt;level&gt; (percent).
 */
public class BatteryLevelCommand extends NumberCommand {

    public static final CommandID ID = CommandID.BATT;

    public BatteryLevelCommand(CodelessManager manager) {
        super(manager);
    }

    public BatteryLevelCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        // Only a line with no '=' is valid; "AT+BATT=1" is still sent but keeps its reply unread
        // and posts no level.
        return arguments == null;
    }

    @Override
    protected Object event() {
        return new CodelessEvent.BatteryLevel(manager, (int) value);
    }
}
