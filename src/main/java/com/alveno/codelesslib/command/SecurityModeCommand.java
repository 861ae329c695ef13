package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+SEC[=&lt;mode&gt;]: reads or sets the peer's security mode (0 to 3). Reply: &lt;mode&gt; (none when set).
 */
public class SecurityModeCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.SEC;

    private int mode;
    private boolean set;

    public SecurityModeCommand(CodelessManager manager) {
        super(manager);
    }

    public SecurityModeCommand(CodelessManager manager, int mode) {
        super(manager);
        this.mode = mode;
        set = true;
    }

    public SecurityModeCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return set ? String.valueOf(mode) : null;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        if (arguments == null) {
            return true;
        }
        try {
            mode = Integer.parseInt(arguments.trim());
            set = true;
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void parseResponse(String response) {
        try {
            mode = Integer.parseInt(response.trim());
        } catch (NumberFormatException e) {
            invalidResponse();
        }
    }

    @Override
    public void onSuccess() {
        if (isValid()) {
            EventBus.getDefault().post(new CodelessEvent.SecurityMode(manager, mode));
        }
        super.onSuccess();
    }
}
