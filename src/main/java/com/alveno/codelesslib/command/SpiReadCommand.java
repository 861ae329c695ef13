/*
 * Asks the peer to read a number of SPI words, parses the comma-separated reply into ints, and
 * posts them in a SpiRead event on success.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+SPIRD=&lt;count&gt;: reads words from the SPI bus.
 * Reply: &lt;word&gt;[,&lt;word&gt;...] (0x hex)
 */
public class SpiReadCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.SPIRD;

    private int count;
    /**
     * Starts as an empty array rather than null, and is replaced by the parsed reply.
     */
    private int[] data = new int[0];

    public SpiReadCommand(CodelessManager manager, int count) {
        super(manager);
        this.count = count;
    }

    public SpiReadCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return String.valueOf(count);
    }

    /**
     * A parsed line needs a count argument; its value isn't checked here.
     */
    @Override
    protected boolean parseArguments(String arguments) {
        return arguments != null;
    }

    @Override
    public void parseResponse(String response) {
        // A reply that doesn't parse leaves data null and calls invalidResponse(), which onSuccess
        // sees through isValid() and then posts no event.
        data = IoConfigCommand.parseInts(response);
        if (data == null)
            invalidResponse();
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.SpiRead(manager, data));
        super.onSuccess();
    }
}
