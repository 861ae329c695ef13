/*
 * Reads or writes one of the peer's memory slots with AT+MEM. The index is always sent, followed
 * by a comma and the text only for a write. A read's reply line becomes the text. For both forms,
 * onSuccess posts the index and text in a MemoryTextContent event.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

/**
 * AT+MEM: reads (=&lt;index&gt;) or writes (=&lt;index&gt;,&lt;text&gt;) one of the peer's text memory
 * slots, 0 to 3. Reply to the read: &lt;text&gt;, or no line for an empty slot; to the write: none.
 */
public class MemoryContentCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.MEM;

    private int index;
    private String text;
    private boolean set;

    public MemoryContentCommand(CodelessManager manager, int index) {
        super(manager);
        this.index = index;
    }

    public MemoryContentCommand(CodelessManager manager, int index, String text) {
        this(manager, index);
        this.text = text;
        set = true;
    }

    public MemoryContentCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        // For example, index 2 with "hello" gives "2,hello", and index 2 alone gives "2".
        return index + (set ? "," + text : "");
    }

    @Override
    protected boolean parseArguments(String arguments) {
        if (arguments == null)
            return false;
        // Only the first comma splits, so "1,a,b" writes "a,b" to slot 1.
        int comma = arguments.indexOf(',');
        set = comma != -1;
        try {
            index = Integer.parseInt(set ? arguments.substring(0, comma) : arguments);
        } catch (NumberFormatException e) {
            return false;
        }
        if (set)
            text = arguments.substring(comma + 1);
        return true;
    }

    @Override
    public void parseResponse(String response) {
        // An empty slot sends no line, so the text stays null for a read; if several lines arrive,
        // the last one is kept.
        text = response;
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(new CodelessEvent.MemoryTextContent(manager, index, text));
        super.onSuccess();
    }
}
