/*
 * Sends AT+ADC with one pin number, reads the single integer the peer replies, and posts it with
 * the pin as an AnalogRead event when the peer answers OK.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;
import com.alveno.codelesslib.CodelessProfile.GPIO;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+ADC=&lt;pin&gt;: reads an analog input.
 * Reply: &lt;value&gt;
 */
public class AnalogReadCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.ADC;

    private int pin;
    /**
     * Holds the value from the reply; it stays 0 until a reply parses.
     */
    private int state;

    public AnalogReadCommand(CodelessManager manager, int pin) {
        super(manager);
        this.pin = pin;
    }

    public AnalogReadCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return String.valueOf(pin);
    }

    @Override
    protected boolean parseArguments(String arguments) {
        // A line without '=' has no pin and is not valid; anything parseInts does not turn into
        // exactly one number is refused too.
        int[] values = arguments != null ? IoConfigCommand.parseInts(arguments) : null;
        if (values == null || values.length != 1)
            return false;
        pin = values[0];
        return true;
    }

    @Override
    public void parseResponse(String response) {
        int[] values = IoConfigCommand.parseInts(response);
        if (values == null || values.length != 1)
            invalidResponse();
        else
            state = values[0];
    }

    @Override
    public void onSuccess() {
        // A command whose arguments failed to parse posts no reading, only the base success event.
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.AnalogRead(manager, GPIO.fromPin(pin, GPIO.ANALOG_INPUT), state));
        super.onSuccess();
    }
}
