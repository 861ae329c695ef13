package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+MAXMTU: reads or sets (=&lt;mtu&gt;) the peer's maximum MTU. Reply to the read: &lt;mtu&gt;;
 * to the set: none.
 */
public class MaxMtuCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.MAXMTU;

    private int mtu;
    private boolean set;

    public MaxMtuCommand(CodelessManager manager) {
        super(manager);
    }

    public MaxMtuCommand(CodelessManager manager, int mtu) {
        super(manager);
        this.mtu = mtu;
        set = true;
    }

    public MaxMtuCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return set ? Integer.toString(mtu) : null;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        set = arguments != null;
        try {
            if (set)
                mtu = Integer.parseInt(arguments);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void parseResponse(String response) {
        try {
            mtu = Integer.parseInt(response);
        } catch (NumberFormatException e) {
            invalidResponse();
        }
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.MaxMtu(manager, mtu));
        super.onSuccess();
    }
}
