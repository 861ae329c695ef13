/*
 * Drives the DSPS console, read/transfer and file screens of DeviceActivity under Robolectric
 * against a StandInPeripheral, and checks the bytes that reach its StandInDsps. Every test first
 * goes through open or tab, which puts the peer in binary mode, starts the activity, picks a
 * drawer entry and runs the main looper until the chosen fragment has a view. What the app sent is
 * read from dsps.received. Incoming data is pushed with dsps.send or dsps.sendFile. Timed
 * behaviour such as cyclic sends, chunk intervals and the rate readout is moved forward with
 * idleFor, which advances the paused main looper's clock.
 */
package com.alveno.smartconsole;

import static com.alveno.standin.StartExample.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alveno.smartconsole.activity.DeviceActivity;
import com.alveno.standin.StandInDsps;
import com.alveno.standin.StandInPeripheral;
import com.alveno.standin.StartExample;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The DSPS screens with the stand-in in binary mode. */
@RunWith(RobolectricTestRunner.class)
public class DspsScreensTest {

    /**
     * A field initializer, so JUnit's fresh instance per test method gives every test its own
     * installed peer.
     */
    private final StandInPeripheral peer = StandInPeripheral.install(StartExample.ADDRESS);
    /**
     * The received buffer grows over the whole test and is only reset in fileSend, so later checks
     * compare lengths and suffixes rather than whole contents.
     */
    private final StandInDsps dsps = peer.dspsData;
    private DeviceActivity activity;

    /** Starts with the peer in binary mode and opens a DSPS screen (11 console, 12 read/transfer, 13 file). */
    private View open(int id) {
        // Set before the activity is started, and open is the only place the mode is changed.
        peer.commandMode = false;
        activity = StartExample.start(peer).get();
        ((Drawer) ReflectionHelpers.getField(activity, "drawer")).setSelection(id);
        // Runs the drawer selection's fragment transaction so that findFragmentById on the next
        // line finds the new screen.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /** Opens a tab of the File screen. */
    private View tab(int position) {
        // Drawer entry 13 is the File screen, whose ViewPager holds the send and receive tabs.
        View view = open(13);
        ((ViewPager) view.findViewById(R.id.pager)).setCurrentItem(position);
        idle();
        // After setCurrentItem and idle, the File fragment's child list is indexed by pager
        // position, so get(position) is the tab that was just shown.
        Fragment file = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return file.getChildFragmentManager().getFragments().get(position).getView();
    }

    /**
     * idle alone runs only tasks that are already due. This helper moves the clock forward by ms,
     * so posts delayed by the app's intervals also fire.
     */
    static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Copies the list's adapter entries in adapter order, so tests can compare them with a plain
     * List.
     */
    private static List<Object> items(View list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < ((ListView) list).getAdapter().getCount(); i++)
            items.add(((ListView) list).getAdapter().getItem(i));
        return items;
    }

    private String received() {
        return dsps.received.toString();
    }

    /**
     * Reads the fill colour of an indicator's GradientDrawable. Tests compare it with an earlier
     * reading rather than with a fixed colour.
     */
    private static int color(View indicator) {
        return ((GradientDrawable) ((ImageView) indicator).getDrawable()).getColor().getDefaultColor();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void console() {
        View view = open(11);
        EditText input = view.findViewById(R.id.consoleSentDataView);
        // With echo on, the peer returns what it receives, which is how "hi" reaches the received
        // list.
        dsps.echo = true;
        // Typing alone sends the text; there is no send button on this screen.
        input.append("hi");
        idle();
        assertEquals("hi", received());
        assertEquals(Arrays.asList("hi"), items(view.findViewById(R.id.consoleReceivedDataView)));

        ((RadioGroup) view.findViewById(R.id.consoleSentDataFormatRadioGroup)).check(R.id.consoleSentDataFormatHexRadio);
        ((RadioGroup) view.findViewById(R.id.consoleReceivedDataFormatRadioGroup)).check(R.id.consoleReceivedDataFormatHexRadio);
        // In hex mode a lone "4" is held until "1" completes the pair 0x41, which arrives as 'A'
        // and is listed as "41" because the received side is also in hex.
        input.append("4");
        input.append("1");
        idle();
        assertEquals("hiA", received());
        assertEquals(Arrays.asList("hi", "41"), items(view.findViewById(R.id.consoleReceivedDataView)));
        // Several digits at once: each pair is sent, an odd last digit waits for the next
        input.append("424");
        // "424" sends 0x42 ('B') and holds the 4, then "3" completes 0x43 ('C'), giving "hiABC".
        input.append("3");
        idle();
        assertEquals("hiABC", received());
    }

    @Test
    public void readTransfer() {
        View view = open(12);
        EditText data = view.findViewById(R.id.readTransferSentDataView);
        // Sent in the default text format, so the four characters arrive unchanged.
        data.setText("ping");
        view.findViewById(R.id.sendButton).performClick();
        idle();
        assertEquals("ping", received());

        ((CompoundButton) view.findViewById(R.id.cyclicIntervalSwitch)).setChecked(true);
        ((EditText) view.findViewById(R.id.cyclicIntervalEditText)).setText("100");
        // Cyclic mode at 100 ms. Within the 250 ms that follow, several copies of "ping" are sent
        // before stop.
        view.findViewById(R.id.sendButton).performClick();
        idleFor(250);
        view.findViewById(R.id.stopSendingButton).performClick();
        int sent = received().length();
        // Longer than 8 characters and made only of "ping" means at least three pings in total,
        // counting the one-off send above.
        assertTrue(sent > 8 && received().matches("(ping)+"));
        idleFor(500);
        // After stop, nothing more arrives over 500 ms, so the periodic task has really been
        // cancelled.
        assertEquals(sent, received().length());
        ((CompoundButton) view.findViewById(R.id.cyclicIntervalSwitch)).setChecked(false);

        ((RadioGroup) view.findViewById(R.id.readTransferSentDataFormatRadioGroup)).check(R.id.readTransferSentDataFormatHexRadio);
        // Three hex digits are an odd count. The screen shows a toast and sends nothing, which the
        // unchanged length confirms.
        data.setText("ABC");
        view.findViewById(R.id.sendButton).performClick();
        idle();
        assertEquals(activity.getString(R.string.invalid_hex_digit_count), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, received().length());

        // RX flow: the stand-in holds its data until start
        View rxFlow = view.findViewById(R.id.dspsRxFlow);
        // The indicator colour while data is allowed to flow, used as the reference for every
        // later colour check.
        int on = color(rxFlow);
        view.findViewById(R.id.stopButton).performClick();
        idle();
        assertNotEquals(on, color(rxFlow));
        // The peer holds this data while the app has RX flow stopped, so the list stays empty.
        dsps.send("held");
        idle();
        View list = view.findViewById(R.id.readTransferReceivedDataView);
        assertEquals(0, items(list).size());
        view.findViewById(R.id.startButton).performClick();
        idle();
        assertEquals(on, color(rxFlow));
        // The peer logs the app's flow writes in order: the one from stop comes first, the one
        // from start second.
        assertEquals(Arrays.asList(2, 1), peer.flowWrites);
        assertEquals(Arrays.asList("held"), items(list));

        // TX flow: the stand-in's flow off holds the app's data
        peer.setFlow(false);
        // The peer turns its flow off, and the TX indicator leaves the "on" colour.
        idle();
        assertNotEquals(on, color(view.findViewById(R.id.dspsTxFlow)));
        // Hex is still selected, so "4142" is the bytes 'A' and 'B'. They are held while TX flow
        // is off, and the length stays the same.
        data.setText("4142");
        view.findViewById(R.id.sendButton).performClick();
        idle();
        assertEquals(sent, received().length());
        peer.setFlow(true);
        idle();
        assertEquals(on, color(view.findViewById(R.id.dspsTxFlow)));
        // Once flow is back on, the held bytes follow the last "ping" sent before the stop.
        assertTrue(received().endsWith("pingAB"));

        ((CompoundButton) view.findViewById(R.id.echoSwitch)).setChecked(true);
        // With the echo switch on, the app sends back what it receives, so "echo" appears after
        // "AB" and is also listed.
        dsps.send("echo");
        idle();
        assertTrue(received().endsWith("ABecho"));
        assertEquals(Arrays.asList("held", "echo"), items(list));

        // No rate is shown until a measuring interval has passed.
        assertEquals(activity.getString(R.string.dsps_rx_speed_not_available), text(view, R.id.rxSpeed));
        idleFor(1000);
        // After one second the rate is 8, which is the 4 bytes of "held" plus the 4 of "echo".
        assertEquals(activity.getString(R.string.dsps_rx_speed, 8), text(view, R.id.rxSpeed));
        view.findViewById(R.id.clearButton).performClick();
        // Clear takes effect at once; no looper run is needed before checking.
        assertEquals(0, items(list).size());

        // A periodic send ends when the screen is left
        ((CompoundButton) view.findViewById(R.id.cyclicIntervalSwitch)).setChecked(true);
        // The interval field still holds 100 from earlier, so this restarts a 100 ms cycle.
        view.findViewById(R.id.sendButton).performClick();
        ((Drawer) ReflectionHelpers.getField(activity, "drawer")).setSelection(11);
        idle();
        // Drawer entry 11 has replaced the screen. The length taken here must not change over the
        // next 500 ms.
        sent = received().length();
        idleFor(500);
        assertEquals(sent, received().length());
    }

    @Test
    public void fileSend() throws Exception {
        View view = tab(0);
        // Filled with i*7 cast to byte, so the content is not uniform and a shifted or reordered
        // chunk would fail the comparison.
        byte[] content = new byte[1000];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) (i * 7);
        File file = new File(activity.getCacheDir(), "data.bin");
        Files.write(file.toPath(), content);
        Uri uri = Uri.parse("content://com.alveno.test/data.bin");
        // The shadow resolver hands out a new FileInputStream each time the URI is opened, so
        // every open starts at byte 0.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
        view.findViewById(R.id.file_properties_card).performClick();
        // Tapping the file card must start an ACTION_OPEN_DOCUMENT picker for a result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Delivers the registered URI as if the user had picked it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        ((EditText) view.findViewById(R.id.chunk_size)).setText("100");
        ((EditText) view.findViewById(R.id.file_interval)).setText("20");
        // With 100-byte chunks every 20 ms, the 1000 bytes take 10 chunks, about 200 ms. That fits
        // in the 500 ms, so progress reads 100 and "10 of 10".
        view.findViewById(R.id.startButton).performClick();
        idleFor(500);
        assertEquals("100", text(view, R.id.progress_text_view));
        assertEquals(activity.getString(R.string.send_chunk, 10, 10), text(view, R.id.progress_chunk));
        assertArrayEquals(content, dsps.received.toByteArray());

        // Pattern send: the first 15 bytes and a growing count, until stop
        view.findViewById(R.id.startButton).performClick();
        ((CompoundButton) view.findViewById(R.id.pattern)).setChecked(true);
        ((EditText) view.findViewById(R.id.chunk_size)).setText("20");
        ((EditText) view.findViewById(R.id.file_interval)).setText("100");
        // Cleared so that only the pattern bytes are compared below.
        dsps.received.reset();
        view.findViewById(R.id.startButton).performClick();
        idleFor(250);
        // A second start click stops the running send, as the unchanged size after 300 more ms
        // confirms.
        view.findViewById(R.id.startButton).performClick();
        idle();
        byte[] sent = dsps.received.toByteArray();
        // The byte count divided by the 20-byte chunk size. At 100 ms per chunk, 250 ms yields
        // more than one.
        int count = sent.length / 20;
        assertTrue(count > 1);
        idleFor(300);
        assertEquals(sent.length, dsps.received.size());
        // In pattern mode the chunk total is reported as 100000, whatever the file length.
        assertEquals(activity.getString(R.string.send_chunk, count, 100000), text(view, R.id.progress_chunk));
        for (int i = 0; i < count; i++) {
            // Each 20-byte chunk is the file's first 15 bytes followed by a five-digit zero-padded
            // index, so chunk 3 ends in "00003".
            assertArrayEquals(Arrays.copyOf(content, 15), Arrays.copyOfRange(sent, 20 * i, 20 * i + 15));
            assertEquals(String.format("%05d", i), new String(sent, 20 * i + 15, 5));
        }
        // The chunk size, period and pattern flag used for the send are kept in this preference
        // file under these keys.
        SharedPreferences preferences = activity.getSharedPreferences("CodelessDspsPreferences", Context.MODE_PRIVATE);
        assertEquals(20, preferences.getInt("chunkSize", 0));
        assertEquals(100, preferences.getInt("period", 0));
        assertTrue(preferences.getBoolean("pattern", false));
    }

    @Test
    public void fileReceive() throws Exception {
        View view = tab(1);
        byte[] content = new byte[700];
        Arrays.fill(content, (byte) 'x');
        // Before any data arrives, the receive tab waits for a header.
        view.findViewById(R.id.startButton).performClick();
        idle();
        assertEquals(activity.getString(R.string.waiting_for_header), text(view, R.id.progress_bytes));
        // The third argument selects the CRC indicator: true leads to fileCrcOk here, and false
        // leads to fileCrcError below.
        dsps.sendFile("x.txt", content, true);
        idle();
        assertEquals("x.txt", text(view, R.id.file_name));
        assertEquals("100", text(view, R.id.progress_text_view));
        assertEquals(View.VISIBLE, view.findViewById(R.id.fileCrcOk).getVisibility());
        // The received bytes are saved in the app's files directory under the name from the
        // header.
        assertArrayEquals(content, Files.readAllBytes(new File(activity.getFilesDir(), "x.txt").toPath()));

        // Restarting is enough for a second file; the next header is accepted without an idle in
        // between.
        view.findViewById(R.id.startButton).performClick();
        dsps.sendFile("y.txt", content, false);
        idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.fileCrcError).getVisibility());
        assertEquals(activity.getString(R.string.file_crc_error_msg), ShadowToast.getTextOfLatestToast());
    }
}
