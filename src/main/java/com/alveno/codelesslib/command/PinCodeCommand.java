package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+PIN[=&lt;pin&gt;]: reads or sets the peer's pairing PIN. Reply: &lt;pin&gt; (none when set).
 */
public class PinCodeCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.PIN;

    private int pinCode;
    private boolean set;

    public PinCodeCommand(CodelessManager manager) {
        super(manager);
    }

    public PinCodeCommand(CodelessManager manager, int pinCode) {
        super(manager);
        this.pinCode = pinCode;
        set = true;
    }

    public PinCodeCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return set ? String.valueOf(pinCode) : null;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        if (arguments == null) {
            return true;
        }
        try {
            pinCode = Integer.parseInt(arguments.trim());
            set = true;
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void parseResponse(String response) {
        try {
            pinCode = Integer.parseInt(response.trim());
        } catch (NumberFormatException e) {
            invalidResponse();
        }
    }

    @Override
    public void onSuccess() {
        if (isValid()) {
            EventBus.getDefault().post(new CodelessEvent.PinCode(manager, pinCode));
        }
        super.onSuccess();
    }
}
