/*
 * Holds the shared vocabulary of a Codeless and DSPS client: GATT UUIDs, command identifiers, the
 * command class for each identifier, line kinds, recognition of the peer's errors, and data
 * holders for GPIO pins, events, event handlers and bonding entries. Everything here is static.
 * commandMap is filled once by the static initializer when the class loads, so any code that
 * parses a typed line sees every entry. GPIO objects are matched by port and pin only, which lets
 * updateConfig carry existing objects into a new configuration instead of replacing them.
 */
package com.alveno.codelesslib;

import com.alveno.codelesslib.command.AdvertisingDataCommand;
import com.alveno.codelesslib.command.AnalogReadCommand;
import com.alveno.codelesslib.command.BatteryLevelCommand;
import com.alveno.codelesslib.command.BinaryExitCommand;
import com.alveno.codelesslib.command.BinaryRequestAckCommand;
import com.alveno.codelesslib.command.BinaryRequestCommand;
import com.alveno.codelesslib.command.BluetoothAddressCommand;
import com.alveno.codelesslib.command.BondingEntryClearCommand;
import com.alveno.codelesslib.command.BondingEntryCommand;
import com.alveno.codelesslib.command.BondingEntryStatusCommand;
import com.alveno.codelesslib.command.CmdGetCommand;
import com.alveno.codelesslib.command.CmdPlayCommand;
import com.alveno.codelesslib.command.CmdStoreCommand;
import com.alveno.codelesslib.command.CodelessCommand;
import com.alveno.codelesslib.command.ConnectionParametersCommand;
import com.alveno.codelesslib.command.CursorCommand;
import com.alveno.codelesslib.command.DataLengthEnableCommand;
import com.alveno.codelesslib.command.DeviceInformationCommand;
import com.alveno.codelesslib.command.EventConfigCommand;
import com.alveno.codelesslib.command.EventHandlerCommand;
import com.alveno.codelesslib.command.FlowControlCommand;
import com.alveno.codelesslib.command.I2cConfigCommand;
import com.alveno.codelesslib.command.I2cReadCommand;
import com.alveno.codelesslib.command.I2cScanCommand;
import com.alveno.codelesslib.command.I2cWriteCommand;
import com.alveno.codelesslib.command.IoConfigCommand;
import com.alveno.codelesslib.command.IoStatusCommand;
import com.alveno.codelesslib.command.MaxMtuCommand;
import com.alveno.codelesslib.command.MemoryContentCommand;
import com.alveno.codelesslib.command.PinCodeCommand;
import com.alveno.codelesslib.command.PingCommand;
import com.alveno.codelesslib.command.PowerLevelCommand;
import com.alveno.codelesslib.command.PrintCommand;
import com.alveno.codelesslib.command.RandomNumberCommand;
import com.alveno.codelesslib.command.ResetCommand;
import com.alveno.codelesslib.command.ResetIoConfigCommand;
import com.alveno.codelesslib.command.RssiCommand;
import com.alveno.codelesslib.command.ScanResponseDataCommand;
import com.alveno.codelesslib.command.SecurityModeCommand;
import com.alveno.codelesslib.command.SleepCommand;
import com.alveno.codelesslib.command.SpiConfigCommand;
import com.alveno.codelesslib.command.SpiReadCommand;
import com.alveno.codelesslib.command.SpiTransferCommand;
import com.alveno.codelesslib.command.SpiWriteCommand;
import com.alveno.codelesslib.command.TimerStartCommand;
import com.alveno.codelesslib.command.TimerStopCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Codeless and DSPS profile: GATT UUIDs, command identifiers, line types, the peer's error
 * format, and the data types that the commands carry.
 * <p>
 * The wire format is this library's: the app writes one command line per write (UTF-8, no line
 * terminator) to {@link Uuid#CODELESS_INBOUND}; the peer notifies its reply lines, each ended by
 * "\r\n", on {@link Uuid#CODELESS_OUTBOUND}. A reply ends with {@link #OK} or {@link #ERROR}; an
 * error may be preceded by a line "EC&lt;code&gt;: &lt;message&gt;". Lines the peer sends while no command
 * of the app's is pending are its own: "AT..." lines are commands to the app, others are output.
 */
public class CodelessProfile {

    /** The GATT UUIDs. The Codeless and DSPS UUIDs are this library's own choice. */
    public static class Uuid {
        // Codeless service: command lines to the peer, reply lines from it, and the peer's mode
        public static final UUID CODELESS_SERVICE = UUID.fromString("2faa22aa-7633-4f1c-8a05-438d1c2ff181");
        /**
         * A write of a command line to CODELESS_INBOUND is answered by notifications on
         * CODELESS_OUTBOUND, so notifications on the outbound characteristic must be on before any
         * reply can arrive.
         */
        public static final UUID CODELESS_INBOUND = UUID.fromString("38084b94-3d4e-4959-a377-725823ab04a0");
        public static final UUID CODELESS_OUTBOUND = UUID.fromString("8243cf61-abdd-46f9-9867-32588ef008b8");
        /** One byte, read and notified: 1 while the peer is in command mode, 0 in binary mode. */
        public static final UUID CODELESS_MODE = UUID.fromString("29b587a8-2616-48c5-82b4-523bd167df94");
        // DSPS service: data to the peer (server RX), data from it (server TX), and flow control
        public static final UUID DSPS_SERVICE = UUID.fromString("d01a91b2-8688-4672-97a0-3a3f8b407560");
        public static final UUID DSPS_SERVER_TX = UUID.fromString("5e6ee597-4987-48bf-baff-061fbfa37d55");
        public static final UUID DSPS_SERVER_RX = UUID.fromString("bb222758-022d-4d67-a44e-a8b1ed170760");
        /** One byte, written by the app for its receive side and notified by the peer for its own. */
        public static final UUID DSPS_FLOW_CONTROL = UUID.fromString("1b1d8af8-d86d-4949-bdf3-ba1668e6c10c");
        // Standard Bluetooth SIG UUIDs
        public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
        /**
         * CLIENT_CONFIG_DESCRIPTOR is the standard descriptor written on a characteristic to turn
         * its notifications on; SOFTWARE_REVISION_STRING is read from DEVICE_INFORMATION_SERVICE.
         */
        public static final UUID SOFTWARE_REVISION_STRING = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
        public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    /** DSPS flow control values. */
    public static final int DSPS_XON = 0x01;
    /**
     * XON lets the other side send and XOFF asks it to stop; both sides use the same two byte
     * values over DSPS_FLOW_CONTROL.
     */
    public static final int DSPS_XOFF = 0x02;

    /**
     * isError compares ERROR with String.equals, so only the exact upper-case line counts as an
     * error terminator; "error" or "ERROR " does not.
     */
    public static final String OK = "OK";
    public static final String ERROR = "ERROR";
    /** The peer's error line: "EC&lt;code&gt;: &lt;message&gt;". */
    public static final Pattern ERROR_LINE = Pattern.compile("^EC(\\d+):\\s*(.*)$");
    /** The peer's error code for a command it does not know. */
    public static final int ERROR_INVALID_COMMAND = 5;
    /** The error that a failed GATT write gives a command. */
    public static final String GATT_OPERATION_ERROR = "Gatt operation error";

    /** A command line's prefix: "AT" or "ATr+" (run on the remote side), with an optional '+' (so ATR is AT + "R"). */
    public static final Pattern PREFIX = Pattern.compile("^(AT(?:r(?=\\+))?\\+?)", Pattern.CASE_INSENSITIVE);

    /** The commands, named as they appear after the "AT+" prefix (AT, ATI, ATZ and ATR as they are). */
    public enum CommandID {
        AT, ATI, ATZ, ATR,
        BINREQ, BINREQACK, BINREQEXIT,
        RANDOM, BATT, BDADDR, RSSI, PRINT, MEM, SLEEP, CURSOR, PWRLVL,
        CONPAR, MAXMTU, DLEEN, ADVDATA, ADVRESP,
        IOCFG, IO, ADC, FLOWCTRL, I2CCFG, I2CSCAN, I2CREAD, I2CWRITE, SPICFG, SPIWR, SPIRD, SPITR,
        CMD, CMDSTORE, CMDPLAY, TMRSTART, TMRSTOP, EVENT, HNDL,
        /**
         * Every constant up to here has a class in commandMap; CUSTOM alone has none, so
         * commandMap.get(CUSTOM) returns null.
         */
        SEC, PIN, CHGBNDP, CLRBNDE, IEBNDE,
        /** A command that the library does not know; it is sent as typed. */
        CUSTOM
    }

    /**
     * The command class of each command identifier, used to parse a typed line into the command
     * that reads its reply. Each class has a constructor (CodelessManager, String text).
     */
    public static final HashMap<CommandID, Class<? extends CodelessCommand>> commandMap = new HashMap<>();

    static {
        // Basic and mode commands
        commandMap.put(CommandID.AT, PingCommand.class);
        // A second put for the same key would silently replace the class, and because the map is
        // public and mutable, later code can also add or replace entries.
        commandMap.put(CommandID.ATI, DeviceInformationCommand.class);
        commandMap.put(CommandID.BINREQ, BinaryRequestCommand.class);
        commandMap.put(CommandID.BINREQACK, BinaryRequestAckCommand.class);
        commandMap.put(CommandID.BINREQEXIT, BinaryExitCommand.class);

        // Device, BLE and Data screens
        commandMap.put(CommandID.BDADDR, BluetoothAddressCommand.class);
        commandMap.put(CommandID.BATT, BatteryLevelCommand.class);
        commandMap.put(CommandID.RSSI, RssiCommand.class);
        commandMap.put(CommandID.PWRLVL, PowerLevelCommand.class);
        commandMap.put(CommandID.SLEEP, SleepCommand.class);
        commandMap.put(CommandID.CURSOR, CursorCommand.class);
        // ATR, not ATZ, is the identifier mapped to ResetCommand; ATZ goes to ResetIoConfigCommand
        // in the peripherals group below.
        commandMap.put(CommandID.ATR, ResetCommand.class);
        commandMap.put(CommandID.CONPAR, ConnectionParametersCommand.class);
        commandMap.put(CommandID.MAXMTU, MaxMtuCommand.class);
        commandMap.put(CommandID.DLEEN, DataLengthEnableCommand.class);
        commandMap.put(CommandID.ADVDATA, AdvertisingDataCommand.class);
        commandMap.put(CommandID.ADVRESP, ScanResponseDataCommand.class);
        commandMap.put(CommandID.PRINT, PrintCommand.class);
        commandMap.put(CommandID.MEM, MemoryContentCommand.class);
        commandMap.put(CommandID.RANDOM, RandomNumberCommand.class);

        // Security tab
        commandMap.put(CommandID.SEC, SecurityModeCommand.class);
        commandMap.put(CommandID.PIN, PinCodeCommand.class);
        commandMap.put(CommandID.CHGBNDP, BondingEntryStatusCommand.class);
        commandMap.put(CommandID.CLRBNDE, BondingEntryClearCommand.class);
        commandMap.put(CommandID.IEBNDE, BondingEntryCommand.class);

        // Peripherals screen
        commandMap.put(CommandID.IOCFG, IoConfigCommand.class);
        commandMap.put(CommandID.ATZ, ResetIoConfigCommand.class);
        commandMap.put(CommandID.IO, IoStatusCommand.class);
        commandMap.put(CommandID.ADC, AnalogReadCommand.class);
        commandMap.put(CommandID.I2CCFG, I2cConfigCommand.class);
        commandMap.put(CommandID.I2CSCAN, I2cScanCommand.class);
        commandMap.put(CommandID.I2CREAD, I2cReadCommand.class);
        commandMap.put(CommandID.I2CWRITE, I2cWriteCommand.class);
        commandMap.put(CommandID.SPICFG, SpiConfigCommand.class);
        commandMap.put(CommandID.SPIWR, SpiWriteCommand.class);
        commandMap.put(CommandID.SPIRD, SpiReadCommand.class);
        commandMap.put(CommandID.SPITR, SpiTransferCommand.class);
        commandMap.put(CommandID.FLOWCTRL, FlowControlCommand.class);

        // Events screen
        commandMap.put(CommandID.CMD, CmdGetCommand.class);
        commandMap.put(CommandID.CMDSTORE, CmdStoreCommand.class);
        commandMap.put(CommandID.CMDPLAY, CmdPlayCommand.class);
        commandMap.put(CommandID.TMRSTART, TimerStartCommand.class);
        commandMap.put(CommandID.TMRSTOP, TimerStopCommand.class);
        commandMap.put(CommandID.EVENT, EventConfigCommand.class);
        commandMap.put(CommandID.HNDL, EventHandlerCommand.class);

    }

    /** The kinds of Codeless lines. */
    public enum LineType {
        /** A command the app sent. */
        OutboundCommand,
        /** A reply line of the peer's. */
        InboundResponse,
        /** The peer's OK. */
        InboundOK,
        /** The peer's error lines. */
        InboundError,
        /** A command the peer sent to the app. */
        InboundCommand,
    }

    /** A Codeless line, sent or received. */
    public static class Line {
        /**
         * Both fields are private and have no setters, so a Line never changes after it is built.
         */
        private String text;
        private LineType type;

        /**
         * The text and type are stored as given, with no null or format check.
         */
        public Line(String text, LineType type) {
            this.text = text;
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public LineType getType() {
            return type;
        }
    }

    /**
     * Tells the peer's standard error texts ("ERROR" and "EC&lt;code&gt;: ..." lines) from other
     * error texts, such as the library's own.
     */
    public static boolean isError(String text) {
        // text must not be null, because text.equals would throw. matches() needs the whole line
        // to fit: "EC5: Invalid command" gives group 1 "5" and group 2 "Invalid command", and
        // "EC3:" also matches with an empty message. "ERROR: x" and GATT_OPERATION_ERROR do not
        // match, so the library's own error text is never taken for the peer's.
        return text.equals(ERROR) || ERROR_LINE.matcher(text).matches();
    }

    /** The text of a command line without its prefix. */
    public static String removeCommandPrefix(String text) {
        // Traces: "AT+BATT" and "ATr+BATT" both give "BATT"; "ATI" gives "I"; "ATR" gives "R";
        // "ATrX" gives "rX", because the r is only taken when a '+' follows. The match ignores
        // case, so "at+batt" gives "batt", and the remainder keeps its original case.
        Matcher matcher = PREFIX.matcher(text);
        // find() fails only when the text does not start with "AT" in any case; such text, for
        // example "BATT", is returned unchanged.
        return matcher.find() ? text.substring(matcher.end()) : text;
    }

    /**
     * A GPIO pin: its port and pin number, its function and its last known state (-1 while
     * unknown; 0 or 1 for a digital level; the value of an analog input).
     */
    public static class GPIO {
        public static final int INVALID = -1;
        // Functions (the values of gpio_function_spinner_values)
        public static final int INPUT = 1;
        public static final int INPUT_PULLUP = 2;
        public static final int INPUT_PULLDOWN = 3;
        public static final int OUTPUT = 4;
        public static final int ANALOG_INPUT = 5;
        public static final int I2C_CLK = 7;
        public static final int I2C_SDA = 8;
        /**
         * isUart and isSpi test the ranges 10 to 13 and 19 to 22, so the values in each group must
         * stay contiguous. A new function numbered inside either range would be counted as UART or
         * SPI.
         */
        public static final int UART_TX = 10;
        public static final int UART_RX = 11;
        public static final int UART_CTS = 12;
        public static final int UART_RTS = 13;
        public static final int SPI_CLK = 19;
        public static final int SPI_CS = 20;
        public static final int SPI_MOSI = 21;
        public static final int SPI_MISO = 22;

        /**
         * port and pin are public and mutable, yet equals and hashCode depend on them. Changing
         * either while the pin is in a hashed collection makes it unreachable there.
         */
        public int port;
        public int pin;
        public int function;
        /**
         * A new pin starts with an unknown state, so validState is false until setStatus, update
         * or a direct write gives it a value.
         */
        public int state = INVALID;

        /**
         * Neither value is checked. pin() and fromPin only round-trip for a non-negative port and
         * a pin of 0 to 9; port 1, pin 12 gives 22, which fromPin reads back as P2_2.
         */
        public GPIO(int port, int pin, int function) {
            this.port = port;
            this.pin = pin;
            this.function = function;
        }

        /** A copy of the pin with another function. */
        public GPIO(GPIO gpio, int function) {
            // The copy goes through the three-argument constructor, so its state is INVALID, not
            // the state of the source pin.
            this(gpio.port, gpio.pin, function);
        }

        /** The pin as the commands name it: port * 10 + pin (P1_2 is 12). */
        public int pin() {
            // Example: port 2, pin 3 gives 23; port 0, pin 7 gives 7.
            return port * 10 + pin;
        }

        /** The pin from its command number. */
        public static GPIO fromPin(int pin, int function) {
            // Example: 23 gives port 23 / 10 = 2 and pin 23 % 10 = 3, with the state unknown.
            return new GPIO(pin / 10, pin % 10, function);
        }

        /**
         * For port 2, pin 3 this gives "P2_3", while pin() gives 23.
         */
        public String name() {
            return "P" + port + "_" + pin;
        }

        public boolean isInput() {
            // ANALOG_INPUT is not counted here; isAnalog tests it on its own.
            return function == INPUT || function == INPUT_PULLUP || function == INPUT_PULLDOWN;
        }

        public boolean isOutput() {
            return function == OUTPUT;
        }

        public boolean isAnalog() {
            return function == ANALOG_INPUT;
        }

        public boolean isI2c() {
            return function == I2C_CLK || function == I2C_SDA;
        }

        public boolean isSpi() {
            return function >= SPI_CLK && function <= SPI_MISO;
        }

        public boolean isUart() {
            return function >= UART_TX && function <= UART_RTS;
        }

        public boolean validState() {
            return state != INVALID;
        }

        /**
         * This covers digital levels only: true gives 1 and false gives 0.
         */
        public void setStatus(boolean status) {
            state = status ? 1 : 0;
        }

        /** Takes the function and state of the same pin; a new function makes the state unknown. */
        public void update(GPIO gpio) {
            // The order matters: the state is cleared first if the function changed, and is then
            // overwritten only by a known incoming state. Traces: OUTPUT with state 1 updated by
            // INPUT with unknown state gives INVALID; by INPUT with state 0 it gives 0; by OUTPUT
            // with unknown state it keeps 1. Port and pin are never copied, so callers pass the
            // same pin.
            if (function != gpio.function)
                state = INVALID;
            function = gpio.function;
            if (gpio.validState())
                state = gpio.state;
        }

        /**
         * The new configuration, keeping the objects of the old one for the pins that both hold,
         * so that references to them stay valid.
         */
        public static ArrayList<GPIO> updateConfig(ArrayList<GPIO> oldConfig, ArrayList<GPIO> newConfig) {
            // If either list is null, newConfig is returned as it is, with no merging, so a null
            // old list means all new objects are used.
            if (oldConfig == null || newConfig == null)
                return newConfig;
            // The result follows the order and size of newConfig; pins that only the old list
            // holds are dropped.
            ArrayList<GPIO> config = new ArrayList<>(newConfig.size());
            for (GPIO gpio : newConfig) {
                // indexOf uses equals, so a match depends on port and pin alone, not on function
                // or state. If the old list holds the same pin twice, the first one is used.
                int index = oldConfig.indexOf(gpio);
                if (index == -1) {
                    config.add(gpio);
                } else {
                    GPIO old = oldConfig.get(index);
                    // The old object is changed in place, so every holder of a reference sees the
                    // new function and state. If newConfig lists a pin twice, the same old object
                    // is added twice and the last update wins.
                    old.update(gpio);
                    config.add(old);
                }
            }
            return config;
        }

        @Override
        public boolean equals(Object o) {
            // Two pins with different functions or states are equal if they share port and pin.
            return o instanceof GPIO && ((GPIO) o).port == port && ((GPIO) o).pin == pin;
        }

        @Override
        public int hashCode() {
            // This agrees with equals, since equal port and pin give equal pin(); different pins
            // may share a hash, such as port 1, pin 12 and port 2, pin 2.
            return pin();
        }
    }

    /** An event switch of AT+EVENT: its type (1 to 4) and whether it is on. */
    public static class EventConfig {
        /**
         * The type range is not checked here; the fields are public and can be changed freely.
         */
        public int type;
        public boolean status;

        public EventConfig(int type, boolean status) {
            this.type = type;
            this.status = status;
        }
    }

    /** An event handler of AT+HNDL: its event (1 to 3) and the commands it runs. */
    public static class EventHandler {
        public int event;
        public ArrayList<CodelessCommand> commands;

        /**
         * The list is stored by reference and not copied, so later changes to the caller's list
         * show in this handler.
         */
        public EventHandler(int event, ArrayList<CodelessCommand> commands) {
            this.event = event;
            this.commands = commands;
        }
    }

    /** An entry of the peer's bonding database. */
    public static class BondingEntry {
        /**
         * There is no constructor: the arrays stay null and the ints stay 0 until they are
         * assigned.
         */
        public byte[] ltk;
        public int ediv;
        public byte[] rand;
        public int keySize;
        public byte[] csrk;
        public byte[] bluetoothAddress;
        public int addressType;
        public int authenticationLevel;
        public int bondingDatabaseSlot;
        public byte[] irk;
        public int persistenceStatus;
        public byte[] timestamp;
    }
}
