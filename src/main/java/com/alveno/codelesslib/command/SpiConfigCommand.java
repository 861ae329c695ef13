/*
 * Reads or sets the peer's SPI settings as three comma-separated integers. The set flag chooses
 * the form: a set sends the three values, while a read sends none and fills them from the reply
 * through setValues, which parseArguments also uses for an incoming line. onSuccess posts the
 * values as a SpiConfig event.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+SPICFG reads the SPI configuration; AT+SPICFG=&lt;speed&gt;,&lt;mode&gt;,&lt;wordSize&gt; sets it:
 * speed code (0 = 2 MHz, 1 = 4 MHz, 2 = 8 MHz), mode (0 to 3), word size in bits (8, 16 or 32).
 * Reply (read): &lt;speed&gt;,&lt;mode&gt;,&lt;wordSize&gt;
 */
public class SpiConfigCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.SPICFG;

    /**
     * True for a set; false means a read, for which getArguments gives null.
     */
    private boolean set;
    private int speed;
    private int mode;
    private int wordSize;

    public SpiConfigCommand(CodelessManager manager) {
        super(manager);
    }

    public SpiConfigCommand(CodelessManager manager, int speed, int mode, int wordSize) {
        super(manager);
        set = true;
        this.speed = speed;
        this.mode = mode;
        this.wordSize = wordSize;
    }

    public SpiConfigCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return set ? speed + "," + mode + "," + wordSize : null;
    }

    /**
     * A line without arguments is a read and valid; any arguments must hold exactly three
     * integers, and the line then counts as a set.
     */
    @Override
    protected boolean parseArguments(String arguments) {
        if (arguments == null)
            return true;
        set = true;
        return setValues(IoConfigCommand.parseInts(arguments));
    }

    /**
     * The reply must also hold three integers: "2,0,8" gives speed code 2, mode 0 and 8-bit words,
     * while two or four values make the reply invalid.
     */
    @Override
    public void parseResponse(String response) {
        if (!setValues(IoConfigCommand.parseInts(response)))
            invalidResponse();
    }

    /**
     * Rejects a failed parse (null) or any count other than three; the values aren't
     * range-checked, so a mode of 7 is kept as is.
     */
    private boolean setValues(int[] values) {
        if (values == null || values.length != 3)
            return false;
        speed = values[0];
        mode = values[1];
        wordSize = values[2];
        return true;
    }

    /**
     * The event is posted only for a valid command, and before CodelessCommand's own success
     * handling runs.
     */
    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.SpiConfig(manager, speed, mode, wordSize));
        super.onSuccess();
    }
}
