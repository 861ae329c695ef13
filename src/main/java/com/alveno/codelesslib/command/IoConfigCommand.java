/*
 * Reads or sets pin functions with AT+IOCFG. A null gpio means a read: each reply line adds one
 * GPIO to the configuration, and onSuccess posts the whole list in an IoConfig event. A set sends
 * one pin and its function, then posts an IoConfigSet event for that pin. The class also holds
 * parseInts, the comma-number parser shared by the other I/O and I2C commands.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;
import com.alveno.codelesslib.CodelessProfile.GPIO;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * AT+IOCFG reads the function of every pin; AT+IOCFG=&lt;pin&gt;,&lt;function&gt; sets one pin's
 * function (pin = port * 10 + pin, see {@link GPIO#pin()}).
 * Reply (read): one line per pin: &lt;pin&gt;,&lt;function&gt;
 */
public class IoConfigCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.IOCFG;

    /** The pin to set, or null for a read. */
    private GPIO gpio;
    /**
     * Grows by one entry per reply line, in reply order.
     */
    private ArrayList<GPIO> configuration = new ArrayList<>();

    public IoConfigCommand(CodelessManager manager) {
        super(manager);
    }

    public IoConfigCommand(CodelessManager manager, GPIO gpio) {
        super(manager);
        this.gpio = gpio;
    }

    public IoConfigCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return gpio != null ? gpio.pin() + "," + gpio.function : null;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        if (arguments == null)
            return true;
        int[] values = parseInts(arguments);
        if (values == null || values.length != 2)
            return false;
        // For example "13,5" sets function 5 on pin 13.
        gpio = GPIO.fromPin(values[0], values[1]);
        return true;
    }

    @Override
    public void parseResponse(String response) {
        int[] values = parseInts(response);
        if (values == null || values.length != 2)
            invalidResponse();
        else
            configuration.add(GPIO.fromPin(values[0], values[1]));
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(gpio != null ? new CodelessEvent.IoConfigSet(manager, gpio) : new CodelessEvent.IoConfig(manager, configuration));
        super.onSuccess();
    }

    /**
     * The comma-separated numbers (decimal or 0x hex, up to 32 bits unsigned) of a text, or null
     * when one does not parse.
     */
    static int[] parseInts(String text) {
        // The -1 limit keeps trailing empty parts, so "1,2," gives three parts and fails on the
        // empty one instead of parsing as two numbers. An empty text fails the same way.
        String[] parts = text.split(",", -1);
        int[] values = new int[parts.length];
        try {
            // Long.decode takes decimal, 0x or # hex, and a leading 0 as octal, so "010" is 8.
            // intValue keeps the low 32 bits, so "0xFFFFFFFF" becomes -1.
            for (int i = 0; i < parts.length; i++)
                values[i] = Long.decode(parts[i].trim()).intValue();
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }
}
