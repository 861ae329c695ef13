/*
 * Sends a file from a content Uri in fixed-size chunks on the main thread. The constructor reads
 * the whole file into memory and computes the chunk count, start() posts the first run, and each
 * run() sends one chunk and reschedules itself after period ms until all chunks are sent. While
 * the peer's flow is off, run() hands itself to the manager and sends nothing; stop() cancels the
 * pending run and ends the speed figures.
 */
package com.alveno.codelesslib.dsps;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Sends a file in chunks of chunkSize bytes, one every period ms (the first at once), held while
 * the peer's flow is off. Posts DspsFileChunk per chunk (counting from 1) and DspsStats.
 */
public class DspsFileSend implements Runnable {

    private CodelessManager manager;
    /**
     * A main-looper handler, so every posted run() executes on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private DspsSpeed speed;
    private byte[] file;
    private int chunkSize;
    private int period;
    private int totalChunks;
    private int sentChunks;
    private boolean active;

    /** Reads the file; when it can't, isLoaded() is false and DspsFileError is posted. */
    public DspsFileSend(CodelessManager manager, Uri uri, int chunkSize, int period) {
        this.manager = manager;
        this.chunkSize = chunkSize;
        this.period = period;
        speed = new DspsSpeed(manager, this);
        file = read(manager.getContext(), uri);
        if (file == null)
            EventBus.getDefault().post(new CodelessEvent.DspsFileError(manager, this));
        else
            totalChunks = (file.length + chunkSize - 1) / chunkSize;
    }

    /** Reads all the bytes of a content Uri, or null when it can't. */
    static byte[] read(Context context, Uri uri) {
        // try-with-resources closes the stream; a read or permission failure returns null instead
        // of throwing.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    public void start() {
        // Does nothing when the file couldn't be read.
        active = file != null;
        if (active)
            handler.post(this);
    }

    /** Sends the next chunk, or waits for the peer's flow to turn on; stops once the link is down. */
    @Override
    public void run() {
        // After a disconnect, stop() clears active, so the check below returns at once.
        if (manager.isDisconnected())
            stop();
        if (!active)
            return;
        if (!manager.isDspsTxFlowOn()) {
            // sentChunks is unchanged, so the same chunk is the next one sent.
            manager.waitDspsTxFlow(this);
            return;
        }
        // For an empty file, from is 0 and one empty chunk is sent; 1 < 0 then fails and the send
        // stops.
        int from = sentChunks * chunkSize;
        byte[] chunk = Arrays.copyOfRange(file, from, Math.min(file.length, from + chunkSize));
        manager.sendDspsData(chunk);
        speed.add(chunk.length);
        // ++sentChunks makes the event count from 1, so the last chunk's event carries
        // totalChunks.
        EventBus.getDefault().post(new CodelessEvent.DspsFileChunk(manager, this, ++sentChunks));
        if (sentChunks < totalChunks)
            handler.postDelayed(this, period);
        else
            stop();
    }

    public void stop() {
        active = false;
        // Removes a run still waiting in the handler, so no chunk follows a stop.
        handler.removeCallbacks(this);
        speed.stop();
    }

    public boolean isLoaded() {
        return file != null;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getTotalChunks() {
        return totalChunks;
    }

    public int getSentChunks() {
        return sentChunks;
    }

    public int getCurrentSpeed() {
        return speed.getCurrent();
    }

    public int getAverageSpeed() {
        return speed.getAverage();
    }
}
