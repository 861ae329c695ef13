package com.alveno.codelesslib.dsps;

import java.io.File;

/**
 * Receives a file after its header. (Skeleton: to be written.)
 */
public class DspsFileReceive {

    public File getFile() { return null; }
    public String getName() { return null; }
    public int getSize() { return 0; }
    public int getBytesReceived() { return 0; }
    public boolean hasCrc() { return false; }
    public long getCrc() { return 0; }
    public boolean isComplete() { return false; }
    public boolean crcOk() { return false; }
    public void stop() { }
    public int getCurrentSpeed() { return -1; }
    public int getAverageSpeed() { return -1; }
}
