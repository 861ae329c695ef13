/*
 * Reads or drives one pin with AT+IO. The pin is always sent, followed by the level only for a
 * set. A read's reply must be a bare 0 or 1. onSuccess posts the pin as an input or output GPIO,
 * with the level read or the level sent.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;
import com.alveno.codelesslib.CodelessProfile.GPIO;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+IO=&lt;pin&gt; reads an input's level; AT+IO=&lt;pin&gt;,&lt;level&gt; sets an output low (0)
 * or high (1).
 * Reply (read): &lt;level&gt; (0 or 1)
 */
public class IoStatusCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.IO;

    private int pin;
    private boolean set;
    private boolean status;

    /** Reads the input level of a pin. */
    public IoStatusCommand(CodelessManager manager, int pin) {
        super(manager);
        this.pin = pin;
    }

    /** Sets the output level of a pin. */
    public IoStatusCommand(CodelessManager manager, int pin, boolean status) {
        this(manager, pin);
        set = true;
        this.status = status;
    }

    public IoStatusCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return set ? pin + "," + (status ? 1 : 0) : String.valueOf(pin);
    }

    @Override
    protected boolean parseArguments(String arguments) {
        int[] values = arguments != null ? IoConfigCommand.parseInts(arguments) : null;
        // Typed text needs one or two numbers: "10" reads pin 10 and "10,1" drives it high. No
        // arguments, or three parts, are rejected.
        if (values == null || values.length > 2)
            return false;
        pin = values[0];
        set = values.length == 2;
        // Any nonzero level counts as high.
        status = set && values[1] != 0;
        return true;
    }

    @Override
    public void parseResponse(String response) {
        // No trimming is done, so " 1" or "01" is invalid.
        if (response.matches("[01]"))
            status = response.equals("1");
        else
            invalidResponse();
    }

    @Override
    public void onSuccess() {
        // For a set, the posted level is the one that was sent, because no reply line carries one.
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.IoStatus(manager, GPIO.fromPin(pin, set ? GPIO.OUTPUT : GPIO.INPUT), status));
        super.onSuccess();
    }
}
