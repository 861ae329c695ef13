/*
 * Builds AT+ADVDATA lines that read or set the advertising data as hex, turns a hex reply back
 * into bytes, and posts the bytes through the object from event() once the peer answers OK.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;
import com.alveno.codelesslib.CodelessUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+ADVDATA: reads or sets (=&lt;hex&gt;) the peer's advertising data. Reply to the read: &lt;hex&gt;
 * (the bytes as hex digits, see {@link CodelessUtil#hex}); to the set: none.
 */
public class AdvertisingDataCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.ADVDATA;

    /**
     * Holds the bytes to set, or the bytes read from the reply; hex text that doesn't parse leaves
     * it null.
     */
    protected byte[] data;
    private boolean set;

    public AdvertisingDataCommand(CodelessManager manager) {
        super(manager);
    }

    public AdvertisingDataCommand(CodelessManager manager, byte[] data) {
        super(manager);
        this.data = data;
        set = true;
    }

    public AdvertisingDataCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return set ? CodelessUtil.hex(data) : null;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        // Any text after '=' makes this a set, and that text must be valid hex for the command to
        // stay valid.
        set = arguments != null;
        return !set || (data = CodelessUtil.hex2bytes(arguments)) != null;
    }

    @Override
    public void parseResponse(String response) {
        if ((data = CodelessUtil.hex2bytes(response)) == null)
            invalidResponse();
    }

    @Override
    public void onSuccess() {
        // A set posts this event too, carrying the bytes it sent.
        if (isValid())
            EventBus.getDefault().post(event());
        super.onSuccess();
    }

    /** The event that the read posts. */
    protected Object event() {
        return new CodelessEvent.AdvertisingData(manager, data);
    }
}
