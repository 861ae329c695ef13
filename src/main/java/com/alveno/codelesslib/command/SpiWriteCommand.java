/*
 * Writes hex data to the SPI bus: write() builds the outgoing command. No reply data is expected,
 * so argument and reply parsing stay as CodelessCommand defines them.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+SPIWR=&lt;hex&gt;: writes data (hex digits, optionally after 0x) to the SPI bus.
 * Reply: none
 */
public class SpiWriteCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.SPIWR;

    private String hexData;

    /**
     * Private because a (manager, String) constructor already parses a command line; write() sets
     * hexData instead.
     */
    private SpiWriteCommand(CodelessManager manager) {
        super(manager);
    }

    public SpiWriteCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    /** The command that writes the hex data (the constructor taking a String parses a line). */
    public static SpiWriteCommand write(CodelessManager manager, String hexData) {
        SpiWriteCommand command = new SpiWriteCommand(manager);
        command.hexData = hexData;
        return command;
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    /**
     * Passed on as given, so a 0x prefix or an odd digit count reaches the peer unchanged.
     */
    @Override
    protected String getArguments() {
        return hexData;
    }
}
