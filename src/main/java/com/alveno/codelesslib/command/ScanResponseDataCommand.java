/*
 * Reuses all of AdvertisingDataCommand's argument and reply handling for the scan response data;
 * only the command ID and the posted event differ.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+ADVRESP: reads or sets (=&lt;hex&gt;) the peer's scan response data, as
 * {@link AdvertisingDataCommand} does the advertising data. Reply to the read: &lt;hex&gt;.
 */
public class ScanResponseDataCommand extends AdvertisingDataCommand {

    public static final CommandID ID = CommandID.ADVRESP;

    public ScanResponseDataCommand(CodelessManager manager) {
        super(manager);
    }

    public ScanResponseDataCommand(CodelessManager manager, byte[] data) {
        super(manager, data);
    }

    public ScanResponseDataCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    /**
     * data is inherited from AdvertisingDataCommand; the same bytes are reported as a
     * ScanResponseData event instead of the advertising one.
     */
    @Override
    protected Object event() {
        return new CodelessEvent.ScanResponseData(manager, data);
    }
}
