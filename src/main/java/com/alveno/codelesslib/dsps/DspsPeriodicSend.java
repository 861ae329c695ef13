/*
 * Repeats a send on the main thread: start() posts the first run, and each run() sends data and
 * reschedules itself after period ms until stop() or a disconnect. Plain mode sends the same bytes
 * each time. Pattern mode reads a file once, sizes the buffer in the constructor, and rewrites the
 * buffer's last five bytes with the counter before every send. Speed figures come from DspsSpeed,
 * and pattern sends also post a DspsPatternChunk event.
 */
package com.alveno.codelesslib.dsps;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Sends data every period ms (the first at once) until stopped, held while the peer's flow is off.
 * Pattern mode (CodelessManager.sendPattern): each period sends the first chunkSize - 5 bytes of
 * the pattern file followed by the running count as 5 decimal digits ("00000" to "99999", then
 * "00000" again), so the peer can follow the sequence.
 */
public class DspsPeriodicSend implements Runnable {

    private static final int PATTERN_DIGITS = 5;
    private static final int PATTERN_MAX_COUNT = 100000;

    private CodelessManager manager;
    private Handler handler = new Handler(Looper.getMainLooper());
    private DspsSpeed speed;
    private int period;
    private byte[] data;
    private boolean pattern;
    private boolean active;
    private int chunkSize;
    /**
     * Counter for the next pattern send, 0 to 99999.
     */
    private int count;
    private int sentCount;

    public DspsPeriodicSend(CodelessManager manager, int period, byte[] data) {
        this.manager = manager;
        this.period = period;
        this.data = data;
        speed = new DspsSpeed(manager, this);
    }

    public DspsPeriodicSend(CodelessManager manager, int period, String data) {
        this(manager, period, data.getBytes(StandardCharsets.UTF_8));
    }

    /** Pattern mode: reads the pattern file; when it can't, isLoaded() is false and DspsPatternFileError is posted. */
    public DspsPeriodicSend(CodelessManager manager, Uri uri, int chunkSize, int period) {
        // this(...) reads the file first; pattern and chunkSize are set afterwards, so data may be
        // null at this point.
        this(manager, period, DspsFileSend.read(manager.getContext(), uri));
        pattern = true;
        this.chunkSize = chunkSize;
        if (data == null)
            EventBus.getDefault().post(new CodelessEvent.DspsPatternFileError(manager, this));
        else
            data = Arrays.copyOf(data, Math.min(data.length, Math.max(0, chunkSize - PATTERN_DIGITS)) + PATTERN_DIGITS);
    }

    public void start() {
        // Only the pattern constructor posts an error for missing data; a null array passed to the
        // first constructor just keeps start() from running.
        active = data != null;
        if (active)
            handler.post(this);
    }

    /** Sends the data (in pattern mode with the next count), or waits for the peer's flow to turn on; stops once the link is down. */
    @Override
    public void run() {
        if (manager.isDisconnected())
            stop();
        if (!active)
            return;
        if (!manager.isDspsTxFlowOn()) {
            manager.waitDspsTxFlow(this);
            return;
        }
        if (pattern)
            System.arraycopy(String.format(Locale.US, "%05d", count).getBytes(StandardCharsets.US_ASCII), 0, data, data.length - PATTERN_DIGITS, PATTERN_DIGITS);
        manager.sendDspsData(data);
        speed.add(data.length);
        if (pattern) {
            EventBus.getDefault().post(new CodelessEvent.DspsPatternChunk(manager, this, count));
            sentCount = count;
            // Wraps from 99999 back to 0; sentCount keeps the value just sent.
            count = (count + 1) % PATTERN_MAX_COUNT;
        }
        // Reschedules every time, so only stop() or a disconnect ends the loop.
        handler.postDelayed(this, period);
    }

    public void stop() {
        active = false;
        handler.removeCallbacks(this);
        speed.stop();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLoaded() {
        return data != null;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getPatternMaxCount() {
        return PATTERN_MAX_COUNT;
    }

    /** The count of the last pattern sent (as its DspsPatternChunk event tells). */
    public int getPatternSentCount() {
        return sentCount;
    }

    public int getCurrentSpeed() {
        return speed.getCurrent();
    }

    public int getAverageSpeed() {
        return speed.getAverage();
    }
}
