package com.alveno.smartconsole;

import static com.alveno.standin.StartExample.idle;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessProfile;
import com.alveno.codelesslib.CodelessProfile.LineType;
import com.alveno.codelesslib.command.CustomCommand;
import com.alveno.codelesslib.command.DeviceInformationCommand;
import com.alveno.smartconsole.activity.DeviceActivity;
import com.alveno.standin.StandInPeripheral;
import com.alveno.standin.StartExample;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The Codeless console, the command engine's line rules, and the line and command stores. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    private final StandInPeripheral peer = StandInPeripheral.install(StartExample.ADDRESS);
    /**
     * Filled by onEvent once this object is registered, and read through the events helper.
     */
    private final List<CodelessEvent.Event> events = new ArrayList<>();

    @Subscribe
    public void onEvent(CodelessEvent.Event event) {
        events.add(event);
    }

    /**
     * Registration comes after start, so events posted before this call are not collected.
     */
    private DeviceActivity start() {
        DeviceActivity activity = StartExample.start(peer).get();
        EventBus.getDefault().register(this);
        return activity;
    }

    /**
     * Builds each row's view through the adapter and reads its text, so the result is what the
     * list displays, in adapter order.
     */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return texts;
    }

    private static void type(DeviceActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.codelessConsoleInput)).setText(text);
        // Sending does not wait for a reply, so several commands can be typed before one idle().
        activity.findViewById(R.id.codelessConsoleSend).performClick();
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> events(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (CodelessEvent.Event event : events) {
            if (type.isInstance(event))
                list.add((T) event);
        }
        return list;
    }

    @Test
    public void consoleRoundTrip() {
        // ECHO returns its argument string as one reply line, so AT+ECHO=hello gives hello
        // followed by OK.
        peer.register("ECHO", args -> Collections.singletonList(args));
        DeviceActivity activity = start();
        ListView lines = activity.findViewById(R.id.codelessConsoleLines);
        // The console already holds the start-up exchange: AT with OK, then ATI with its two info
        // lines and OK, six lines in all.
        assertEquals(Arrays.asList("AT", "OK", "ATI", "StandIn-585", "CodelessStandIn v1.0.0", "OK"), texts(lines));

        type(activity, "ATI");
        type(activity, "ATI");
        type(activity, "AT+ECHO=hello");
        type(activity, "AT+NOPE");
        idle();
        // Indices 0 to 5 are the start-up exchange and 6 to 9 the first typed ATI, so the slice
        // from 10 to 20 begins with the repeated ATI. Both ATI sends are shown in full, and the
        // unknown command shows the peer's EC5 line and ERROR.
        assertEquals(Arrays.asList("ATI", "StandIn-585", "CodelessStandIn v1.0.0", "OK", "AT+ECHO=hello", "hello", "OK",
                "AT+NOPE", "EC5: Invalid command", "ERROR"), texts(lines).subList(10, 20));
        // A command error stays in the console and shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        ListView history = activity.findViewById(R.id.codelessConsoleHistory);
        activity.findViewById(R.id.codelessConsoleHistoryButton).performClick();
        assertEquals(View.VISIBLE, history.getVisibility());
        // The history is newest first and holds ATI only once, though it was sent at start-up and
        // typed twice in a row.
        assertEquals(Arrays.asList("AT+NOPE", "AT+ECHO=hello", "ATI", "AT"), texts(history));
        // Back closes the open history list instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, history.getVisibility());
        assertFalse(activity.isFinishing());

        // Clear empties the console lines and clear-history empties the history list.
        activity.findViewById(R.id.codelessConsoleClear).performClick();
        activity.findViewById(R.id.codelessConsoleClearHistory).performClick();
        idle();
        assertEquals(0, lines.getAdapter().getCount());
        assertEquals(0, history.getAdapter().getCount());
    }

    @Test
    public void commandRepliesAndErrors() {
        peer.register("FAIL", args -> {
            throw new StandInPeripheral.Failure(3, "Operation not allowed");
        });
        DeviceActivity activity = start();
        // Lowercase ati is still recognised as DeviceInformationCommand.
        activity.getManager().sendCommand("ati");
        activity.getManager().sendCommand("AT+FAIL");
        activity.getManager().sendCommand("AT+NOPE");
        idle();
        CodelessEvent.CommandSuccess success = events(CodelessEvent.CommandSuccess.class).get(0);
        assertTrue(success.command instanceof DeviceInformationCommand && success.command.isParsed());
        assertEquals("StandIn-585\nCodelessStandIn v1.0.0", events(CodelessEvent.DeviceInformation.class).get(0).info);
        List<CodelessEvent.CommandError> errors = events(CodelessEvent.CommandError.class);
        assertEquals("EC3: Operation not allowed", errors.get(0).command.getError());
        // A known command that fails is not peer-invalid, while the unknown AT+NOPE becomes a
        // CustomCommand marked peer-invalid.
        assertFalse(errors.get(0).command.isPeerInvalid());
        assertTrue(errors.get(1).command instanceof CustomCommand && errors.get(1).command.isPeerInvalid());
        // A command's error is its own: no Error event
        assertTrue(events(CodelessEvent.Error.class).isEmpty());
    }

    @Test
    public void unsolicitedLines() {
        DeviceActivity activity = start();
        // Four unsolicited lines, one of each inbound type in this order: an error code, a command
        // from the peer, OK and plain output.
        peer.sendLine("EC4: Invalid prefix", "AT+PRINT=hello there", "OK", "output");
        idle();
        List<LineType> types = new ArrayList<>();
        for (CodelessEvent.CodelessLine line : events(CodelessEvent.CodelessLine.class))
            types.add(line.line.getType());
        assertEquals(Arrays.asList(LineType.InboundError, LineType.InboundCommand, LineType.InboundOK, LineType.InboundResponse), types);
        // EC4 posts an Error event with code 4 and shows the invalid-prefix toast. AT+PRINT posts
        // a Print event with the text after the equals sign and shows it as a toast.
        assertEquals(4, events(CodelessEvent.Error.class).get(0).error);
        assertEquals("hello there", events(CodelessEvent.Print.class).get(0).text);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.invalid_prefix_msg)));
        assertTrue(ShadowToast.showedToast("hello there"));
    }

    @Test
    public void failedWriteAndDroppedLinkFailTheCommand() {
        DeviceActivity activity = start();
        // With the write result set to 1, the ping's write fails and the GATT error toast is
        // shown.
        shadowOf(peer.gatt()).setWriteCharacteristicResult(1);
        activity.getManager().getCommandFactory().ping();
        idle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.gatt_operation_error_msg)));
        // With writes working again, the second ping is still pending when the link drops, so it
        // fails with GATT_OPERATION_ERROR. Neither ping ever succeeds.
        shadowOf(peer.gatt()).setWriteCharacteristicResult(0);
        activity.getManager().getCommandFactory().ping();
        peer.dropLink();
        idle();
        List<CodelessEvent.CommandError> errors = events(CodelessEvent.CommandError.class);
        assertEquals(2, errors.size());
        assertEquals(CodelessProfile.GATT_OPERATION_ERROR, errors.get(1).command.getError());
        assertTrue(events(CodelessEvent.CommandSuccess.class).isEmpty());
    }

    @Test
    public void ringBufferWrapsAround() {
        // With capacity 3, adding 1 to 5 overwrites the oldest values, leaving 3, 4, 5, where
        // index 0 is the oldest.
        DeviceActivity.RingBuffer<Integer> buffer = new DeviceActivity.RingBuffer<>(3);
        for (int i = 1; i <= 5; i++)
            buffer.add(i);
        assertEquals(3, buffer.size());
        assertEquals(Arrays.asList(3, 4, 5), Arrays.asList(buffer.get(0), buffer.get(1), buffer.get(2)));
        // After clear the buffer starts again at index 0 with size 1.
        buffer.clear();
        buffer.add(6);
        assertEquals(1, buffer.size());
        assertEquals(6, (int) buffer.get(0));
    }

    @Test
    public void commandHistorySkipsRepeatsNewestFirst() {
        DeviceActivity.CommandHistory history = new DeviceActivity.CommandHistory();
        assertTrue(history.add("AT+BATT"));
        // add returns false for ATr+BATT and stores nothing, while AT+BATT is stored again once
        // ATI has come between the two.
        assertFalse(history.add("ATr+BATT"));
        assertTrue(history.add("ATI"));
        assertTrue(history.add("AT+BATT"));
        // Index 0 is the newest entry, so the order is the reverse of adding.
        assertEquals(Arrays.asList("AT+BATT", "ATI", "AT+BATT"), Arrays.asList(history.get(0), history.get(1), history.get(2)));
        // The history keeps 100 entries. Of AT+MEM=0 to 149 the newest 100 remain, so index 0 and
        // getLast are AT+MEM=149, and index 99 is AT+MEM=50.
        for (int i = 0; i < 150; i++)
            history.add("AT+MEM=" + i);
        assertEquals(100, history.size());
        assertEquals("AT+MEM=149", history.getLast());
        assertEquals("AT+MEM=149", history.get(0));
        assertEquals("AT+MEM=50", history.get(99));
    }
}
