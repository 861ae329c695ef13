/*
 * Exercises the Events screen against a StandInPeripheral: stored-command slots, playing a slot,
 * timers, event switches and event handlers. click performs a tap and runs the looper so the AT
 * exchange it starts can complete. lines reads the activity's codeless console buffer from a given
 * index, so each check records the buffer size before an action and compares only the lines that
 * follow. The peer's received list and its run method let the test inspect what the app sent and
 * the state the peer now holds.
 */
package com.alveno.smartconsole;

import static com.alveno.standin.StartExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import com.alveno.smartconsole.activity.DeviceActivity;
import com.alveno.standin.StandInPeripheral;
import com.alveno.standin.StartExample;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Events screen against the stand-in: slots, play, timers, switches, handlers. */
@RunWith(RobolectricTestRunner.class)
public class EventsScreenTest {

    private DeviceActivity activity;

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The console lines from the index on. */
    private List<String> lines(int from) {
        List<String> texts = new ArrayList<>();
        // Reads the console buffer from the given index to its end, so the result holds only lines
        // added since that index was recorded.
        for (int i = from; i < activity.getCodelessBuffer().size(); i++)
            texts.add(activity.getCodelessBuffer().get(i).getText());
        return texts;
    }

    @Test
    public void eventsScreenRoundTrip() {
        StandInPeripheral peer = StandInPeripheral.install(StartExample.ADDRESS);
        // Opening the screen reads the peer's slots and event table. The initial slot text and
        // switch states below come from that read.
        activity = StartExample.start(peer).get();
        ((Drawer) ReflectionHelpers.getField(activity, "drawer")).setSelection(5);
        idle();
        EditText slot = activity.findViewById(R.id.cmdStoredCommandsText);
        assertEquals("ATI", slot.getText().toString());
        assertTrue(((Switch) activity.findViewById(R.id.initializationEventSwitch)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.connectionEventSwitch)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.wakeupEventSwitch)).isChecked());

        // Two commands typed into slot 1, published and read back one per line
        ((RadioGroup) activity.findViewById(R.id.cmdSlotRadioGroup)).check(R.id.cmdSlotRadio1);
        // A leading space, a blank line and semicolons are typed on purpose. The read-back
        // "at+event\nATI" shows that the space, the blank line and the semicolons are dropped
        // while the case is kept.
        slot.setText(" at+event;\n\nATI;");
        click(R.id.cmdPublishButton);
        // Emptied first so that the refreshed text cannot be what was left over in the field.
        slot.setText("");
        click(R.id.cmdRefreshButton);
        assertEquals("at+event\nATI", slot.getText().toString());

        // Play: the played commands' lines reach the console as the peer's own
        int start = activity.getCodelessBuffer().size();
        click(R.id.cmdPlayButton);
        // The play command comes first, then each stored command's responses in slot order: the
        // event table's four rows with OK, then ATI's lines.
        assertEquals(Arrays.asList("AT+CMDPLAY=1", "OK", "1,1", "2,0", "3,0", "4,1", "OK",
                "StandIn-585", "CodelessStandIn v1.0.0", "OK"), lines(start));

        // A timer plays slot 0 after its delay (10 ms units); a stopped one doesn't
        ((EditText) activity.findViewById(R.id.timerDelay0)).setText("50");
        // A delay of 50 in 10 ms units is 500 ms, which the next idleFor covers. Slot 0 holds ATI,
        // so its three lines appear.
        click(R.id.timerStart0);
        start = activity.getCodelessBuffer().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("StandIn-585", "CodelessStandIn v1.0.0", "OK"), lines(start));
        click(R.id.timerStart0);
        click(R.id.timerStop0);
        start = activity.getCodelessBuffer().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A started and then stopped timer adds no console lines over a whole second.
        assertEquals(start, activity.getCodelessBuffer().size());

        // The table read did not echo back; a toggle reaches the peer
        for (String line : peer.received)
            assertFalse(line, line.startsWith("AT+EVENT="));
        ((Switch) activity.findViewById(R.id.connectionEventSwitch)).setChecked(true);
        // The toggle sends one write, so the peer's event table now shows event 2 enabled on its
        // second line.
        idle();
        assertEquals("2,1", peer.run("AT+EVENT").get(1));

        // A handler set for event 2 reads back
        ((Spinner) activity.findViewById(R.id.handlerEventSpinner)).setSelection(1);
        EditText handler = activity.findViewById(R.id.eventCommandsText);
        // Handler commands are entered one per line. The peer stores them joined with ';', as the
        // AT+HNDL check shows.
        handler.setText("AT+CMDPLAY=1\nAT+TMRSTOP=0");
        click(R.id.handlerPublishButton);
        handler.setText("");
        click(R.id.handlerRefreshButton);
        assertEquals("AT+CMDPLAY=1\nAT+TMRSTOP=0", handler.getText().toString());
        assertEquals("2,AT+CMDPLAY=1;AT+TMRSTOP=0", peer.run("AT+HNDL").get(1));

        // A peer that doesn't know TMRSTART disables the timers
        peer.unknown.add("TMRSTART");
        // The peer rejects the start. This disables the stop control of timer 0 as well, not just
        // the start that was clicked.
        click(R.id.timerStart1);
        assertFalse(activity.findViewById(R.id.timerStart1).isEnabled());
        assertFalse(activity.findViewById(R.id.timerStop0).isEnabled());
    }
}
