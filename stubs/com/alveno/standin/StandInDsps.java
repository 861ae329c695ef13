package com.alveno.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * The stand-in's DSPS side: keeps the data it gets, honours the app's flow control, sends data
 * and files of its own in packets of 244 bytes (MTU 247) and can echo what it gets.
 */
public class StandInDsps {

    private final StandInPeripheral peer;
    /** The packets received, in order, and all their bytes. */
    public final List<byte[]> packets = new ArrayList<>();
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** Sends back what it gets. */
    public boolean echo;
    private boolean appFlowOn = true;
    private final ArrayDeque<byte[]> held = new ArrayDeque<>();

    public StandInDsps(StandInPeripheral peer) {
        this.peer = peer;
        peer.dataListener = data -> {
            packets.add(data);
            received.write(data, 0, data.length);
            if (echo)
                send(data);
        };
        peer.flowListener = value -> {
            appFlowOn = value == 1;
            send(new byte[0]);
        };
    }

    public void send(String text) {
        send(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends data, held while the app's flow is off. */
    public void send(byte[] data) {
        for (int i = 0; i < data.length; i += 244)
            held.add(Arrays.copyOfRange(data, i, Math.min(i + 244, data.length)));
        while (appFlowOn && !held.isEmpty())
            peer.sendData(held.poll());
    }

    /** Sends a file after the header "Name: ..\nSize: ..\nCRC: ..\nEnd\n"; a wrong CRC when told. */
    public void sendFile(String name, byte[] content, boolean rightCrc) {
        CRC32 crc = new CRC32();
        crc.update(content);
        String header = String.format("Name: %s\nSize: %d\nCRC: %08X\nEnd\n", name, content.length, crc.getValue() ^ (rightCrc ? 0 : 1));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(header.getBytes(StandardCharsets.UTF_8));
        file.writeBytes(content);
        send(file.toByteArray());
    }
}
