/*
 * Counts bytes through add() and, on the main looper, ticks once a second. Each tick posts the
 * bytes of the past window as the current speed, along with the average since the start, and then
 * clears the window. add() starts the ticks with the first byte, and stop() cancels them and posts
 * a final figure.
 */
package com.alveno.codelesslib.dsps;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Speed figures of a DSPS operation in bytes per second: the current speed is the byte count of
 * the last one-second window, the average is over the time since the first byte. While bytes
 * flow it posts DspsStats(operation, current, average) every second. The receive speed (operation
 * null) stops after a second without data and starts anew with the next byte.
 */
public class DspsSpeed implements Runnable {

    private CodelessManager manager;
    private Object operation;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private long start;
    private long total;
    private int window;
    /**
     * -1 until the first post, and -1 again after stop().
     */
    private int current = -1;
    private int average = -1;

    public DspsSpeed(CodelessManager manager, Object operation) {
        this.manager = manager;
        this.operation = operation;
    }

    /** Counts bytes sent or received; the first starts the one-second windows. */
    public void add(int bytes) {
        if (!running) {
            running = true;
            start = SystemClock.uptimeMillis();
            total = 0;
            window = 0;
            // The first tick comes one second after the first byte, not on a fixed clock.
            handler.postDelayed(this, 1000);
        }
        window += bytes;
        total += bytes;
    }

    @Override
    public void run() {
        post(window);
        window = 0;
        // For the receive speed (operation null), a window with no bytes ends the ticks; the next
        // add() resets start and total, so the average starts over.
        if (operation == null && current == 0)
            running = false;
        else
            handler.postDelayed(this, 1000);
    }

    /** Ends the windows of a finished operation: posts its average, with current -1. */
    public void stop() {
        handler.removeCallbacks(this);
        if (running) {
            running = false;
            post(-1);
        }
    }

    private void post(int current) {
        this.current = current;
        // Bytes times 1000 over elapsed ms: 2400 bytes in 3000 ms give 800. max(1, ...) avoids
        // dividing by zero when stop() posts in the same millisecond as the first byte.
        average = (int) (total * 1000 / Math.max(1, SystemClock.uptimeMillis() - start));
        EventBus.getDefault().post(new CodelessEvent.DspsStats(manager, operation, current, average));
    }

    public int getCurrent() {
        return current;
    }

    public int getAverage() {
        return average;
    }
}
