package com.alveno.codelesslib.dsps;

/**
 * Sends a file in chunks. (Skeleton: to be written.)
 */
public class DspsFileSend {

    public boolean isLoaded() { return false; }
    public int getChunkSize() { return 0; }
    public int getTotalChunks() { return 0; }
    public int getSentChunks() { return 0; }
    public void stop() { }
    public int getCurrentSpeed() { return -1; }
    public int getAverageSpeed() { return -1; }
}
