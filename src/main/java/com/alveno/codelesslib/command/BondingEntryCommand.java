/*
 * Reads or writes one bonding database slot with AT+IEBNDE, converting an entry to and from the
 * fixed-width hex line that ENTRY describes. pack writes the fields in the same order and widths
 * that parse reads, so a line read from the peer can be written back unchanged. A read posts the
 * parsed entry as a BondingEntryEvent; a write posts only the base success.
 */
package com.alveno.codelesslib.command;

import com.alveno.codelesslib.CodelessEvent;
import com.alveno.codelesslib.CodelessManager;
import com.alveno.codelesslib.CodelessProfile.BondingEntry;
import com.alveno.codelesslib.CodelessProfile.CommandID;
import com.alveno.codelesslib.CodelessUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AT+IEBNDE=&lt;index&gt;[,&lt;entry&gt;]: reads or writes a bonding database slot (1 to 5). Reply: &lt;entry&gt;
 * (none when written). The entry is one line in the app's entry file layout, hex fields:
 * LTK(32) EDIV(4) RAND(16) KeySize(2) ; CSRK(32) Address(12) Type(2) Auth(2) Slot(2) ; IRK(32) ;
 * Persistence(2) ; Timestamp(8).
 */
public class BondingEntryCommand extends CodelessCommand {

    public static final CommandID ID = CommandID.IEBNDE;
    /**
     * Twelve groups in field order, with ';' after the key size, the slot, the IRK and the
     * persistence status; the whole trimmed line must match, so a field one digit short or long
     * makes it fail.
     */
    private static final Pattern ENTRY = Pattern.compile("(\\p{XDigit}{32})(\\p{XDigit}{4})(\\p{XDigit}{16})(\\p{XDigit}{2});"
            + "(\\p{XDigit}{32})(\\p{XDigit}{12})(\\p{XDigit}{2})(\\p{XDigit}{2})(\\p{XDigit}{2});(\\p{XDigit}{32});(\\p{XDigit}{2});(\\p{XDigit}{8})");

    private int index;
    private BondingEntry entry;
    private boolean set;

    public BondingEntryCommand(CodelessManager manager, int index) {
        super(manager);
        this.index = index;
    }

    public BondingEntryCommand(CodelessManager manager, int index, BondingEntry entry) {
        this(manager, index);
        this.entry = entry;
        set = true;
    }

    public BondingEntryCommand(CodelessManager manager, String text) {
        super(manager, text);
    }

    @Override
    public CommandID getCommandID() {
        return ID;
    }

    @Override
    protected String getArguments() {
        // A write sends "index,entry"; a read sends the index alone.
        return set ? index + "," + pack(entry) : String.valueOf(index);
    }

    @Override
    protected boolean parseArguments(String arguments) {
        if (arguments == null) {
            return false;
        }
        // A limit of 2 splits at the first comma only, so "3" is a read and "3,<entry>" a write.
        String[] values = arguments.split(",", 2);
        try {
            index = Integer.parseInt(values[0].trim());
        } catch (NumberFormatException e) {
            return false;
        }
        set = values.length == 2;
        entry = set ? parse(values[1]) : null;
        // A write is valid only when its entry text matches ENTRY.
        return !set || entry != null;
    }

    @Override
    public void parseResponse(String response) {
        entry = parse(response);
        if (entry == null) {
            invalidResponse();
        }
    }

    @Override
    public void onSuccess() {
        // Only a read posts the entry; a write already holds the entry it sent.
        if (isValid() && !set) {
            EventBus.getDefault().post(new CodelessEvent.BondingEntryEvent(manager, index, entry));
        }
        super.onSuccess();
    }

    /** The entry in a line, or null when the line does not hold one. */
    private static BondingEntry parse(String line) {
        Matcher m = ENTRY.matcher(line.trim());
        if (!m.matches()) {
            return null;
        }
        BondingEntry entry = new BondingEntry();
        // Byte fields become arrays of half their digit count: LTK 16 bytes, RAND 8, CSRK 16,
        // address 6, IRK 16, timestamp 4.
        entry.ltk = CodelessUtil.hex2bytes(m.group(1));
        // Number fields are read as hex: an EDIV of "1A2B" gives 6699.
        entry.ediv = Integer.parseInt(m.group(2), 16);
        entry.rand = CodelessUtil.hex2bytes(m.group(3));
        entry.keySize = Integer.parseInt(m.group(4), 16);
        entry.csrk = CodelessUtil.hex2bytes(m.group(5));
        entry.bluetoothAddress = CodelessUtil.hex2bytes(m.group(6));
        entry.addressType = Integer.parseInt(m.group(7), 16);
        entry.authenticationLevel = Integer.parseInt(m.group(8), 16);
        entry.bondingDatabaseSlot = Integer.parseInt(m.group(9), 16);
        entry.irk = CodelessUtil.hex2bytes(m.group(10));
        entry.persistenceStatus = Integer.parseInt(m.group(11), 16);
        entry.timestamp = CodelessUtil.hex2bytes(m.group(12));
        return entry;
    }

    private static String pack(BondingEntry e) {
        // For a line that ENTRY reads back, ltk, csrk and irk need 16 bytes, rand 8, the address 6
        // and the timestamp 4, ediv must fit four hex digits and the other numbers two.
        return String.format(Locale.US, "%s%04X%s%02X;%s%s%02X%02X%02X;%s;%02X;%s", CodelessUtil.hex(e.ltk), e.ediv, CodelessUtil.hex(e.rand), e.keySize,
                CodelessUtil.hex(e.csrk), CodelessUtil.hex(e.bluetoothAddress), e.addressType, e.authenticationLevel, e.bondingDatabaseSlot,
                CodelessUtil.hex(e.irk), e.persistenceStatus, CodelessUtil.hex(e.timestamp));
    }
}
