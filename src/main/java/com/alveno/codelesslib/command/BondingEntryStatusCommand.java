/*
 * Reads the persistence flag of every bonding slot with a bare AT+CHGBNDP, or sets one slot's flag
 * with an index and 0 or 1. A read turns the reply into a table of Boolean flags and posts it; a
 * set posts the index and flag it sent.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * AT+CHGBNDP[=&lt;index&gt;,&lt;0|1&gt;]: reads the persistence flag of every bonding database slot, or
 * sets one slot's (1 to 5). Reply: &lt;status&gt;,&lt;status&gt;,... one per slot: 1 persistent, 0 not,
 * 255 empty (none when set).
 */
public class BondingEntryStatusCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.CHGBNDP;
    /** The status of an empty slot. */
    public static final int EMPTY = 255;

    private int index;
    private boolean persistent;
    private boolean set;
    /**
     * One entry per slot in reply order: true persistent, false not, null empty; null until a
     * reply parses.
     */
    private ArrayList<Boolean> table;

    public BondingEntryStatusCommand(CodelessManager manager) {
        super(manager);
    }

    public BondingEntryStatusCommand(CodelessManager manager, int index, boolean persistent) {
        super(manager);
        this.index = index;
        this.persistent = persistent;
        set = true;
    }

    public BondingEntryStatusCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return set ? index + "," + (persistent ? 1 : 0) : null;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        // No arguments means a read.
        if (arguments == null) {
            return true;
        }
        String[] values = arguments.split(",");
        try {
            index = Integer.parseInt(values[0].trim());
            // Any nonzero flag counts as persistent; "2" alone throws on values[1] and fails, and
            // "2,1,0" sets the fields but returns false.
            persistent = Integer.parseInt(values[1].trim()) != 0;
            set = true;
            return values.length == 2;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public void parseResponse(String response) {
        table = new ArrayList<>();
        // A reply of "1,0,255" gives [true, false, null].
        for (String value : response.split(",")) {
            int status;
            try {
                status = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                status = -1;
            }
            // The first value outside 0, 1 and 255, or one that isn't a number, fails the command
            // and stops, leaving the table partly filled.
            if (status != 0 && status != 1 && status != EMPTY) {
                invalidResponse();
                return;
            }
            table.add(status != EMPTY ? status == 1 : null);
        }
    }

    @Override
    public void onSuccess() {
        if (isValid()) {
            // table stays null for a set, so the set event is built from the sent index and flag,
            // not from a reply.
            EventBus.getDefault().post(set ? new CodelessEvent.BondingEntryPersistenceStatusSet(manager, index, persistent)
                    : new CodelessEvent.BondingEntryPersistenceTableStatus(manager, table));
        }
        super.onSuccess();
    }
}
