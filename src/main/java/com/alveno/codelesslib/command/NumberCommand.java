/*
 * Base for commands that carry a single number. The value constructor makes a set whose number is
 * sent as the argument; the other constructors make a read whose reply line is parsed into the
 * same field. Subclasses supply only the event through event(). onSuccess posts it when the
 * command is valid, before the base completion.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;

import org.greenrobot.eventbus.EventBus;

/**
 * A command whose reply is one number: reads it, or sets it with "=&lt;value&gt;" where the command
 * has a set form. A set posts the command's event with the value it sent.
 */
public abstract class NumberCommand extends CodelessCommand {

    /**
     * Held as a long, so a reply beyond the int range still parses; subclasses narrow it as they
     * need.
     */
    protected long value;
    protected boolean set;

    public NumberCommand(CodelessManager manager) {
        super(manager);
    }

    public NumberCommand(CodelessManager manager, long value) {
        super(manager);
        this.value = value;
        set = true;
    }

    public NumberCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    /** The command's event for {@link #value}. */
    protected abstract Object event();

    @Override
    protected String getArguments() {
        return set ? Long.toString(value) : null;
    }

    @Override
    protected boolean parseArguments(String arguments) {
        // No arguments is a read and always parses. " 42 " is trimmed and parsed as 42, while
        // "abc" is rejected.
        set = arguments != null;
        try {
            if (set)
                value = Long.parseLong(arguments.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void parseResponse(String response) {
        try {
            // A reply such as "23" sets value to 23; for a set, the value sent stays unless a
            // reply line replaces it.
            value = Long.parseLong(response.trim());
        } catch (NumberFormatException e) {
            invalidResponse();
        }
    }

    @Override
    public void onSuccess() {
        if (isValid())
            EventBus.getDefault().post(event());
        super.onSuccess();
    }
}
