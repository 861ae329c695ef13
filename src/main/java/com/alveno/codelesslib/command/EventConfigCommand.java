/*
 * Reads or sets the peer's event switches with AT+EVENT. A zero type means a read: no arguments
 * are sent, each reply line adds one EventConfig to the table, and onSuccess posts the whole
 * table. A nonzero type sends one type and status pair and posts no event.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;
import com.alveno.codelesslib.CodelessProfile.EventConfig;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * AT+EVENT reads the event switches; AT+EVENT=&lt;type&gt;,&lt;status&gt; sets one (type 1 to 4,
 * status 0 or 1).
 * Reply (read): one line &lt;type&gt;,&lt;status&gt; per event; (set): none
 */
public class EventConfigCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.EVENT;

    /** The event to set, or 0 to read the table. */
    private int type;
    private boolean status;
    /**
     * Grows by one entry per reply line, in the order the lines arrive.
     */
    private ArrayList<EventConfig> table = new ArrayList<>();

    public EventConfigCommand(CodelessManager manager) {
        super(manager);
    }

    public EventConfigCommand(CodelessManager manager, int type, boolean status) {
        super(manager);
        this.type = type;
        this.status = status;
    }

    public EventConfigCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return type != 0 ? type + "," + (status ? 1 : 0) : null;
    }

    @Override
    public void parseResponse(String response) {
        String[] values = response.split(",");
        try {
            // A wrong part count is thrown as a NumberFormatException, so the one catch below
            // handles it the same way as a bad number.
            if (values.length != 2)
                throw new NumberFormatException();
            // Any nonzero status counts as on; for example " 2 , 1" becomes type 2 switched on.
            table.add(new EventConfig(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()) != 0));
        } catch (NumberFormatException e) {
            invalidResponse();
        }
    }

    @Override
    public void onSuccess() {
        if (isValid() && type == 0)
            EventBus.getDefault().post(new CodelessEvent.EventStatusTable(manager, table));
        super.onSuccess();
    }
}
