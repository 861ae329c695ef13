/*
 * Scans the I2C bus with AT+I2CSCAN. Each reply line is decoded by IoConfigCommand.parseInts, and
 * every address becomes an I2cDevice in one list, which onSuccess posts in an I2cScan event. With
 * no reply line the list stays empty.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * AT+I2CSCAN: lists the addresses of the devices on the I2C bus.
 * Reply: &lt;address&gt;[,&lt;address&gt;...] (0x hex; no line when none is found)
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
            // Gives at least two upper-case hex digits: 80 becomes "0x50", and a 10-bit address
            // 0x123 keeps all three digits.
            return String.format("0x%02X", address);
        }
    }

    private ArrayList<I2cDevice> devices = new ArrayList<>();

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

    @Override
    public void parseResponse(String response) {
        int[] addresses = IoConfigCommand.parseInts(response);
        // A bad line adds nothing, while devices from earlier lines stay in the list.
        if (addresses == null) {
            invalidResponse();
            return;
        }
        for (int address : addresses)
            devices.add(new I2cDevice(address));
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.I2cScan(manager, devices));
        super.onSuccess();
    }
}
