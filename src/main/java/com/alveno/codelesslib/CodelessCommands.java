/*
 * Turns each app request into a command object bound to the manager and queues it through one
 * private helper, so every public method is one construction plus a call to send. A setting's
 * getter and setter use the same command class, and the two differ only in which constructor
 * receives values. Each method returns as soon as the command is queued, before the peer answers.
 * Commands are written in the order the calls are made. Results arrive later as events on the bus
 * rather than as return values.
 */
package com.alveno.codelesslib;

import com.alveno.codelesslib.CodelessProfile.BondingEntry;
import com.alveno.codelesslib.CodelessProfile.GPIO;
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

/**
 * The command factory: each method builds a command from its values and queues it on the
 * manager, which sends one command at a time. The replies come back as {@link CodelessEvent}s.
 */
public class CodelessCommands {

    /**
     * The manager every command is built with and queued on; the constructor sets it once and
     * nothing replaces it.
     */
    private CodelessManager manager;

    /**
     * CodelessManager creates one of these in its own constructor, passing itself; another
     * instance built on the same manager feeds the same command queue.
     */
    public CodelessCommands(CodelessManager manager) {
        this.manager = manager;
    }

    /** Queues the command on the manager and returns it. */
    private <T extends CodelessCommand> T send(T command) {
        // sendCommand adds the command to the manager's queue and starts writing it at once only
        // when no command is in flight. The returned object may therefore already be on its way or
        // still waiting behind others.
        manager.sendCommand(command);
        // The same object is returned, typed as its own class through T, so callers can keep it
        // and inspect it without a cast.
        return command;
    }

    // ---- Basic and mode commands ----

    public PingCommand ping() {
        // Built with the manager alone, like every read-only request below; no values travel with
        // it.
        return send(new PingCommand(manager));
    }

    public DeviceInformationCommand getDeviceInfo() {
        return send(new DeviceInformationCommand(manager));
    }

    /**
     * CodelessManager.setMode(false) goes through here to ask the peer to switch to binary mode.
     */
    public BinaryRequestCommand requestBinaryMode() {
        return send(new BinaryRequestCommand(manager));
    }

    /**
     * CodelessManager.acceptBinaryModeRequest uses this after the peer's own request has arrived
     * as a BinaryModeRequest event.
     */
    public BinaryRequestAckCommand sendBinaryRequestAck() {
        return send(new BinaryRequestAckCommand(manager));
    }

    /**
     * CodelessManager.setMode(true) goes through here to bring the peer back to command mode.
     */
    public BinaryExitCommand sendBinaryExit() {
        return send(new BinaryExitCommand(manager));
    }

    // ---- Device, BLE and Data screens ----

    public BluetoothAddressCommand getBluetoothAddress() { return send(new BluetoothAddressCommand(manager)); }
    public BatteryLevelCommand getBatteryLevel() { return send(new BatteryLevelCommand(manager)); }
    public RssiCommand getPeerRssi() { return send(new RssiCommand(manager)); }
    public PowerLevelCommand getPowerLevel() { return send(new PowerLevelCommand(manager)); }
    /**
     * The two-argument constructor marks this as a set; the value is passed on without any range
     * check here.
     */
    public PowerLevelCommand setPowerLevel(int powerLevel) { return send(new PowerLevelCommand(manager, powerLevel)); }
    /**
     * Sleep and awake share SleepCommand; the boolean is true to sleep and false to wake.
     */
    public SleepCommand sleep() { return send(new SleepCommand(manager, true)); }
    public SleepCommand awake() { return send(new SleepCommand(manager, false)); }
    public CursorCommand timeCursor() { return send(new CursorCommand(manager)); }
    public ResetCommand resetDevice() { return send(new ResetCommand(manager)); }
    public ConnectionParametersCommand getConnectionParameters() { return send(new ConnectionParametersCommand(manager)); }
    /**
     * The four values go to the command unchanged and in this order; nothing here checks that they
     * fit together.
     */
    public ConnectionParametersCommand setConnectionParameters(int interval, int latency, int timeout, int action) { return send(new ConnectionParametersCommand(manager, interval, latency, timeout, action)); }
    public MaxMtuCommand getMaxMtu() { return send(new MaxMtuCommand(manager)); }
    public MaxMtuCommand setMaxMtu(int mtu) { return send(new MaxMtuCommand(manager, mtu)); }
    public DataLengthEnableCommand getDataLength() { return send(new DataLengthEnableCommand(manager)); }
    /**
     * The packet lengths are passed on together with the enabled flag, even when the flag is
     * false.
     */
    public DataLengthEnableCommand setDataLength(boolean enabled, int txPacketLength, int rxPacketLength) { return send(new DataLengthEnableCommand(manager, enabled, txPacketLength, rxPacketLength)); }
    public AdvertisingDataCommand getAdvertisingData() { return send(new AdvertisingDataCommand(manager)); }
    /**
     * Reading and setting advertising data share one class, and the byte-array constructor selects
     * the set.
     */
    public AdvertisingDataCommand setAdvertisingData(byte[] data) { return send(new AdvertisingDataCommand(manager, data)); }
    public ScanResponseDataCommand getScanResponseData() { return send(new ScanResponseDataCommand(manager)); }
    public ScanResponseDataCommand setScanResponseData(byte[] data) { return send(new ScanResponseDataCommand(manager, data)); }
    /**
     * Print goes through a static factory on PrintCommand instead of a constructor, as the SPI
     * write and transfer below do.
     */
    public PrintCommand print(String text) { return send(PrintCommand.print(manager, text)); }
    public MemoryContentCommand getMemContent(int index) { return send(new MemoryContentCommand(manager, index)); }
    /**
     * index picks the memory slot; passing the same index to getMemContent reads the text back.
     */
    public MemoryContentCommand setMemContent(int index, String text) { return send(new MemoryContentCommand(manager, index, text)); }
    public RandomNumberCommand getRandom() { return send(new RandomNumberCommand(manager)); }

    // ---- Security tab ----

    public SecurityModeCommand getSecurityMode() { return send(new SecurityModeCommand(manager)); }
    /**
     * mode is passed as a plain int; this class does not limit it to known values.
     */
    public SecurityModeCommand setSecurityMode(int mode) { return send(new SecurityModeCommand(manager, mode)); }
    public PinCodeCommand getPinCode() { return send(new PinCodeCommand(manager)); }
    /**
     * pinCode travels as an int, so leading zeros are not part of the value.
     */
    public PinCodeCommand setPinCode(int pinCode) { return send(new PinCodeCommand(manager, pinCode)); }
    public BondingEntryStatusCommand getBondingDatabasePersistenceStatus() { return send(new BondingEntryStatusCommand(manager)); }
    public BondingEntryCommand getBondingDatabase(int index) { return send(new BondingEntryCommand(manager, index)); }
    /**
     * Writes entry into the database slot at index; getBondingDatabase with the same index reads
     * it back.
     */
    public BondingEntryCommand setBondingDatabase(int index, BondingEntry entry) { return send(new BondingEntryCommand(manager, index, entry)); }
    /**
     * Same class as getBondingDatabasePersistenceStatus; the constructor that takes an index and a
     * flag turns it into a set.
     */
    public BondingEntryStatusCommand setBondingEntryPersistenceStatus(int index, boolean persistent) { return send(new BondingEntryStatusCommand(manager, index, persistent)); }
    /**
     * Clearing everything reuses the single-entry command, with its ALL constant as the index, so
     * both clear methods produce the same command type.
     */
    public BondingEntryClearCommand clearBondingDatabase() { return send(new BondingEntryClearCommand(manager, BondingEntryClearCommand.ALL)); }
    public BondingEntryClearCommand clearBondingDatabaseEntry(int index) { return send(new BondingEntryClearCommand(manager, index)); }

    // ---- Peripherals screen ----

    public IoConfigCommand readIoConfig() { return send(new IoConfigCommand(manager)); }
    /**
     * The GPIO object carries both the pin and the function to give it.
     */
    public IoConfigCommand setIoConfig(GPIO gpio) { return send(new IoConfigCommand(manager, gpio)); }
    public ResetIoConfigCommand resetIoConfig() { return send(new ResetIoConfigCommand(manager)); }
    /**
     * readInput and the two output setters share IoStatusCommand: no level means a read, false
     * sets the pin low and true sets it high.
     */
    public IoStatusCommand readInput(int pin) { return send(new IoStatusCommand(manager, pin)); }
    public IoStatusCommand setOutputLow(int pin) { return send(new IoStatusCommand(manager, pin, false)); }
    public IoStatusCommand setOutputHigh(int pin) { return send(new IoStatusCommand(manager, pin, true)); }
    public AnalogReadCommand readAnalogInput(int pin) { return send(new AnalogReadCommand(manager, pin)); }
    public I2cConfigCommand setI2cConfig(int addressSize, int bitrate, int registerSize) { return send(new I2cConfigCommand(manager, addressSize, bitrate, registerSize)); }
    public I2cScanCommand i2cScan() { return send(new I2cScanCommand(manager)); }
    /**
     * Convenience overload that passes length 1 to the three-argument form, so both overloads go
     * through the same send.
     */
    public I2cReadCommand i2cRead(int address, int register) { return i2cRead(address, register, 1); }
    public I2cReadCommand i2cRead(int address, int register, int length) { return send(new I2cReadCommand(manager, address, register, length)); }
    public I2cWriteCommand i2cWrite(int address, int register, int value) { return send(new I2cWriteCommand(manager, address, register, value)); }
    public SpiConfigCommand readSpiConfig() { return send(new SpiConfigCommand(manager)); }
    public SpiConfigCommand setSpiConfig(int speed, int mode, int wordSize) { return send(new SpiConfigCommand(manager, speed, mode, wordSize)); }
    /**
     * The hex text is handed to the SpiWriteCommand.write factory; any parsing of it happens
     * there, not here.
     */
    public SpiWriteCommand spiWrite(String hexData) { return send(SpiWriteCommand.write(manager, hexData)); }
    public SpiReadCommand spiRead(int count) { return send(new SpiReadCommand(manager, count)); }
    /**
     * Same shape as spiWrite, but built through SpiTransferCommand.transfer.
     */
    public SpiTransferCommand spiTransfer(String hexData) { return send(SpiTransferCommand.transfer(manager, hexData)); }
    public FlowControlCommand getFlowControl() { return send(new FlowControlCommand(manager)); }
    /**
     * The RTS and CTS pins are passed with the enabled flag; how they are treated when it is false
     * is up to the command class.
     */
    public FlowControlCommand setFlowControl(boolean enabled, GPIO rts, GPIO cts) { return send(new FlowControlCommand(manager, enabled, rts, cts)); }

    // ---- Events screen ----

    public CmdGetCommand getStoredCommands(int index) { return send(new CmdGetCommand(manager, index)); }
    /**
     * commands is one string stored in slot index; getStoredCommands and playCommands with the
     * same index address that slot.
     */
    public CmdStoreCommand storeCommands(int index, String commands) { return send(new CmdStoreCommand(manager, index, commands)); }
    public CmdPlayCommand playCommands(int index) { return send(new CmdPlayCommand(manager, index)); }
    /**
     * timer selects the timer, index the stored-command slot and delay the wait; all three pass
     * through unchanged.
     */
    public TimerStartCommand startTimer(int timer, int index, int delay) { return send(new TimerStartCommand(manager, timer, index, delay)); }
    public TimerStopCommand stopTimer(int timer) { return send(new TimerStopCommand(manager, timer)); }
    public EventConfigCommand getEventConfigTable() { return send(new EventConfigCommand(manager)); }
    /**
     * type and status set one entry of the event configuration, which getEventConfigTable reads
     * back as a whole.
     */
    public EventConfigCommand setEventConfig(int type, boolean status) { return send(new EventConfigCommand(manager, type, status)); }
    public EventHandlerCommand getEventHandlers() { return send(new EventHandlerCommand(manager)); }
    /**
     * Binds the command text to event; getEventHandlers reads all the bindings back.
     */
    public EventHandlerCommand setEventHandler(int event, String commands) { return send(new EventHandlerCommand(manager, event, commands)); }
}
