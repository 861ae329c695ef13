/*
 * Sets the I2C bus with AT+I2CCFG. There is no read form, so the three values always go out as
 * arguments and typed text must carry all three. After a valid success, the values sent or parsed
 * are posted in an I2cConfig event.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+I2CCFG=&lt;addressSize&gt;,&lt;bitrate&gt;,&lt;registerSize&gt;: sets the I2C bus: address
 * size in bits (7 or 10), bitrate in kHz (100 or 400), register size in bits (8 or 16).
 * Reply: none
 */
public class I2cConfigCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.I2CCFG;

    private int addressSize;
    private int bitrate;
    private int registerSize;

    public I2cConfigCommand(CodelessManager manager, int addressSize, int bitrate, int registerSize) {
        super(manager);
        this.addressSize = addressSize;
        this.bitrate = bitrate;
        this.registerSize = registerSize;
    }

    public I2cConfigCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return addressSize + "," + bitrate + "," + registerSize;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        // Typed text without arguments is rejected, and the text must hold exactly three numbers,
        // as in "7,100,8" or "0x0A,400,16".
        int[] values = arguments != null ? IoConfigCommand.parseInts(arguments) : null;
        if (values == null || values.length != 3)
            return false;
        addressSize = values[0];
        bitrate = values[1];
        registerSize = values[2];
        return true;
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.I2cConfig(manager, addressSize, bitrate, registerSize));
        super.onSuccess();
    }
}
