/*
 * EVENT switches and HNDL handlers are only stored and read back here, and nothing in this stub
 * acts on them.
 */
package com.alveno.standin;

import static com.alveno.standin.StandInPeripheral.invalid;
import static com.alveno.standin.StandInPeripheral.number;

import android.os.Handler;
import android.os.Looper;

import com.alveno.standin.StandInPeripheral.Failure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stand-in's Events area: four command slots (AT+CMD, CMDSTORE, CMDPLAY), four timers that
 * play a slot after their delay in 10 ms units (TMRSTART, TMRSTOP), four event switches (EVENT)
 * and three event handlers (HNDL). Played commands run through the stand-in's own run(line);
 * their reply lines go to the app as lines of its own.
 */
public class StandInEvents {

    public final String[] slots = { "ATI", "", "", "" };
    public final boolean[] events = { true, false, false, true };
    public final String[] handlers = { "", "ATI", "" };

    private final StandInPeripheral peer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable[] timers = new Runnable[4];

    public StandInEvents(StandInPeripheral peer) {
        this.peer = peer;
        List<String> none = Collections.emptyList();
        peer.register("CMD", args -> {
            String slot = slots[number(args, 0, 3)];
            return slot.isEmpty() ? none : Collections.singletonList(slot);
        });
        peer.register("CMDSTORE", args -> {
            String[] values = split(args, 2);
            slots[number(values[0], 0, 3)] = values[1];
            return none;
        });
        peer.register("CMDPLAY", args -> {
            int slot = number(args, 0, 3);
            // After this command's OK
            handler.post(() -> play(slot));
            return none;
        });
        peer.register("TMRSTART", args -> {
            String[] values = split(args, 3);
            int timer = number(values[0], 0, 3), slot = number(values[1], 0, 3);
            handler.removeCallbacks(timers[timer]);
            timers[timer] = () -> play(slot);
            handler.postDelayed(timers[timer], 10L * number(values[2], 0, Integer.MAX_VALUE));
            return none;
        });
        peer.register("TMRSTOP", args -> {
            handler.removeCallbacks(timers[number(args, 0, 3)]);
            return none;
        });
        peer.register("EVENT", args -> {
            List<String> lines = new ArrayList<>();
            if (args == null) {
                for (int i = 0; i < events.length; i++)
                    lines.add((i + 1) + "," + (events[i] ? 1 : 0));
            } else {
                String[] values = split(args, 2);
                events[number(values[0], 1, 4) - 1] = number(values[1], 0, 1) == 1;
            }
            return lines;
        });
        peer.register("HNDL", args -> {
            List<String> lines = new ArrayList<>();
            if (args == null) {
                for (int i = 0; i < handlers.length; i++)
                    lines.add((i + 1) + "," + handlers[i]);
            } else {
                String[] values = split(args, 2);
                handlers[number(values[0], 1, 3) - 1] = values[1];
            }
            return lines;
        });
    }

    /** Runs the slot's commands and sends their replies. */
    private void play(int slot) {
        for (String command : slots[slot].split(";")) {
            if (!command.isEmpty())
                peer.sendLine(peer.run(command).toArray(new String[0]));
        }
    }

    private static String[] split(String args, int count) throws Failure {
        String[] values = args == null ? new String[0] : args.split(",", count);
        if (values.length != count)
            throw invalid();
        return values;
    }
}
