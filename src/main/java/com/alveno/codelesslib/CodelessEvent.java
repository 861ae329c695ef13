/*
 * Defines the payload classes posted on the EventBus, one nested class per kind of news, all
 * derived from Event so that each carries the posting manager. The classes hold no logic:
 * constructors copy their arguments into public, mutable fields. Subscribers choose the kinds they
 * want by the parameter type of their subscriber methods. With greenrobot's default event
 * inheritance, a subscriber to Event itself receives all of them. Arrays and lists are stored as
 * given, so every subscriber of one post sees the same object.
 */
package com.alveno.codelesslib;

import com.alveno.codelesslib.command.CodelessCommand;
import com.alveno.codelesslib.command.I2cScanCommand;
import com.alveno.codelesslib.dsps.DspsFileReceive;
import com.alveno.codelesslib.dsps.DspsFileSend;
import com.alveno.codelesslib.dsps.DspsPeriodicSend;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The events that a {@link CodelessManager} posts on the default EventBus. Each carries the
 * manager that posted it, so that subscribers can tell managers apart.
 */
public class CodelessEvent {

    /** Base of every event: the manager that posted it. */
    public static class Event {
        /**
         * Public and not final, so a subscriber could overwrite it for the subscribers that run
         * after it. Compare it with your own manager to ignore events from other connections.
         */
        public CodelessManager manager;

        /**
         * Every subclass passes its manager up through here; no subclass sets the field itself.
         */
        public Event(CodelessManager manager) {
            this.manager = manager;
        }
    }

    /** The connection state changed (see CodelessManager.isDisconnected). */
    public static class Connection extends Event {
        /**
         * CodelessManager posts this in three cases: on connect with its state set to connecting,
         * on each state change other than disconnection, and once when it becomes disconnected.
         * The state itself must be read from the manager.
         */
        public Connection(CodelessManager manager) {
            super(manager);
        }
    }

    /** A service discovery step finished; complete is true once the services are known. */
    public static class ServiceDiscovery extends Event {
        /**
         * CodelessManager only posts this with true, right after it has looked up the services and
         * before it enables notifications.
         */
        public boolean complete;

        public ServiceDiscovery(CodelessManager manager, boolean complete) {
            super(manager);
            this.complete = complete;
        }
    }

    /** Connected, discovered and initialized: the device is ready for commands or data. */
    public static class Ready extends Event {
        /**
         * Posted by the last GATT operation queued after discovery. By then notifications have
         * been enabled, the MTU requested and the mode read. It is never posted for a peer that
         * has neither Codeless nor DSPS.
         */
        public Ready(CodelessManager manager) {
            super(manager);
        }
    }

    /** A Device Information characteristic was read. */
    public static class DeviceInfo extends Event {
        /**
         * Identifies which Device Information characteristic info came from.
         */
        public UUID uuid;
        /**
         * The read value decoded as UTF-8; only successful reads are posted.
         */
        public String info;

        public DeviceInfo(CodelessManager manager, UUID uuid, String info) {
            super(manager);
            this.uuid = uuid;
            this.info = info;
        }
    }

    /** The local RSSI of the link was read. */
    public static class Rssi extends Event {
        /**
         * Posted from the RSSI callback whatever its status, so the value is not checked.
         */
        public int rssi;

        public Rssi(CodelessManager manager, int rssi) {
            super(manager);
            this.rssi = rssi;
        }
    }

    /** The peer entered command (Codeless) or binary (DSPS) mode. */
    public static class Mode extends Event {
        /**
         * True for command mode, false for binary mode. The manager posts this only when a mode
         * notification changes its stored mode, not for the read made during setup.
         */
        public boolean command;

        public Mode(CodelessManager manager, boolean command) {
            super(manager);
            this.command = command;
        }
    }

    /** The peer asks to enter binary mode. */
    public static class BinaryModeRequest extends Event {
        /**
         * Posted when a peer line that arrives with no command in flight names BINREQ once its
         * prefix is removed; answer it with CodelessManager.acceptBinaryModeRequest.
         */
        public BinaryModeRequest(CodelessManager manager) {
            super(manager);
        }
    }

    /** A Codeless line was sent or received. */
    public static class CodelessLine extends Event {
        /**
         * Holds the text without its CRLF, plus a type that tells an outbound command from an
         * inbound command, OK, error or response.
         */
        public CodelessProfile.Line line;

        public CodelessLine(CodelessManager manager, CodelessProfile.Line line) {
            super(manager);
            this.line = line;
        }
    }

    /** The peer reported an error code outside a command of the app's. */
    public static class Error extends Event {
        /**
         * The number parsed from an error line's code group. An error line that arrives while a
         * command runs goes to that command instead and does not raise this event.
         */
        public int error;

        public Error(CodelessManager manager, int error) {
            super(manager);
            this.error = error;
        }
    }

    /** The peer asked the app to print a message. */
    public static class Print extends Event {
        /**
         * The peer's text after the command name and its '='; for a peer command of "PRINT=hello"
         * this is "hello".
         */
        public String text;

        public Print(CodelessManager manager, String text) {
            super(manager);
            this.text = text;
        }
    }

    /** A command completed with OK. */
    public static class CommandSuccess extends Event {
        public CodelessCommand command;

        public CommandSuccess(CodelessManager manager, CodelessCommand command) {
            super(manager);
            this.command = command;
        }
    }

    /** A command failed (see CodelessCommand.getError). */
    public static class CommandError extends Event {
        public CodelessCommand command;

        public CommandError(CodelessManager manager, CodelessCommand command) {
            super(manager);
            this.command = command;
        }
    }

    /** The reply of ATI. */
    public static class DeviceInformation extends Event {
        public String info;

        public DeviceInformation(CodelessManager manager, String info) {
            super(manager);
            this.info = info;
        }
    }

    /** The reply of AT+BDADDR. */
    public static class BluetoothAddress extends Event {
        public String address;

        public BluetoothAddress(CodelessManager manager, String address) {
            super(manager);
            this.address = address;
        }
    }

    /** The reply of AT+BATT, in percent. */
    public static class BatteryLevel extends Event {
        public int level;

        public BatteryLevel(CodelessManager manager, int level) {
            super(manager);
            this.level = level;
        }
    }

    /** The reply of AT+RSSI. */
    public static class PeerRssi extends Event {
        public int rssi;

        public PeerRssi(CodelessManager manager, int rssi) {
            super(manager);
            this.rssi = rssi;
        }
    }

    /** The reply of AT+PWRLVL. */
    public static class PowerLevel extends Event {
        public int powerLevel;
        public boolean notSupported;

        public PowerLevel(CodelessManager manager, int powerLevel, boolean notSupported) {
            super(manager);
            this.powerLevel = powerLevel;
            this.notSupported = notSupported;
        }
    }

    /** The reply of AT+CONPAR. */
    public static class ConnectionParameters extends Event {
        public int interval;
        public int latency;
        public int timeout;
        public int action;

        public ConnectionParameters(CodelessManager manager, int interval, int latency, int timeout, int action) {
            super(manager);
            this.interval = interval;
            this.latency = latency;
            this.timeout = timeout;
            this.action = action;
        }
    }

    /** The reply of AT+MAXMTU. */
    public static class MaxMtu extends Event {
        public int mtu;

        public MaxMtu(CodelessManager manager, int mtu) {
            super(manager);
            this.mtu = mtu;
        }
    }

    /** The reply of AT+DLEEN. */
    public static class DataLengthEnable extends Event {
        public boolean enabled;
        public int txPacketLength;
        public int rxPacketLength;

        public DataLengthEnable(CodelessManager manager, boolean enabled, int txPacketLength, int rxPacketLength) {
            super(manager);
            this.enabled = enabled;
            this.txPacketLength = txPacketLength;
            this.rxPacketLength = rxPacketLength;
        }
    }

    /** The reply of AT+ADVDATA. */
    public static class AdvertisingData extends Event {
        /**
         * Stored as given, so every subscriber of one post shares this array.
         */
        public byte[] data;

        public AdvertisingData(CodelessManager manager, byte[] data) {
            super(manager);
            this.data = data;
        }
    }

    /** The reply of AT+ADVRESP. */
    public static class ScanResponseData extends Event {
        /**
         * Stored as given, so every subscriber of one post shares this array.
         */
        public byte[] data;

        public ScanResponseData(CodelessManager manager, byte[] data) {
            super(manager);
            this.data = data;
        }
    }

    /** The reply of AT+MEM. */
    public static class MemoryTextContent extends Event {
        /**
         * The memory slot the text belongs to, matching the index passed to the read.
         */
        public int index;
        public String text;

        public MemoryTextContent(CodelessManager manager, int index, String text) {
            super(manager);
            this.index = index;
            this.text = text;
        }
    }

    /** The reply of AT+RANDOM. */
    public static class RandomNumber extends Event {
        /**
         * Held as a long.
         */
        public long number;

        public RandomNumber(CodelessManager manager, long number) {
            super(manager);
            this.number = number;
        }
    }

    /** The reply of AT+SEC. */
    public static class SecurityMode extends Event {
        public int mode;

        public SecurityMode(CodelessManager manager, int mode) {
            super(manager);
            this.mode = mode;
        }
    }

    /** The reply of AT+PIN. */
    public static class PinCode extends Event {
        public int pinCode;

        public PinCode(CodelessManager manager, int pinCode) {
            super(manager);
            this.pinCode = pinCode;
        }
    }

    /** The persistence flag of each bonding database slot; null for an empty slot. */
    public static class BondingEntryPersistenceTableStatus extends Event {
        /**
         * Boxed Booleans, so an empty slot can be null rather than false; check for null before
         * unboxing an entry.
         */
        public List<Boolean> persistenceStatusTable;

        public BondingEntryPersistenceTableStatus(CodelessManager manager, List<Boolean> persistenceStatusTable) {
            super(manager);
            this.persistenceStatusTable = persistenceStatusTable;
        }
    }

    /** A bonding database entry read with AT+IEBNDE. */
    public static class BondingEntryEvent extends Event {
        public int index;
        /**
         * The entry read from slot index.
         */
        public CodelessProfile.BondingEntry entry;

        public BondingEntryEvent(CodelessManager manager, int index, CodelessProfile.BondingEntry entry) {
            super(manager);
            this.index = index;
            this.entry = entry;
        }
    }

    /** The persistence flag of a bonding database slot was set. */
    public static class BondingEntryPersistenceStatusSet extends Event {
        public int index;
        public boolean persistent;

        public BondingEntryPersistenceStatusSet(CodelessManager manager, int index, boolean persistent) {
            super(manager);
            this.index = index;
            this.persistent = persistent;
        }
    }

    /** A bonding database slot was cleared; 255 means all of them. */
    public static class BondingEntryClear extends Event {
        public int index;

        public BondingEntryClear(CodelessManager manager, int index) {
            super(manager);
            this.index = index;
        }
    }

    /** The reply of AT+IOCFG: the function of each pin. */
    public static class IoConfig extends Event {
        /**
         * Stored as given: the list the poster built, one GPIO per pin.
         */
        public ArrayList<CodelessProfile.GPIO> configuration;

        public IoConfig(CodelessManager manager, ArrayList<CodelessProfile.GPIO> configuration) {
            super(manager);
            this.configuration = configuration;
        }
    }

    /** A pin's function was set. */
    public static class IoConfigSet extends Event {
        public CodelessProfile.GPIO gpio;

        public IoConfigSet(CodelessManager manager, CodelessProfile.GPIO gpio) {
            super(manager);
            this.gpio = gpio;
        }
    }

    /** A pin's digital level was read or set. */
    public static class IoStatus extends Event {
        public CodelessProfile.GPIO gpio;
        public boolean status;

        public IoStatus(CodelessManager manager, CodelessProfile.GPIO gpio, boolean status) {
            super(manager);
            this.gpio = gpio;
            this.status = status;
        }
    }

    /** The reply of AT+ADC. */
    public static class AnalogRead extends Event {
        public CodelessProfile.GPIO gpio;
        /**
         * The analog reading of the pin, as an int.
         */
        public int state;

        public AnalogRead(CodelessManager manager, CodelessProfile.GPIO gpio, int state) {
            super(manager);
            this.gpio = gpio;
            this.state = state;
        }
    }

    /** The reply of AT+FLOWCTRL: UART flow control and its RTS and CTS pins. */
    public static class FlowControl extends Event {
        public boolean enabled;
        /**
         * The pins that serve as RTS and CTS, as GPIO objects.
         */
        public CodelessProfile.GPIO rtsGpio;
        public CodelessProfile.GPIO ctsGpio;

        public FlowControl(CodelessManager manager, boolean enabled, CodelessProfile.GPIO rtsGpio, CodelessProfile.GPIO ctsGpio) {
            super(manager);
            this.enabled = enabled;
            this.rtsGpio = rtsGpio;
            this.ctsGpio = ctsGpio;
        }
    }

    /** The I2C bus configuration was set. */
    public static class I2cConfig extends Event {
        public int addressSize;
        public int bitrate;
        public int registerSize;

        public I2cConfig(CodelessManager manager, int addressSize, int bitrate, int registerSize) {
            super(manager);
            this.addressSize = addressSize;
            this.bitrate = bitrate;
            this.registerSize = registerSize;
        }
    }

    /** The reply of AT+I2CSCAN. */
    public static class I2cScan extends Event {
        /**
         * Stored as given; each element describes one device the scan found.
         */
        public List<I2cScanCommand.I2cDevice> devices;

        public I2cScan(CodelessManager manager, List<I2cScanCommand.I2cDevice> devices) {
            super(manager);
            this.devices = devices;
        }
    }

    /** The reply of AT+I2CREAD. */
    public static class I2cRead extends Event {
        /**
         * Stored as given, so subscribers share this array.
         */
        public int[] data;

        public I2cRead(CodelessManager manager, int[] data) {
            super(manager);
            this.data = data;
        }
    }

    /** The reply of AT+SPICFG. */
    public static class SpiConfig extends Event {
        public int speed;
        public int mode;
        public int wordSize;

        public SpiConfig(CodelessManager manager, int speed, int mode, int wordSize) {
            super(manager);
            this.speed = speed;
            this.mode = mode;
            this.wordSize = wordSize;
        }
    }

    /** The reply of AT+SPIRD. */
    public static class SpiRead extends Event {
        /**
         * Stored as given, so subscribers share this array.
         */
        public int[] data;

        public SpiRead(CodelessManager manager, int[] data) {
            super(manager);
            this.data = data;
        }
    }

    /** The reply of AT+SPITR. */
    public static class SpiTransfer extends Event {
        /**
         * Stored as given, so subscribers share this array.
         */
        public int[] data;

        public SpiTransfer(CodelessManager manager, int[] data) {
            super(manager);
            this.data = data;
        }
    }

    /** The reply of AT+CMD: the commands stored in a slot. */
    public static class StoredCommands extends Event {
        public int index;
        /**
         * The slot's contents as command objects rather than raw text.
         */
        public ArrayList<CodelessCommand> commands;

        public StoredCommands(CodelessManager manager, int index, ArrayList<CodelessCommand> commands) {
            super(manager);
            this.index = index;
            this.commands = commands;
        }
    }

    /** The reply of AT+EVENT. */
    public static class EventStatusTable extends Event {
        /**
         * Stored as given; one EventConfig per entry of the table.
         */
        public ArrayList<CodelessProfile.EventConfig> eventStatusTable;

        public EventStatusTable(CodelessManager manager, ArrayList<CodelessProfile.EventConfig> eventStatusTable) {
            super(manager);
            this.eventStatusTable = eventStatusTable;
        }
    }

    /** The reply of AT+HNDL. */
    public static class EventCommandsTable extends Event {
        /**
         * Stored as given; one EventHandler per entry of the table.
         */
        public ArrayList<CodelessProfile.EventHandler> eventHandlerTable;

        public EventCommandsTable(CodelessManager manager, ArrayList<CodelessProfile.EventHandler> eventHandlerTable) {
            super(manager);
            this.eventHandlerTable = eventHandlerTable;
        }
    }

    /** DSPS data was received. */
    public static class DspsRxData extends Event {
        /**
         * The notification's bytes as received, so at most one packet. Posted only while no file
         * receive is active; with echo on, the same array is also written back.
         */
        public byte[] data;

        public DspsRxData(CodelessManager manager, byte[] data) {
            super(manager);
            this.data = data;
        }
    }

    /** The app's receive flow control changed. */
    public static class DspsRxFlowControl extends Event {
        /**
         * The value the app has just set. The event is posted right after the flow-control write
         * is queued, so it may arrive before the peer receives that write.
         */
        public boolean flowOn;

        public DspsRxFlowControl(CodelessManager manager, boolean flowOn) {
            super(manager);
            this.flowOn = flowOn;
        }
    }

    /** The peer's flow control, which holds the app's sending, changed. */
    public static class DspsTxFlowControl extends Event {
        /**
         * Posted only when the peer's XON or XOFF differs from the last value; when the flow turns
         * on, held packets and waiting operations resume.
         */
        public boolean flowOn;

        public DspsTxFlowControl(CodelessManager manager, boolean flowOn) {
            super(manager);
            this.flowOn = flowOn;
        }
    }

    /** Speed figures in bytes per second (-1 while unknown); operation is null for the receive speed. */
    public static class DspsStats extends Event {
        /**
         * Typed Object so it can hold the send operation the figures belong to, or null; the
         * manager's receive speed is created with null.
         */
        public Object operation;
        public int currentSpeed;
        public int averageSpeed;

        public DspsStats(CodelessManager manager, Object operation, int currentSpeed, int averageSpeed) {
            super(manager);
            this.operation = operation;
            this.currentSpeed = currentSpeed;
            this.averageSpeed = averageSpeed;
        }
    }

    /** A file chunk was sent; chunk counts from 1. */
    public static class DspsFileChunk extends Event {
        public DspsFileSend operation;
        public int chunk;

        public DspsFileChunk(CodelessManager manager, DspsFileSend operation, int chunk) {
            super(manager);
            this.operation = operation;
            this.chunk = chunk;
        }
    }

    /** The file to send could not be read. */
    public static class DspsFileError extends Event {
        public DspsFileSend operation;

        public DspsFileError(CodelessManager manager, DspsFileSend operation) {
            super(manager);
            this.operation = operation;
        }
    }

    /** A pattern was sent; count is its running number. */
    public static class DspsPatternChunk extends Event {
        public DspsPeriodicSend operation;
        /**
         * Grows by one with each pattern sent.
         */
        public int count;

        public DspsPatternChunk(CodelessManager manager, DspsPeriodicSend operation, int count) {
            super(manager);
            this.operation = operation;
            this.count = count;
        }
    }

    /** The pattern file could not be read. */
    public static class DspsPatternFileError extends Event {
        public DspsPeriodicSend operation;

        public DspsPatternFileError(CodelessManager manager, DspsPeriodicSend operation) {
            super(manager);
            this.operation = operation;
        }
    }

    /** File bytes were received (0 right after the header). */
    public static class DspsRxFileData extends Event {
        public DspsFileReceive operation;
        /**
         * Progress is bytesReceived out of size.
         */
        public int bytesReceived;
        public int size;

        public DspsRxFileData(CodelessManager manager, DspsFileReceive operation, int bytesReceived, int size) {
            super(manager);
            this.operation = operation;
            this.bytesReceived = bytesReceived;
            this.size = size;
        }
    }

    /** A received file is complete and its CRC was checked. */
    public static class DspsRxFileCrc extends Event {
        public DspsFileReceive operation;
        /**
         * True when the computed CRC matched the file's.
         */
        public boolean ok;

        public DspsRxFileCrc(CodelessManager manager, DspsFileReceive operation, boolean ok) {
            super(manager);
            this.operation = operation;
            this.ok = ok;
        }
    }
}
