package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+RANDOM: reads a random number from the peer. Reply: &lt;number&gt; (0 to 4294967295).
 */
public class RandomNumberCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.RANDOM;

    private long number;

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

    @Override
    public void parseResponse(String response) {
        try {
            number = Long.parseLong(response);
        } catch (NumberFormatException e) {
            invalidResponse();
        }
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.RandomNumber(manager, number));
        super.onSuccess();
    }
}
