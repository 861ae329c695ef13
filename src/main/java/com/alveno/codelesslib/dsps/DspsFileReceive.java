/*
 * Receives a file sent over DSPS in two phases. While file is null, onData feeds bytes to
 * readHeader, which joins lines in line across calls. Once an End line completes the header, the
 * file is opened, and the rest of that packet and of later ones is written, counted and fed to a
 * CRC32 until Size bytes have arrived. Progress, the CRC result and speed figures are posted on
 * EventBus, and stop() hands the DSPS data back to the manager.
 */
package com.alveno.codelesslib.dsps;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Receives a file: waits in the DSPS data for the header of R.string.file_receive_header_msg
 * (lines "Name: &lt;name&gt;", "Size: &lt;bytes&gt;", optional "CRC: &lt;8 hex digits&gt;", "End",
 * each ended by '\n'; lines before the Name line are skipped), then stores the next Size bytes as
 * that file in the app's files dir and checks their CRC-32.
 */
public class DspsFileReceive {

    private CodelessManager manager;
    private DspsSpeed speed;
    /**
     * Holds a header line that isn't finished yet, so a line split over two packets is joined.
     */
    private ByteArrayOutputStream line = new ByteArrayOutputStream();
    private String name;
    /**
     * Stays -1 until a valid Size line follows the current Name line; End is ignored while it is
     * negative, which also covers a "Size: -5" line.
     */
    private int size = -1;
    private boolean hasCrc;
    private long crc;
    private File file;
    private OutputStream out;
    private int bytesReceived;
    private CRC32 crc32 = new CRC32();
    private boolean complete;

    public DspsFileReceive(CodelessManager manager) {
        this.manager = manager;
        speed = new DspsSpeed(manager, this);
    }

    /** Takes the DSPS data while the receive is active: the header, then the file's bytes. */
    public void onData(byte[] data) {
        try {
            int offset = 0;
            if (file == null) {
                // readHeader returns where the file bytes start: for a packet ending "End\nABC",
                // the three bytes after the newline are written below in the same call.
                offset = readHeader(data);
                if (file == null)
                    return;
                // FileOutputStream replaces an existing file of the same name in the files dir.
                out = new FileOutputStream(file);
                EventBus.getDefault().post(new CodelessEvent.DspsRxFileData(manager, this, 0, size));
            }
            // Clamps to the bytes still expected, so anything after the file's end is dropped:
            // with size 10, 8 bytes received and a 5-byte packet, n is 2.
            int n = Math.min(data.length - offset, size - bytesReceived);
            if (n > 0) {
                out.write(data, offset, n);
                crc32.update(data, offset, n);
                bytesReceived += n;
                speed.add(n);
                EventBus.getDefault().post(new CodelessEvent.DspsRxFileData(manager, this, bytesReceived, size));
            }
            // Also true at once for Size 0: n is 0 on the End packet, and the empty file is
            // completed.
            if (bytesReceived == size) {
                complete = true;
                stop();
                if (hasCrc)
                    EventBus.getDefault().post(new CodelessEvent.DspsRxFileCrc(manager, this, crcOk()));
            }
        } catch (IOException e) {
            // An open or write failure ends the receive with complete left false.
            stop();
        }
    }

    /** Reads header lines; returns the offset after the End line (the file is then set), or the data's length. */
    private int readHeader(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] != '\n') {
                line.write(data[i]);
                continue;
            }
            // Trimming removes a '\r' before the '\n' and any surrounding spaces.
            String text = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
            line.reset();
            // A Size that isn't a number, or a CRC that isn't hex, throws and clears name, so the
            // header restarts at the next Name line.
            try {
                // A new Name line starts the header over and discards any earlier Size or CRC.
                if (text.startsWith("Name:")) {
                    name = text.substring(5).trim();
                    size = -1;
                    hasCrc = false;
                } else if (name == null) {
                    continue;
                } else if (text.startsWith("Size:")) {
                    size = Integer.parseInt(text.substring(5).trim());
                } else if (text.startsWith("CRC:")) {
                    crc = Long.parseLong(text.substring(4).trim(), 16);
                    hasCrc = true;
                } else if (text.equals("End") && size >= 0) {
                    // getName() keeps only the last part of the path, so "dir/a.txt" is stored as
                    // a.txt in the files dir.
                    file = new File(manager.getContext().getFilesDir(), new File(name).getName());
                    // i + 1 is the offset of the first file byte after the End line's newline.
                    return i + 1;
                }
            } catch (NumberFormatException e) {
                name = null;
            }
        }
        return data.length;
    }

    /** Ends the receive (also when complete); the data goes to the DSPS screens again. */
    public void stop() {
        // Also works before the header is complete: out is then still null, and only the speed
        // figures and the manager are ended.
        speed.stop();
        manager.onDspsFileReceiveEnd(this);
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
            // The file stays as far as it was written.
        }
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public int getBytesReceived() {
        return bytesReceived;
    }

    public boolean hasCrc() {
        return hasCrc;
    }

    public long getCrc() {
        return crc;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean crcOk() {
        // crc32.getValue() is the unsigned 32-bit CRC held in a long, so it compares directly with
        // the parsed hex: "CRC: FFFFFFFF" gives 4294967295.
        return complete && crc == crc32.getValue();
    }

    public int getCurrentSpeed() {
        return speed.getCurrent();
    }

    public int getAverageSpeed() {
        return speed.getAverage();
    }
}
