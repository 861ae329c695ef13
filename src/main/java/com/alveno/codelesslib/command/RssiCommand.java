package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+RSSI: reads the RSSI that the peer sees. Reply: &lt;rssi&gt; (dBm).
 */
public class RssiCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.RSSI;

    private int rssi;

    public RssiCommand(CodelessManager manager) {
        super(manager);
    }

    public RssiCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    public void parseResponse(String response) {
        try {
            rssi = Integer.parseInt(response);
        } catch (NumberFormatException e) {
            invalidResponse();
        }
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.PeerRssi(manager, rssi));
        super.onSuccess();
    }
}
