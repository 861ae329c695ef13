/*
 * A parsed command finds its prefix with CodelessProfile.PREFIX, then hands the text after the
 * first '=' to the subclass's parseArguments from inside the constructor, and that result becomes
 * valid. A command built from values instead joins getID and getArguments, and getText adds the
 * prefix. parse and parseCommands map a typed or stored line to a subclass by its name and build
 * it reflectively through its (CodelessManager, String) constructor. onSuccess and onError both
 * mark the command complete, so either outcome ends it.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile;
import com.alveno.codelesslib.CodelessProfile.CommandID;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * One Codeless command: the line it sends, and the parsing of the peer's reply.
 * <p>
 * A command is built either by {@link com.alveno.codelesslib.CodelessCommands} from values
 * (isParsed() false), or from a line of text, typed or read back from the peer
 * (isParsed() true). A parsed command sends its text as it is; it reads its arguments with
 * {@link #parseArguments}, and when they don't parse it only sends the text and reports the
 * reply as success or error, with no event of its own.
 * <p>
 * The manager hands each reply line to {@link #parseResponse}, then calls {@link #onSuccess} on
 * the peer's OK or {@link #onError} on an error. A subclass posts its own event in onSuccess
 * before calling super.onSuccess(), which posts {@link CodelessEvent.CommandSuccess}.
 */
public abstract class CodelessCommand {

    public static final String INVALID_RESPONSE = "Invalid response";

    protected CodelessManager manager;
    /** The line's prefix ("AT+" for a command built from values, "AT" for AT, ATI, ATZ, ATR). */
    protected String prefix = "AT+";
    /** The text the command was parsed from, or null. */
    protected String origin;
    /** Whether a parsed command's arguments were read, so that its reply can be parsed. */
    protected boolean valid = true;
    /**
     * Set only by onError: the peer's message or INVALID_RESPONSE.
     */
    protected String error;
    protected boolean peerInvalid;
    /**
     * Set by onSuccess and by onError, so it is true after either outcome.
     */
    protected boolean complete;

    public CodelessCommand(CodelessManager manager) {
        this.manager = manager;
    }

    /** A command parsed from a line of text. */
    public CodelessCommand(CodelessManager manager, String text) {
        this(manager);
        origin = text.trim();
        Matcher matcher = CodelessProfile.PREFIX.matcher(origin);
        // With no prefix found, the whole text is taken as the command.
        prefix = matcher.find() ? matcher.group(1) : null;
        String command = getCommand();
        // Only the first '=' splits, so "AT+CMDSTORE=1,AT+X=2" passes "1,AT+X=2" as the arguments.
        int equals = command.indexOf('=');
        // parseArguments runs inside this constructor, before a subclass's own field initializers;
        // a field it sets must have no initializer, or the initializer would overwrite the parsed
        // value.
        valid = parseArguments(equals == -1 ? null : command.substring(equals + 1));
    }

    public abstract CommandID getCommandID();

    /** The command's name after the prefix ("BATT"; "I" for ATI, "" for AT). */
    public String getID() {
        return getCommandID().name();
    }

    /** The arguments sent after '=' by a command built from values, or null for none. */
    protected String getArguments() {
        return null;
    }

    /**
     * Reads the arguments of a parsed command (the text after '=', or null). Returns false when
     * they don't fit the command, so that its reply is not parsed.
     */
    protected boolean parseArguments(String arguments) {
        return arguments == null;
    }

    /** The line's prefix, or null when a parsed line has none. */
    public String getPrefix() {
        return prefix;
    }

    /** The line without its prefix. */
    public String getCommand() {
        if (origin != null)
            return prefix != null ? origin.substring(prefix.length()) : origin;
        String arguments = getArguments();
        // Built from values: a BondingEntryClearCommand with index 255 gives "CLRBNDE=255".
        return getID() + (arguments != null ? "=" + arguments : "");
    }

    /** The line sent to the peer. */
    public String getText() {
        // getText then adds the prefix, giving "AT+CLRBNDE=255"; a parsed command sends its
        // trimmed text unchanged.
        return origin != null ? origin : prefix + getCommand();
    }

    public CodelessManager getManager() {
        return manager;
    }

    public boolean isParsed() {
        return origin != null;
    }

    /** Whether the reply can be parsed: a command built from values, or a parsed one whose arguments were read. */
    public boolean isValid() {
        return valid;
    }

    public boolean isComplete() {
        return complete;
    }

    public String getError() {
        return error;
    }

    /** Whether the peer answered that it does not know the command. */
    public boolean isPeerInvalid() {
        return peerInvalid;
    }

    /** Handles one reply line of the peer's, before its OK or error. */
    public void parseResponse(String response) {
    }

    /** The peer answered OK. */
    public void onSuccess() {
        complete = true;
        EventBus.getDefault().post(new CodelessEvent.CommandSuccess(manager, this));
    }

    /**
     * The command failed: the peer's error line (its code, or 0 for none) or the library's own
     * error text.
     */
    public void onError(int code, String message) {
        complete = true;
        error = message;
        // Only a code equal to ERROR_INVALID_COMMAND marks the command as unknown to the peer.
        peerInvalid = code == CodelessProfile.ERROR_INVALID_COMMAND;
        EventBus.getDefault().post(new CodelessEvent.CommandError(manager, this));
    }

    /** A reply the command can't read: fails it with {@link #INVALID_RESPONSE}. */
    protected void invalidResponse() {
        // It posts CommandError and sets complete at once, from within parseResponse.
        onError(0, INVALID_RESPONSE);
    }

    /**
     * The command of a typed or stored line: the class that CodelessProfile.commandMap gives for
     * the command's name, built from the text, or a {@link CustomCommand}.
     */
    public static CodelessCommand parse(CodelessManager manager, String text) {
        text = text.trim();
        Matcher matcher = CodelessProfile.PREFIX.matcher(text);
        // The name is the text between the prefix and the first '=', in upper case: "AT+batt=1"
        // gives "BATT"; a line with no prefix gets no name.
        String id = matcher.find() ? text.substring(matcher.end()).split("=", 2)[0].toUpperCase(Locale.US) : null;
        // A name with no class in commandMap, including no name at all, falls back to
        // CustomCommand.
        Class<? extends CodelessCommand> type = id == null ? null : CodelessProfile.commandMap.get(commandID(id));
        try {
            // Every class in commandMap needs a public (CodelessManager, String) constructor; a
            // missing one, or an exception thrown by it, is rethrown unchecked.
            return type != null ? type.getConstructor(CodelessManager.class, String.class).newInstance(manager, text) : new CustomCommand(manager, text);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The command identifier of a command's name after the prefix, or CUSTOM. */
    private static CommandID commandID(String id) {
        // The bare AT and the ATI, ATZ and ATR names are mapped here before valueOf is tried.
        switch (id) {
            case "": return CommandID.AT;
            case "I": return CommandID.ATI;
            case "Z": return CommandID.ATZ;
            case "R": return CommandID.ATR;
        }
        try {
            // valueOf is case-sensitive, which is why parse upper-cases the name.
            return CommandID.valueOf(id);
        } catch (IllegalArgumentException e) {
            return CommandID.CUSTOM;
        }
    }

    /** The commands of a ';'-separated list, as the peer stores them. */
    public static ArrayList<CodelessCommand> parseCommands(CodelessManager manager, String text) {
        ArrayList<CodelessCommand> commands = new ArrayList<>();
        for (String command : text.split(";")) {
            // Blank pieces are skipped: "AT+BATT;;AT+BDADDR" gives two commands, and empty text
            // gives an empty list.
            if (!command.trim().isEmpty())
                commands.add(parse(manager, command));
        }
        return commands;
    }
}
