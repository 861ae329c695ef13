/*
 * Serves the SEC, PIN, CHGBNDP, CLRBNDE and IEBNDE commands registered on the peer, keeping their
 * values only in these fields. A query with no value returns the current value, and any value
 * given is range-checked through number before it is stored.
 */
package com.alveno.standin;

import static com.alveno.standin.StandInPeripheral.invalid;
import static com.alveno.standin.StandInPeripheral.number;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The stand-in's security area: security mode (SEC), PIN, and a bonding database of five slots
 * (CHGBNDP, CLRBNDE, IEBNDE). A slot holds its entry as the IEBNDE line, whose persistence flag
 * (characters 139 to 141) CHGBNDP reads and sets, or null when empty.
 */
public class StandInSecurity {

    private static final String ENTRY = "\\p{XDigit}{54};\\p{XDigit}{50};\\p{XDigit}{32};\\p{XDigit}{2};\\p{XDigit}{8}";

    private int mode = 1;
    private int pin = 123456;
    private final String[] slots = new String[5];

    public StandInSecurity(StandInPeripheral peer) {
        slots[0] = "000102030405060708090A0B0C0D0E0F1A2B112233445566778810;7F6E5D4C3B2A19080706050403020100"
                + "C0FFEE000001010201;202122232425262728292A2B2C2D2E2F;01;00000064";
        slots[1] = slots[0].replace("C0FFEE000001010201", "C0FFEE000002000202").replace(";01;", ";00;");
        peer.register("SEC", args -> {
            if (args == null)
                return Collections.singletonList(String.valueOf(mode));
            mode = number(args, 0, 3);
            return Collections.emptyList();
        });
        peer.register("PIN", args -> {
            if (args == null)
                return Collections.singletonList(String.valueOf(pin));
            pin = number(args, 0, 999999);
            return Collections.emptyList();
        });
        peer.register("CHGBNDP", args -> {
            if (args == null) {
                StringBuilder table = new StringBuilder();
                for (String entry : slots)
                    table.append(table.length() > 0 ? "," : "").append(entry == null ? 255 : entry.startsWith("00", 139) ? 0 : 1);
                return Collections.singletonList(table.toString());
            }
            String[] values = args.split(",");
            int slot = number(values[0], 1, 5) - 1;
            if (values.length != 2 || slots[slot] == null)
                throw invalid();
            slots[slot] = slots[slot].substring(0, 139) + String.format("%02X", number(values[1], 0, 1)) + slots[slot].substring(141);
            return Collections.emptyList();
        });
        peer.register("CLRBNDE", args -> {
            if ("255".equals(args))
                Arrays.fill(slots, null);
            else
                slots[number(args, 1, 5) - 1] = null;
            return Collections.emptyList();
        });
        peer.register("IEBNDE", args -> {
            String[] values = String.valueOf(args).split(",", 2);
            int slot = number(values[0], 1, 5) - 1;
            if (values.length == 1 && slots[slot] != null)
                return Collections.singletonList(slots[slot]);
            if (values.length == 1 || !values[1].matches(ENTRY))
                throw invalid();
            slots[slot] = values[1].toUpperCase();
            return Collections.emptyList();
        });
    }
}
