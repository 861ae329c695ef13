/*
 * Writes one I2C register byte with AT+I2CWRITE; the three constructor values are always sent, and
 * with no reply nothing is parsed.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+I2CWRITE=&lt;address&gt;,&lt;register&gt;,&lt;value&gt;: writes a byte to a register of an I2C
 * device.
 * Reply: none
 */
public class I2cWriteCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.I2CWRITE;

    private int address;
    private int register;
    private int value;

    public I2cWriteCommand(CodelessManager manager, int address, int register, int value) {
        super(manager);
        this.address = address;
        this.register = register;
        this.value = value;
    }

    public I2cWriteCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        // Values go out in decimal; for example address 0x50, register 0x10 and value 0xFF give
        // "80,16,255".
        return address + "," + register + "," + value;
    }
}
