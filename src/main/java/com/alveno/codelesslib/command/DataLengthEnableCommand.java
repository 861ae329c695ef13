/*
 * Builds and parses AT+DLEEN. The three-value constructor makes a set, and the other constructors
 * make a read or take typed text. Typed set arguments and the read's reply both go through read(),
 * which fills the flag and the two lengths. getArguments sends those fields, and onSuccess posts
 * them in a DataLengthEnable event before the base completion.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+DLEEN: reads or sets the data length extension: enabled (1 or 0) and the TX and RX packet
 * lengths. The set sends, and the read's reply is: &lt;enabled&gt;,&lt;tx&gt;,&lt;rx&gt;.
 */
public class DataLengthEnableCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.DLEEN;

    private boolean enabled;
    private int txPacketLength;
    private int rxPacketLength;
    /**
     * Selects the set form; when false, getArguments returns null, so nothing follows the command.
     */
    private boolean set;

    public DataLengthEnableCommand(CodelessManager manager) {
        super(manager);
    }

    public DataLengthEnableCommand(CodelessManager manager, boolean enabled, int txPacketLength, int rxPacketLength) {
        super(manager);
        this.enabled = enabled;
        this.txPacketLength = txPacketLength;
        this.rxPacketLength = rxPacketLength;
        set = true;
    }

    public DataLengthEnableCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        // For example, enabled with 251 bytes each way gives "1,251,251".
        return set ? (enabled ? 1 : 0) + "," + txPacketLength + "," + rxPacketLength : null;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        // A typed command without arguments is a read and always parses.
        set = arguments != null;
        return !set || read(arguments);
    }

    @Override
    public void parseResponse(String response) {
        if (!read(response))
            invalidResponse();
    }

    /** Reads the three values; false if the text is not a flag and two numbers. */
    private boolean read(String text) {
        String[] values = text.split(",");
        try {
            // Anything but "1" sets the flag false here, and the return check below then accepts
            // only "0" for that case. So "2,27,27" fails after both lengths are already stored.
            enabled = values[0].equals("1");
            txPacketLength = Integer.parseInt(values[1]);
            rxPacketLength = Integer.parseInt(values[2]);
            return values.length == 3 && (enabled || values[0].equals("0"));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.DataLengthEnable(manager, enabled, txPacketLength, rxPacketLength));
        super.onSuccess();
    }
}
