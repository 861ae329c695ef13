/*
 * Drives BondingEntryCommand and BondingEntryStatusCommand directly with reply text and checks the
 * events they post, which the EventRecorder base collects into events. The read helper is the
 * shared path: it parses a reply for slot 2, calls onSuccess only when parsing left the command
 * incomplete, and returns the entry carried by the first event, or null when that event is not an
 * entry. The last test reaches the fragment's private packEntry and parseEntryString by
 * reflection, so the file line, the IEBNDE argument and the parsed entry must all give back the
 * same string.
 */
package com.alveno.codelesslib.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessProfile.BondingEntry;
import com.alveno.smartconsole.fragment.CodelessSecurityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;

/** Rules of the bonding database replies and of the entry line that IEBNDE and the entry files share. */
@RunWith(RobolectricTestRunner.class)
public class SecurityCommandsTest extends EventRecorder {

    /**
     * Five fields joined by semicolons, from which the tests take their expected values: after the
     * 32 hex digits of the 16-byte ltk, "1234" becomes ediv 0x1234, and the last field becomes the
     * timestamp bytes 5F 00 00 01.
     */
    static final String LINE = "00112233445566778899AABBCCDDEEFF1234010203040506070810;"
            + "F0E0D0C0B0A090807060504030201000C0FFEE000102010202;A1A2A3A4A5A6A7A8A9AAABACADAEAFB0;01;5F000001";

    private BondingEntry read(String reply) {
        // Slot 2 is given to the command, and the entry event echoes it back as its index.
        BondingEntryCommand command = new BondingEntryCommand(null, 2);
        command.parseResponse(reply);
        // onSuccess runs only if parsing did not already finish the command, so exactly one event
        // waits at index 0.
        if (!command.isComplete()) {
            command.onSuccess();
        }
        // Only the first recorded event is read. An error event makes this return null, and
        // callers then read the error from events themselves.
        CodelessEvent.Event event = events.get(0);
        return event instanceof CodelessEvent.BondingEntryEvent ? ((CodelessEvent.BondingEntryEvent) event).entry : null;
    }

    @Test
    public void entryReplyFillsEveryField() {
        BondingEntry e = read(LINE);
        assertEquals(2, ((CodelessEvent.BondingEntryEvent) events.get(0)).index);
        assertEquals(16, e.ltk.length);
        assertEquals((byte) 0xFF, e.ltk[15]);
        assertEquals(0x1234, e.ediv);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, e.rand);
        assertEquals(0x10, e.keySize);
        assertEquals((byte) 0xF0, e.csrk[0]);
        assertArrayEquals(new byte[]{(byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0, 1, 2}, e.bluetoothAddress);
        assertEquals(1, e.addressType);
        assertEquals(2, e.authenticationLevel);
        assertEquals(2, e.bondingDatabaseSlot);
        assertEquals((byte) 0xB0, e.irk[15]);
        assertEquals(1, e.persistenceStatus);
        assertArrayEquals(new byte[]{0x5F, 0, 0, 1}, e.timestamp);
    }

    @Test
    public void entryReplyWithoutSeparatorIsInvalid() {
        // With the first separator removed the first two fields run together, and the command ends
        // with INVALID_RESPONSE instead of posting an entry.
        read(LINE.replaceFirst(";", ""));
        CodelessEvent.CommandError error = (CodelessEvent.CommandError) events.get(0);
        assertEquals(CodelessCommand.INVALID_RESPONSE, error.command.getError());
    }

    @Test
    public void persistenceTableMarksEmptySlots() {
        BondingEntryStatusCommand command = new BondingEntryStatusCommand(null);
        // Each comma-separated value is one slot's status: 1 maps to true, 0 to false, and 255 to
        // null for an empty slot.
        command.parseResponse("1,0,255,255,255");
        command.onSuccess();
        assertEquals(Arrays.asList(true, false, null, null, null), ((CodelessEvent.BondingEntryPersistenceTableStatus) events.get(0)).persistenceStatusTable);
    }

    /** The fragment packs the entry into its file as the same line that IEBNDE writes, and parses it back. */
    @Test
    public void entryFileLinePackedThenParsed() throws Exception {
        BondingEntry entry = read(LINE);
        CodelessSecurityFragment fragment = new CodelessSecurityFragment();
        // Both methods are private, so they are looked up by name and signature and made
        // accessible before being invoked.
        Method pack = CodelessSecurityFragment.class.getDeclaredMethod("packEntry", BondingEntry.class);
        Method parse = CodelessSecurityFragment.class.getDeclaredMethod("parseEntryString", String.class);
        pack.setAccessible(true);
        parse.setAccessible(true);
        String line = (String) pack.invoke(fragment, entry);
        assertEquals(LINE, line);
        // The slot-3 write command built from an entry carries the same packed line after its slot
        // index.
        assertEquals("AT+IEBNDE=3," + line, new BondingEntryCommand(null, 3, entry).getText());
        BondingEntry loaded = (BondingEntry) parse.invoke(fragment, line);
        // Packing the parsed entry again must give the identical line, so no field may be lost or
        // reformatted on the way through the file.
        assertEquals(line, pack.invoke(fragment, loaded));
        // A command built from the raw text form of that write is also accepted as valid.
        assertTrue(new BondingEntryCommand(null, "AT+IEBNDE=3," + line).isValid());
    }
}
