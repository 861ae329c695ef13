/*
 * Reads I2C register bytes with AT+I2CREAD. The constructor's address, register and length are
 * always sent. The reply is decoded by IoConfigCommand.parseInts into the data array, which
 * onSuccess posts in an I2cRead event.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+I2CREAD=&lt;address&gt;,&lt;register&gt;[,&lt;length&gt;]: reads bytes from a register of an
 * I2C device (one byte when no length is given).
 * Reply: &lt;byte&gt;[,&lt;byte&gt;...] (0x hex)
 */
public class I2cReadCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.I2CREAD;

    private int address;
    private int register;
    private int length;
    /**
     * Starts empty rather than null, so a success with no reply line posts an empty array.
     */
    private int[] data = new int[0];

    public I2cReadCommand(CodelessManager manager, int address, int register, int length) {
        super(manager);
        this.address = address;
        this.register = register;
        this.length = length;
    }

    public I2cReadCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        // Values are written in decimal; for example address 0x50, register 0x10 and length 2 give
        // "80,16,2".
        return address + "," + register + "," + length;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        return arguments != null;
    }

    @Override
    public void parseResponse(String response) {
        // "0x12,0xAB" yields {18, 171}, and a part that does not parse leaves data null and the
        // reply invalid. A later line replaces the earlier one.
        data = IoConfigCommand.parseInts(response);
        if (data == null)
            invalidResponse();
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.I2cRead(manager, data));
        super.onSuccess();
    }
}
