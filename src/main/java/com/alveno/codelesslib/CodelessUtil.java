/*
 * Turns hex text into bytes and bytes into hex text; hex2bytes accepts the spaced form that
 * hexArray writes, so text from one reads back through the other.
 */
package com.alveno.codelesslib;

/**
 * Conversions between bytes and the hex text that the screens and the commands use.
 */
public class CodelessUtil {

    /**
     * The bytes of hex text made of whole bytes (two digits each), which may be separated by spaces
     * or colons and carry "0x" prefixes ("0A1B", "0A 1B", "0x0A:0x1B"); null for other text.
     */
    public static byte[] hex2bytes(String hex) {
        // Prefixes are dropped first, so "0x0A:0x1B" becomes "0A:1B" before the pattern check; an
        // empty string passes the check and gives an empty array, while an odd digit count such as
        // "ABC" gives null.
        hex = hex.replace("0x", "").trim();
        if (!hex.matches("(\\p{XDigit}{2})*([\\s:]+(\\p{XDigit}{2})+)*"))
            return null;
        hex = hex.replaceAll("[\\s:]", "");
        // Each pair of digits gives one byte: "FF" parses to 255 and the cast stores it as -1.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    /** The bytes as plain uppercase hex digits: "0A1B". */
    public static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        // %02X prints a negative byte as its unsigned value, so -1 gives "FF" and every byte takes
        // exactly two digits.
        for (byte b : data)
            text.append(String.format("%02X", b));
        return text.toString();
    }

    /** The bytes as uppercase hex pairs separated by spaces: "0A 1B" (hex2bytes reads it back). */
    public static String hexArray(byte[] data) {
        return hexArray(data, true, false);
    }

    /** The bytes as hex pairs separated by spaces, in upper or lower case, in brackets or not: "[0A 1B]", "0a 1b". */
    public static String hexArray(byte[] data, boolean uppercase, boolean brackets) {
        StringBuilder text = new StringBuilder();
        for (byte b : data)
            text.append(text.length() > 0 ? " " : "").append(String.format(uppercase ? "%02X" : "%02x", b));
        return brackets ? "[" + text + "]" : text.toString();
    }
}
