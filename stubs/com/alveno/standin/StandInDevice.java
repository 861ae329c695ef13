/*
 * BATT and RSSI always answer fixed values here (87 and -52), where a real link's signal strength
 * is measured and changes, and SLEEP only checks that its argument is 0 or 1, while CURSOR and
 * PRINT take any arguments; all three only answer OK.
 */
package com.alveno.standin;

import static com.alveno.standin.StandInPeripheral.invalid;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The stand-in peripheral's device, BLE and data settings (its address, battery, RSSI, power level,
 * connection parameters, max MTU, data length, advertising and scan response data, four memory
 * slots, random numbers); it takes SLEEP, CURSOR and PRINT. A value set is the value read back.
 */
public class StandInDevice {

    private int battery = 87;
    private int rssi = -52;
    /** The TX power level, 1 to 12. */
    private int powerLevel = 9;
    /** Interval, latency, timeout and action. */
    private int[] connectionParameters = {24, 0, 300, 0};
    private int maxMtu = 247;
    /** Enabled (0 or 1), TX and RX packet lengths. */
    private int[] dataLength = {1, 251, 251};
    private String advertisingData = "0201060B095374616E642D496E";
    private String scanResponseData = "05FF0A0D0102";
    private String[] memory = {"", "", "", ""};
    private final Random random = new Random();

    public StandInDevice(final StandInPeripheral peripheral) {
        peripheral.register("BDADDR", args -> reply(peripheral.address));
        peripheral.register("BATT", args -> reply(battery));
        peripheral.register("RSSI", args -> reply(rssi));
        peripheral.register("PWRLVL", args -> {
            if (args == null)
                return reply(powerLevel);
            powerLevel = numbers(args, 1, 12)[0];
            return reply();
        });
        peripheral.register("SLEEP", args -> {
            numbers(args, 0, 1);
            return reply();
        });
        peripheral.register("CURSOR", args -> reply());
        peripheral.register("R", args -> {
            peripheral.dropLink();
            return reply();
        });
        peripheral.register("CONPAR", args -> {
            if (args == null)
                return reply(join(connectionParameters));
            connectionParameters = numbers(args, 6, 3200, 0, 500, 10, 3200, 0, 3);
            return reply();
        });
        peripheral.register("MAXMTU", args -> {
            if (args == null)
                return reply(maxMtu);
            maxMtu = numbers(args, 23, 512)[0];
            return reply();
        });
        peripheral.register("DLEEN", args -> {
            if (args == null)
                return reply(join(dataLength));
            dataLength = numbers(args, 0, 1, 27, 251, 27, 251);
            return reply();
        });
        peripheral.register("ADVDATA", args -> {
            if (args == null)
                return reply(advertisingData);
            advertisingData = hex(args);
            return reply();
        });
        peripheral.register("ADVRESP", args -> {
            if (args == null)
                return reply(scanResponseData);
            scanResponseData = hex(args);
            return reply();
        });
        peripheral.register("PRINT", args -> reply());
        peripheral.register("MEM", args -> {
            String[] parts = String.valueOf(args).split(",", 2);
            int index = numbers(parts[0], 0, 3)[0];
            if (parts.length == 2)
                memory[index] = parts[1];
            return parts.length == 2 || memory[index].isEmpty() ? reply() : reply(memory[index]);
        });
        peripheral.register("RANDOM", args -> reply(random.nextInt() & 0xFFFFFFFFL));
    }

    private static List<String> reply(Object... lines) {
        List<String> reply = new ArrayList<>();
        for (Object line : lines)
            reply.add(String.valueOf(line));
        return reply;
    }

    private static String join(int[] values) {
        StringBuilder text = new StringBuilder();
        for (int value : values)
            text.append(text.length() > 0 ? "," : "").append(value);
        return text.toString();
    }

    /** The comma-separated numbers of the arguments, each within its min and max. */
    private static int[] numbers(String args, int... limits) throws StandInPeripheral.Failure {
        String[] parts = String.valueOf(args).split(",");
        if (parts.length != limits.length / 2)
            throw invalid();
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("-?\\d{1,9}") || (values[i] = Integer.parseInt(parts[i])) < limits[2 * i] || values[i] > limits[2 * i + 1])
                throw invalid();
        }
        return values;
    }

    private static String hex(String args) throws StandInPeripheral.Failure {
        if (!args.matches("([0-9A-Fa-f]{2}){1,31}"))
            throw invalid();
        return args.toUpperCase();
    }
}
