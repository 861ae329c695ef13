/*
 * Robolectric tests for the Events screen's commands: stored command lists (CmdGetCommand), the
 * event status table (EventConfigCommand) and event handlers (EventHandlerCommand). Each test
 * feeds reply lines, completes the command with onSuccess and checks what lands in EventRecorder's
 * events.
 */
package com.alveno.codelesslib.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessProfile.EventConfig;
import com.alveno.codelesslib.CodelessProfile.EventHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Rules of the Events screen's reply parsers: stored command lists, event table, handlers. */
@RunWith(RobolectricTestRunner.class)
public class EventsCommandsTest extends EventRecorder {

    /**
     * Renders each parsed command as its text as typed, then '|', its command ID and a space, for
     * example 'AT+EVENT=1,0|EVENT '.
     */
    private static String texts(ArrayList<CodelessCommand> commands) {
        StringBuilder s = new StringBuilder();
        for (CodelessCommand c : commands)
            s.append(c.getPrefix() + c.getCommand()).append('|').append(c.getCommandID()).append(' ');
        return s.toString();
    }

    @Test
    public void storedCommandsAreParsedLikeTypedLines() {
        CmdGetCommand command = new CmdGetCommand(null, 2);
        assertEquals("AT+CMD=2", command.getText());
        // The reply splits on ';', with empty pieces dropped and surrounding spaces trimmed.
        // Lowercase text keeps its case but still matches CMDPLAY, and an unknown name becomes
        // CUSTOM.
        command.parseResponse("AT+TMRSTOP=1;;at+cmdplay=0; AT+EVENT=1,0;AT+FOO");
        command.onSuccess();
        CodelessEvent.StoredCommands stored = (CodelessEvent.StoredCommands) events.get(0);
        assertEquals(2, stored.index);
        assertEquals("AT+TMRSTOP=1|TMRSTOP at+cmdplay=0|CMDPLAY AT+EVENT=1,0|EVENT AT+FOO|CUSTOM ", texts(stored.commands));

        // An empty slot has no reply line; a typed read names its slot
        events.clear();
        new CmdGetCommand(null, "AT+CMD=3").onSuccess();
        stored = (CodelessEvent.StoredCommands) events.get(0);
        assertEquals(3, stored.index);
        assertTrue(stored.commands.isEmpty());

        // A typed read whose slot isn't a number only reports success
        events.clear();
        new CmdGetCommand(null, "AT+CMD=x").onSuccess();
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof CodelessEvent.CommandSuccess);
    }

    @Test
    public void eventTable() {
        EventConfigCommand command = new EventConfigCommand(null);
        // Each line is <type>,<status>, with status 1 read as true and 0 as false.
        command.parseResponse("1,1");
        command.parseResponse("4,0");
        command.onSuccess();
        ArrayList<EventConfig> table = ((CodelessEvent.EventStatusTable) events.get(0)).eventStatusTable;
        assertEquals(2, table.size());
        assertEquals(1, table.get(0).type);
        assertTrue(table.get(0).status);
        assertEquals(4, table.get(1).type);
        assertTrue(!table.get(1).status);

        // Setting a switch sends its values and posts no table
        events.clear();
        command = new EventConfigCommand(null, 3, true);
        assertEquals("AT+EVENT=3,1", command.getText());
        command.onSuccess();
        assertEquals(1, events.size());

        // A line that is not <type>,<status> fails the read
        events.clear();
        new EventConfigCommand(null).parseResponse("1");
        // The error is posted during parseResponse itself, before any onSuccess.
        assertEquals(CodelessCommand.INVALID_RESPONSE, ((CodelessEvent.CommandError) events.get(0)).command.getError());
    }

    @Test
    public void eventHandlers() {
        EventHandlerCommand command = new EventHandlerCommand(null);
        // Only the first comma ends the event number; the rest keeps its commas and is split on
        // ';'.
        command.parseResponse("1,AT+TMRSTART=0,1,10;AT+CMDPLAY=1");
        // A handler with nothing after the comma has an empty command list.
        command.parseResponse("2,");
        command.onSuccess();
        ArrayList<EventHandler> table = ((CodelessEvent.EventCommandsTable) events.get(0)).eventHandlerTable;
        assertEquals(1, table.get(0).event);
        assertEquals("AT+TMRSTART=0,1,10|TMRSTART AT+CMDPLAY=1|CMDPLAY ", texts(table.get(0).commands));
        assertEquals(2, table.get(1).event);
        assertTrue(table.get(1).commands.isEmpty());

        events.clear();
        command = new EventHandlerCommand(null, 2, "AT+CMDPLAY=1");
        // The set form joins the event number and the command text with a comma.
        assertEquals("AT+HNDL=2,AT+CMDPLAY=1", command.getText());
        command.onSuccess();
        assertEquals(1, events.size());

        events.clear();
        // A line without a leading event number fails the read.
        new EventHandlerCommand(null).parseResponse("AT+CMDPLAY");
        assertEquals(CodelessCommand.INVALID_RESPONSE, ((CodelessEvent.CommandError) events.get(0)).command.getError());
    }
}
