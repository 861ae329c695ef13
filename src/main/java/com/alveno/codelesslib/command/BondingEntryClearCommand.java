/*
 * Sends AT+CLRBNDE with one slot index, or ALL to clear every slot, and posts a BondingEntryClear
 * event with that index when the peer answers OK.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+CLRBNDE=&lt;index&gt;: clears a bonding database slot (1 to 5), or all of them (255). Reply: none.
 */
public class BondingEntryClearCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.CLRBNDE;
    public static final int ALL = 255;

    private int index;

    public BondingEntryClearCommand(CodelessManager manager, int index) {
        super(manager);
        this.index = index;
    }

    public BondingEntryClearCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return String.valueOf(index);
    }

    @Override
    protected boolean parseArguments(String arguments) {
        // The index is required, so a line without '=' is not valid.
        if (arguments == null) {
            return false;
        }
        try {
            // Any integer is accepted here; "AT+CLRBNDE= 255" passes " 255", which trims to 255,
            // the value of ALL.
            index = Integer.parseInt(arguments.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void onSuccess() {
        // A command that failed to read its index posts only the base success, so no event carries
        // an unread index.
        if (isValid()) {
            EventBus.getDefault().post(new CodelessEvent.BondingEntryClear(manager, index));
        }
        super.onSuccess();
    }
}
