/*
 * Builds and parses the AT+CONPAR command. The four-value constructor makes a set whose values are
 * sent as one comma list, and the no-argument constructor makes a read. A typed set and the read's
 * reply both go through read(), which fills the same four fields. onSuccess posts those fields in
 * a ConnectionParameters event before the base completion runs.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+CONPAR: reads or sets the connection parameters (interval in 1.25 ms units, slave latency,
 * supervision timeout in 10 ms units, and the action: 0 no update, 1 update on connection,
 * 2 update now only, 3 update now and save). The set sends, and the read's reply is:
 * &lt;interval&gt;,&lt;latency&gt;,&lt;timeout&gt;,&lt;action&gt;.
 */
public class ConnectionParametersCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.CONPAR;

    private int interval;
    private int latency;
    private int timeout;
    private int action;
    /**
     * True only for the set form; when false, getArguments returns null, so no arguments follow
     * the command.
     */
    private boolean set;

    public ConnectionParametersCommand(CodelessManager manager) {
        super(manager);
    }

    public ConnectionParametersCommand(CodelessManager manager, int interval, int latency, int timeout, int action) {
        super(manager);
        this.interval = interval;
        this.latency = latency;
        this.timeout = timeout;
        this.action = action;
        set = true;
    }

    public ConnectionParametersCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        // For example interval 24 (30 ms), latency 0, timeout 500 (5 s) and action 3 give
        // "24,0,500,3".
        return set ? interval + "," + latency + "," + timeout + "," + action : null;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        // Null arguments mean a typed read, which always parses; otherwise the text must hold four
        // numbers.
        set = arguments != null;
        return !set || read(arguments);
    }

    @Override
    public void parseResponse(String response) {
        if (!read(response))
            invalidResponse();
    }

    /** Reads the four values; false if the text is not four numbers. */
    private boolean read(String text) {
        String[] values = text.split(",");
        try {
            interval = Integer.parseInt(values[0]);
            latency = Integer.parseInt(values[1]);
            timeout = Integer.parseInt(values[2]);
            action = Integer.parseInt(values[3]);
            // The four parts are parsed before the count is checked, so "1,2,3,4,5" stores the
            // first four and still returns false. Fewer than four parts fail through the index
            // exception instead.
            return values.length == 4;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.ConnectionParameters(manager, interval, latency, timeout, action));
        super.onSuccess();
    }
}
