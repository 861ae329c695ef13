/*
 * Sends a line of text to the peer: print() builds an outgoing command, and the public String
 * constructor parses an incoming command line instead.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.CommandID;

/**
 * AT+PRINT=&lt;text&gt;: prints a text on the peer's console. Reply: none.
 */
public class PrintCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.PRINT;

    private String text;

    /**
     * Private because a public (manager, String) constructor for the text would clash with the
     * parsing one; print() sets text after construction.
     */
    private PrintCommand(CodelessManager manager) {
        super(manager);
    }

    public PrintCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    /** The command that prints the text (the constructor with a text parses a command line). */
    public static PrintCommand print(CodelessManager manager, String text) {
        PrintCommand command = new PrintCommand(manager);
        command.text = text;
        return command;
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        return text;
    }

    /**
     * A parsed line is accepted only when it has arguments, since printing nothing is not a valid
     * AT+PRINT.
     */
    @Override
    protected boolean parseArguments(String arguments) {
        return arguments != null;
    }
}
