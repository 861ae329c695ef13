package com.alveno.smartconsole;

import static com.alveno.smartconsole.DspsScreensTest.idleFor;
import static com.alveno.standin.StartExample.idle;
import static org.junit.Assert.*;

import android.net.Uri;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.dsps.DspsFileReceive;
import com.alveno.codelesslib.dsps.DspsFileSend;
import com.alveno.codelesslib.dsps.DspsPeriodicSend;
import com.alveno.standin.StandInDsps;
import com.alveno.standin.StandInPeripheral;
import com.alveno.standin.StartExample;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Packet splitting, flow holding, the speed figure, the file header, CRC, chunk and pattern counting. */
@RunWith(RobolectricTestRunner.class)
public class DspsRulesTest {

    private final StandInPeripheral peer = StandInPeripheral.install(StartExample.ADDRESS);
    private final StandInDsps dsps = peer.dspsData;
    private final List<Object> events = new ArrayList<>();
    private CodelessManager manager;

    @Subscribe
    public void onEvent(CodelessEvent.Event event) {
        events.add(event);
    }

    @Before
    public void start() {
        manager = StartExample.start(peer).get().getManager();
        EventBus.getDefault().register(this);
    }

    /** The events of a type, each as the text of the given fields. */
    private List<String> events(Class<?> type, String... fields) throws Exception {
        List<String> list = new ArrayList<>();
        for (Object event : events) {
            if (!type.isInstance(event))
                continue;
            StringBuilder text = new StringBuilder();
            for (String field : fields)
                text.append(text.length() > 0 ? " " : "").append(type.getField(field).get(event));
            list.add(text.toString());
        }
        return list;
    }

    /**
     * The file holds the bytes 0, 1, 2 and so on, each cut to a byte, so the received data can be
     * compared with a known sequence.
     */
    private Uri file(int size) throws Exception {
        byte[] content = new byte[size];
        for (int i = 0; i < size; i++)
            content[i] = (byte) i;
        File file = File.createTempFile("send", ".bin");
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    private List<Integer> packetSizes() {
        List<Integer> sizes = new ArrayList<>();
        for (byte[] packet : dsps.packets)
            sizes.add(packet.length);
        return sizes;
    }

    @Test
    public void packetsFitTheMtu() {
        // The 600 bytes are split into packets of 244, 244 and 112. The odd-length 0A1 sends
        // nothing, and 0a 1B, with mixed case and a space, becomes bytes 10 and 27 in one 2-byte
        // packet.
        byte[] data = new byte[600];
        Arrays.fill(data, 300, 600, (byte) 1);
        manager.sendDspsData(data);
        manager.sendDspsHexData("0A1");
        manager.sendDspsHexData("0a 1B");
        idle();
        assertEquals(Arrays.asList(244, 244, 112, 2), packetSizes());
        byte[] all = dsps.received.toByteArray();
        assertArrayEquals(data, Arrays.copyOf(all, 600));
        assertArrayEquals(new byte[] { 10, 27 }, Arrays.copyOfRange(all, 600, 602));
    }

    @Test
    public void peerFlowOffHoldsSending() throws Exception {
        // Flow off is reported twice, but the repeated state posts no second event, as the false,
        // true list shows.
        peer.setFlow(false);
        peer.setFlow(false);
        idle();
        assertFalse(manager.isDspsTxFlowOn());
        manager.sendDspsData("abc");
        // While flow is off, neither the queued bytes nor any file chunk leave. Once it is on, abc
        // goes out before the file's bytes 0 to 4.
        DspsFileSend send = manager.sendFile(file(5), 2, 10);
        idleFor(100);
        assertEquals(0, dsps.received.size());
        assertEquals(0, send.getSentChunks());
        peer.setFlow(true);
        idleFor(100);
        assertEquals(Arrays.asList("false", "true"), events(CodelessEvent.DspsTxFlowControl.class, "flowOn"));
        assertArrayEquals(new byte[] { 'a', 'b', 'c', 0, 1, 2, 3, 4 }, dsps.received.toByteArray());
    }

    @Test
    public void rxSpeedPerSecond() throws Exception {
        // Returns -1 before any statistics exist.
        assertEquals(-1, manager.getDspsRxSpeed());
        dsps.send(new byte[500]);
        idleFor(1000);
        dsps.send(new byte[100]);
        idleFor(1000);
        idleFor(1000);
        assertEquals(0, manager.getDspsRxSpeed());
        idleFor(1000);
        // 500 bytes in the first second give current 500 and average 500. 100 bytes in the next
        // give 100 and (500+100)/2 = 300. An empty third second gives 0 and 600/3 = 200. The
        // operation field prints as null in each.
        assertEquals(Arrays.asList("null 500 500", "null 100 300", "null 0 200"), events(CodelessEvent.DspsStats.class, "operation", "currentSpeed", "averageSpeed"));
    }

    @Test
    public void fileHeaderAndCrc() throws Exception {
        DspsFileReceive receive = manager.receiveFile();
        // The parser skips junk and a block whose Size is not a number, then waits on a split
        // header: Name ends in CRLF and Size is cut mid-word, so no file exists yet.
        dsps.send("junk\nName: bad\nSize: x\nEnd\nName: check.txt\r\nSi");
        idle();
        assertNull(receive.getFile());
        // The rest of the header gives Size 9 and CRC CBF43926. Only the 9 body bytes go into the
        // file, and tail is neither written nor posted as DspsRxData.
        dsps.send("ze: 9\nCRC: CBF43926\nEnd\n123456789tail");
        idle();
        assertEquals("check.txt 9 true CBF43926", receive.getName() + " " + receive.getSize() + " " + receive.hasCrc() + " " + Long.toHexString(receive.getCrc()).toUpperCase());
        assertTrue(receive.isComplete() && receive.crcOk());
        assertEquals("123456789", new String(Files.readAllBytes(receive.getFile().toPath())));
        // Progress is posted at 0 and at 9 of 9 bytes. Once complete, the manager drops its
        // receive operation.
        assertEquals(Arrays.asList("0 9", "9 9"), events(CodelessEvent.DspsRxFileData.class, "bytesReceived", "size"));
        assertEquals(Arrays.asList("true"), events(CodelessEvent.DspsRxFileCrc.class, "ok"));
        assertNull(manager.getDspsFileReceive());
        assertEquals(0, events(CodelessEvent.DspsRxData.class).size());

        receive = manager.receiveFile();
        // A zero-size file completes as soon as End is read and has no CRC, so no second CRC event
        // is posted.
        dsps.send("Name: empty\nSize: 0\nEnd\nafter");
        idle();
        assertTrue(receive.isComplete() && !receive.hasCrc());
        assertEquals(1, events(CodelessEvent.DspsRxFileCrc.class).size());
        // With the receive over, later data reaches the app as an ordinary DspsRxData event.
        dsps.send("after");
        idle();
        assertEquals(1, events(CodelessEvent.DspsRxData.class).size());
    }

    @Test
    public void chunksCountFromOne() throws Exception {
        // 250 bytes in chunks of 100 make 3 chunks, numbered from 1, with the last one 50 bytes.
        // 200 bytes make exactly 2.
        DspsFileSend send = manager.sendFile(file(250), 100, 10);
        idleFor(100);
        assertEquals(3, send.getTotalChunks());
        assertEquals(Arrays.asList("1", "2", "3"), events(CodelessEvent.DspsFileChunk.class, "chunk"));
        assertEquals(Arrays.asList(100, 100, 50), packetSizes());
        assertEquals(2, manager.sendFile(file(200), 100, 10).getTotalChunks());

        // A missing file leaves both operations unloaded, and each posts its own error event once.
        Uri missing = Uri.fromFile(new File("missing.bin"));
        assertFalse(manager.sendFile(missing, 100, 10).isLoaded());
        assertFalse(manager.sendPattern(missing, 100, 10).isLoaded());
        assertEquals(1, events(CodelessEvent.DspsFileError.class).size());
        assertEquals(1, events(CodelessEvent.DspsPatternFileError.class).size());
    }

    @Test
    public void patternSentCountIsTheLastCountSent() throws Exception {
        // The pattern count starts at 0. After 250 of idling with 100 as the third argument,
        // counts 0, 1 and 2 are posted, and getPatternSentCount reports the last one, 2.
        DspsPeriodicSend send = manager.sendPattern(file(10), 20, 100);
        idleFor(250);
        assertEquals(Arrays.asList("0", "1", "2"), events(CodelessEvent.DspsPatternChunk.class, "count"));
        assertEquals(2, send.getPatternSentCount());
    }

    @Test
    public void droppedLinkEndsTheOperations() throws Exception {
        DspsPeriodicSend send = manager.sendPattern(file(10), 20, 100);
        manager.receiveFile();
        // Losing the link stops the periodic pattern and clears the pending file receive.
        peer.dropLink();
        idleFor(200);
        assertFalse(send.isActive());
        assertNull(manager.getDspsFileReceive());
    }
}
