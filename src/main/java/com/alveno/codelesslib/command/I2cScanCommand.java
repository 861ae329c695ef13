package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+I2CSCAN: lists the addresses of the devices on the I2C bus.
 */
public class I2cScanCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.I2CSCAN;

    /** A device found on the bus. */
    public static class I2cDevice {
        public int address;

        public I2cDevice(int address) {
            this.address = address;
        }

        public String addressString() {
            return String.format("0x%02X", address);
        }
    }

    public I2cScanCommand(CodelessManager manager) {
        super(manager);
    }

    public I2cScanCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }
}
