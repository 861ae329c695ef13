/*
 * Reads the peer's address with AT+BDADDR, keeps the reply only when it has the colon form, and
 * posts it as a BluetoothAddress event when the peer answers OK.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+BDADDR: reads the peer's Bluetooth address. Reply: &lt;address&gt; (XX:XX:XX:XX:XX:XX).
 */
public class BluetoothAddressCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.BDADDR;

    /**
     * Stays null until a reply matches.
     */
    private String address;

    public BluetoothAddressCommand(CodelessManager manager) {
        super(manager);
    }

    public BluetoothAddressCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    public void parseResponse(String response) {
        // Exactly six hex pairs joined by colons, in either case: "12:34:56:78:9a:BC" passes,
        // while "123456789ABC" fails the command.
        if (response.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}"))
            address = response;
        else
            invalidResponse();
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.BluetoothAddress(manager, address));
        super.onSuccess();
    }
}
