/*
 * A read-only NumberCommand that asks the peer for the signal strength it measures and posts it in
 * a PeerRssi event.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+RSSI: reads the RSSI that the peer sees. Reply: &lt;rssi&gt; (dBm).
 */
public class RssiCommand extends NumberCommand {

    public static final CommandID ID = CommandID.RSSI;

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

    /**
     * Rejects any parsed line with arguments, as the RSSI can only be read.
     */
    @Override
    protected boolean parseArguments(String arguments) {
        return arguments == null;
    }

    /**
     * The cast keeps negative dBm readings such as -60 as negative ints.
     */
    @Override
    protected Object event() {
        return new CodelessEvent.PeerRssi(manager, (int) value);
    }
}
