package com.alveno.codelesslib.dsps;

import com.alveno.codelesslib.CodelessManager;

/**
 * Sends data every period until stopped; also the pattern send. (Skeleton: to be written.)
 */
public class DspsPeriodicSend {

    public DspsPeriodicSend(CodelessManager manager, int period, String data) { }
    public DspsPeriodicSend(CodelessManager manager, int period, byte[] data) { }
    public void start() { }
    public void stop() { }
    public boolean isActive() { return false; }
    public boolean isLoaded() { return false; }
    public int getChunkSize() { return 0; }
    public int getPatternMaxCount() { return 0; }
    public int getPatternSentCount() { return 0; }
    public int getCurrentSpeed() { return -1; }
    public int getAverageSpeed() { return -1; }
}
