package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+BATT: reads the peer's battery level. Reply: &lt;level&gt; (percent).
 */
public class BatteryLevelCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.BATT;

    private int level;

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
    public void parseResponse(String response) {
        try {
            level = Integer.parseInt(response);
        } catch (NumberFormatException e) {
            invalidResponse();
        }
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.BatteryLevel(manager, level));
        super.onSuccess();
    }
}
