package com.alveno.codelesslib;

/**
 * Conversions between bytes and the hex text that the screens and the commands use.
 */
public class CodelessUtil {

    public static byte[] hex2bytes(String hex) { return null; }
    public static String hex(byte[] data) { return null; }
    public static String hexArray(byte[] data) { return null; }
    public static String hexArray(byte[] data, boolean uppercase, boolean brackets) { return null; }
}
