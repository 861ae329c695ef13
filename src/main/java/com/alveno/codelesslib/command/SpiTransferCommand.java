/*
 * Sends hex data to the SPI bus and gets back the words read during the transfer. transfer()
 * builds an outgoing command, and the String constructor parses a line; the reply is parsed into
 * ints and posted as a SpiTransfer event on success.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+SPITR=&lt;hex&gt;: writes data (hex digits, optionally after 0x) to the SPI bus and reads as
 * many words back.
 * Reply: &lt;word&gt;[,&lt;word&gt;...] (0x hex)
 */
public class SpiTransferCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.SPITR;

    /**
     * Sent verbatim as the argument; its hex format isn't checked here.
     */
    private String hexData;
    private int[] data = new int[0];

    /**
     * Private because the hex data would take the same parameter types as the String constructor's
     * command line; transfer() sets hexData instead.
     */
    private SpiTransferCommand(CodelessManager manager) {
        super(manager);
    }

    public SpiTransferCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    /** The command that transfers the hex data (the constructor taking a String parses a line). */
    public static SpiTransferCommand transfer(CodelessManager manager, String hexData) {
        SpiTransferCommand command = new SpiTransferCommand(manager);
        command.hexData = hexData;
        return command;
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return hexData;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        return arguments != null;
    }

    @Override
    public void parseResponse(String response) {
        // A reply of comma-separated words is split into ints by IoConfigCommand.parseInts; a
        // reply that doesn't parse leaves data null and calls invalidResponse().
        data = IoConfigCommand.parseInts(response);
        if (data == null)
            invalidResponse();
    }

    /**
     * Posts only for a valid command, and ahead of CodelessCommand's own success handling.
     */
    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.SpiTransfer(manager, data));
        super.onSuccess();
    }
}
