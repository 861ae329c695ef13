/*
 * An input pin reads back a stored level here (after a reset only pin 3 is high), where a real
 * input reads the voltage on the pin. ADC always gives 512 on pin 4, 2047 on pin 10 and 0 on any
 * other analog pin, where a real converter takes a fresh sample.
 */
package com.alveno.standin;

import static com.alveno.standin.StandInPeripheral.invalid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The stand-in's peripherals: a pin table (function and level of each pin), analog values, a few
 * I2C devices with registers, an SPI configuration with loopback data, and UART flow control whose
 * RTS and CTS pins show in the pin table. A value set is the value read back.
 */
public class StandInPeripherals {

    /** Pins (port * 10 + pin) and their functions after a reset. */
    private static final int[][] DEFAULTS = {
            {0, 10}, {1, 11}, {2, 4}, {3, 1}, {4, 5}, {5, 0}, {6, 0}, {7, 0},
            {10, 5}, {11, 0}, {12, 0}, {13, 0}};

    private final TreeMap<Integer, Integer> functions = new TreeMap<>();
    private final Map<Integer, Integer> levels = new HashMap<>();
    private final Map<Integer, Integer> analog = new HashMap<>();
    /** I2C devices: address to registers. */
    private final Map<Integer, int[]> i2c = new TreeMap<>();
    private int[] spiConfig = {0, 0, 8};
    /** The words last written on the SPI bus, read back by SPIRD. */
    private List<Integer> spiData = new ArrayList<>();
    private boolean flowControl;
    private int rts = 5, cts = 6;

    public StandInPeripherals(StandInPeripheral peer) {
        reset();
        analog.put(4, 512);
        analog.put(10, 2047);
        // The bus holds only these two devices, at 0x50 and 0x68, and register 0x75 of the second
        // reads 0x68 until it is written.
        i2c.put(0x50, new int[256]);
        i2c.put(0x68, new int[128]);
        i2c.get(0x68)[0x75] = 0x68;

        peer.register("Z", args -> {
            reset();
            return Collections.emptyList();
        });
        peer.register("IOCFG", args -> {
            List<String> lines = new ArrayList<>();
            if (args == null) {
                for (Map.Entry<Integer, Integer> pin : functions.entrySet())
                    lines.add(pin.getKey() + "," + pin.getValue());
                return lines;
            }
            int[] v = numbers(args, 2, 2);
            functionOf(v[0]);
            if (v[1] < 0 || v[1] > 22)
                throw invalid();
            // A bus or UART function sits on one pin only
            if (v[1] >= 7 && v[1] != 9)
                functions.replaceAll((pin, function) -> function == v[1] ? 0 : function);
            functions.put(v[0], v[1]);
            return lines;
        });
        peer.register("IO", args -> {
            int[] v = numbers(args, 1, 2);
            int function = functionOf(v[0]);
            if (v.length == 1) {
                if (function < 1 || function > 3)
                    throw notAllowed();
                return Collections.singletonList(String.valueOf(levels.getOrDefault(v[0], 0)));
            }
            if (function != 4 || v[1] > 1)
                throw v[1] > 1 ? invalid() : notAllowed();
            levels.put(v[0], v[1]);
            return Collections.emptyList();
        });
        peer.register("ADC", args -> {
            int[] v = numbers(args, 1, 1);
            if (functionOf(v[0]) != 5)
                throw notAllowed();
            return Collections.singletonList(String.valueOf(analog.getOrDefault(v[0], 0)));
        });
        // I2CCFG checks its three values but keeps none of them, so I2CSCAN, I2CREAD and I2CWRITE
        // act the same whatever was set.
        peer.register("I2CCFG", args -> {
            int[] v = numbers(args, 3, 3);
            if ((v[0] != 7 && v[0] != 10) || (v[1] != 100 && v[1] != 400) || (v[2] != 8 && v[2] != 16))
                throw invalid();
            return Collections.emptyList();
        });
        peer.register("I2CSCAN", args -> {
            need(7, 8);
            List<String> addresses = new ArrayList<>();
            for (int address : i2c.keySet())
                addresses.add(String.format("0x%02X", address));
            return addresses.isEmpty() ? addresses : Collections.singletonList(String.join(",", addresses));
        });
        peer.register("I2CREAD", args -> {
            int[] v = numbers(args, 2, 3);
            int[] registers = device(v[0]);
            int length = v.length == 3 ? v[2] : 1;
            if (length < 1 || v[1] < 0 || v[1] + length > registers.length)
                throw invalid();
            List<String> bytes = new ArrayList<>();
            for (int i = 0; i < length; i++)
                bytes.add(String.format("0x%02X", registers[v[1] + i]));
            return Collections.singletonList(String.join(",", bytes));
        });
        peer.register("I2CWRITE", args -> {
            int[] v = numbers(args, 3, 3);
            int[] registers = device(v[0]);
            if (v[1] < 0 || v[1] >= registers.length || v[2] < 0 || v[2] > 0xff)
                throw invalid();
            registers[v[1]] = v[2];
            return Collections.emptyList();
        });
        peer.register("SPICFG", args -> {
            if (args == null)
                return Collections.singletonList(spiConfig[0] + "," + spiConfig[1] + "," + spiConfig[2]);
            int[] v = numbers(args, 3, 3);
            if (v[0] < 0 || v[0] > 2 || v[1] < 0 || v[1] > 3 || (v[2] != 8 && v[2] != 16 && v[2] != 32))
                throw invalid();
            spiConfig = v;
            return Collections.emptyList();
        });
        peer.register("SPIWR", args -> {
            spiData = words(args);
            return Collections.emptyList();
        });
        peer.register("SPIRD", args -> {
            int count = numbers(args, 1, 1)[0];
            if (count < 1)
                throw invalid();
            List<Integer> data = new ArrayList<>();
            for (int i = 0; i < count; i++)
                data.add(i < spiData.size() ? spiData.get(i) : 0);
            return format(data);
        });
        // MOSI is looped back to MISO: a transfer reads what it writes
        peer.register("SPITR", args -> format(words(args)));
        peer.register("FLOWCTRL", args -> {
            if (args == null)
                return Collections.singletonList((flowControl ? 1 : 0) + "," + rts + "," + cts);
            int[] v = numbers(args, 3, 3);
            functionOf(v[1]);
            functionOf(v[2]);
            if (v[0] > 1 || v[1] == v[2])
                throw invalid();
            if (flowControl) {
                functions.put(rts, 0);
                functions.put(cts, 0);
            }
            flowControl = v[0] == 1;
            rts = v[1];
            cts = v[2];
            functions.put(rts, flowControl ? 13 : 0);
            functions.put(cts, flowControl ? 12 : 0);
            return Collections.emptyList();
        });
    }

    private void reset() {
        functions.clear();
        levels.clear();
        for (int[] pin : DEFAULTS)
            functions.put(pin[0], pin[1]);
        levels.put(3, 1);
        flowControl = false;
    }

    private int functionOf(int pin) throws StandInPeripheral.Failure {
        Integer function = functions.get(pin);
        if (function == null)
            throw invalid();
        return function;
    }

    private int[] device(int address) throws StandInPeripheral.Failure {
        need(7, 8);
        int[] registers = i2c.get(address);
        if (registers == null)
            throw new StandInPeripheral.Failure(3, "No I2C device at " + address);
        return registers;
    }

    /** Fails unless every function is held by a pin. */
    private void need(int... required) throws StandInPeripheral.Failure {
        for (int function : required)
            if (!functions.containsValue(function))
                throw notAllowed();
    }

    /** The SPI words of a hex text, by the configured word size. */
    private List<Integer> words(String hex) throws StandInPeripheral.Failure {
        need(19, 20, 21, 22);
        int digits = spiConfig[2] / 4;
        String text = hex == null ? "" : hex.replaceFirst("^0[xX]", "");
        if (text.isEmpty() || text.length() % digits != 0 || !text.matches("[0-9a-fA-F]*"))
            throw invalid();
        List<Integer> words = new ArrayList<>();
        for (int i = 0; i < text.length(); i += digits)
            words.add((int) Long.parseLong(text.substring(i, i + digits), 16));
        return words;
    }

    private List<String> format(List<Integer> words) {
        List<String> values = new ArrayList<>();
        for (int word : words)
            values.add(String.format("0x%0" + spiConfig[2] / 4 + "X", word));
        return Collections.singletonList(String.join(",", values));
    }

    private static int[] numbers(String args, int minCount, int maxCount) throws StandInPeripheral.Failure {
        try {
            String[] parts = args.split(",");
            if (parts.length < minCount || parts.length > maxCount)
                throw invalid();
            int[] values = new int[parts.length];
            for (int i = 0; i < parts.length; i++)
                values[i] = Integer.decode(parts[i].trim());
            return values;
        } catch (NullPointerException | NumberFormatException e) {
            throw invalid();
        }
    }

    private static StandInPeripheral.Failure notAllowed() {
        return new StandInPeripheral.Failure(3, "Operation not allowed");
    }
}
