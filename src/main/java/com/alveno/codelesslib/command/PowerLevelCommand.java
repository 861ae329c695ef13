/*
 * A NumberCommand for the TX power level that also takes a text reply meaning the level can't be
 * changed; parseResponse records that case, and event() reports it together with the number.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+PWRLVL[=&lt;level&gt;]: reads or sets the peer's TX power level, 1 to 12.
 * Reply: &lt;level&gt;, or {@link #NOT_SUPPORTED} (none when set).
 */
public class PowerLevelCommand extends NumberCommand {

    public static final CommandID ID = CommandID.PWRLVL;
    /** The read's reply when the peer's power level can't be changed. */
    public static final String NOT_SUPPORTED = "NOT SUPPORTED";

    /**
     * True after a read whose reply was exactly NOT_SUPPORTED; value is then left as it was.
     */
    private boolean notSupported;

    public PowerLevelCommand(CodelessManager manager) {
        super(manager);
    }

    public PowerLevelCommand(CodelessManager manager, int powerLevel) {
        super(manager, powerLevel);
    }

    public PowerLevelCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    public void parseResponse(String response) {
        // The match is exact and case-sensitive: "NOT SUPPORTED" skips number parsing, so the
        // reply isn't treated as invalid, while "5" goes on to NumberCommand's parser.
        notSupported = response.equals(NOT_SUPPORTED);
        if (!notSupported)
            super.parseResponse(response);
    }

    @Override
    protected Object event() {
        return new CodelessEvent.PowerLevel(manager, (int) value, notSupported);
    }
}
