package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+PWRLVL: reads or sets (=&lt;level&gt;) the peer's TX power level, 1 to 12.
 * Reply to the read: &lt;level&gt;, or {@link #NOT_SUPPORTED}; to the set: none.
 */
public class PowerLevelCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.PWRLVL;
    /** The read's reply when the peer's power level can't be changed. */
    public static final String NOT_SUPPORTED = "NOT SUPPORTED";

    private int powerLevel;
    private boolean notSupported;
    private boolean set;

    public PowerLevelCommand(CodelessManager manager) {
        super(manager);
    }

    public PowerLevelCommand(CodelessManager manager, int powerLevel) {
        super(manager);
        this.powerLevel = powerLevel;
        set = true;
    }

    public PowerLevelCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return set ? Integer.toString(powerLevel) : null;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        set = arguments != null;
        try {
            if (set)
                powerLevel = Integer.parseInt(arguments);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void parseResponse(String response) {
        notSupported = response.equals(NOT_SUPPORTED);
        try {
            if (!notSupported)
                powerLevel = Integer.parseInt(response);
        } catch (NumberFormatException e) {
            invalidResponse();
        }
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.PowerLevel(manager, powerLevel, notSupported));
        super.onSuccess();
    }
}
