/*
 * Sends the ATI query and gathers every reply line into one text, which is posted in a
 * DeviceInformation event once the command succeeds and is valid.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * ATI: the peer's device information, its reply lines joined with "\n".
 */
public class DeviceInformationCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.ATI;

    private String info;

    public DeviceInformationCommand(CodelessManager manager) {
        super(manager);
        // Sets the prefix for a command built here; together with the ID "I" returned below, it
        // gives the ATI form.
        prefix = "AT";
    }

    public DeviceInformationCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    public String getID() {
        return "I";
    }

    @Override
    public void parseResponse(String response) {
        // The first line starts the text and each later line is appended after a newline, so "A"
        // then "B" yields "A\nB".
        info = info == null ? response : info + "\n" + response;
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.DeviceInformation(manager, info));
        super.onSuccess();
    }
}
