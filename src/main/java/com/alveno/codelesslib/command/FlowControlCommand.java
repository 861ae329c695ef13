/*
 * Reads or sets UART flow control with AT+FLOWCTRL. The set constructor, typed arguments and the
 * read's reply all end in the same flag and two GPIO fields. Typed text and replies go through
 * IoConfigCommand.parseInts and then setValues, which turns the pin numbers into GPIO values with
 * the UART RTS and CTS functions. onSuccess posts those fields in a FlowControl event.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;
import com.alveno.codelesslib.CodelessProfile.GPIO;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+FLOWCTRL reads the UART flow control; AT+FLOWCTRL=&lt;enabled&gt;,&lt;rtsPin&gt;,&lt;ctsPin&gt;
 * sets it (enabled 0 or 1; pins as {@link GPIO#pin()}).
 * Reply (read): &lt;enabled&gt;,&lt;rtsPin&gt;,&lt;ctsPin&gt;
 */
public class FlowControlCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.FLOWCTRL;

    private boolean set;
    private boolean enabled;
    private GPIO rts;
    private GPIO cts;

    public FlowControlCommand(CodelessManager manager) {
        super(manager);
    }

    public FlowControlCommand(CodelessManager manager, boolean enabled, GPIO rts, GPIO cts) {
        super(manager);
        set = true;
        this.enabled = enabled;
        // Each given pin is combined with the UART RTS or CTS function constant, so getArguments
        // only needs its pin number.
        this.rts = new GPIO(rts, GPIO.UART_RTS);
        this.cts = new GPIO(cts, GPIO.UART_CTS);
    }

    public FlowControlCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return set ? (enabled ? 1 : 0) + "," + rts.pin() + "," + cts.pin() : null;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        // No arguments means the read form, and set stays false.
        if (arguments == null)
            return true;
        set = true;
        return setValues(IoConfigCommand.parseInts(arguments));
    }

    @Override
    public void parseResponse(String response) {
        if (!setValues(IoConfigCommand.parseInts(response)))
            invalidResponse();
    }

    private boolean setValues(int[] values) {
        // Exactly three numbers are needed; for example "1,5,6" gives enabled, RTS pin 5 and CTS
        // pin 6, and any nonzero first value enables.
        if (values == null || values.length != 3)
            return false;
        enabled = values[0] != 0;
        rts = GPIO.fromPin(values[1], GPIO.UART_RTS);
        cts = GPIO.fromPin(values[2], GPIO.UART_CTS);
        return true;
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.FlowControl(manager, enabled, rts, cts));
        super.onSuccess();
    }
}
