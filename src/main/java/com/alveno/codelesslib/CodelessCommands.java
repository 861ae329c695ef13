package com.alveno.codelesslib;

import com.alveno.codelesslib.CodelessProfile.BondingEntry;
import com.alveno.codelesslib.CodelessProfile.GPIO;
import com.alveno.codelesslib.command.AnalogReadCommand;
import com.alveno.codelesslib.command.BinaryExitCommand;
import com.alveno.codelesslib.command.BinaryRequestAckCommand;
import com.alveno.codelesslib.command.BinaryRequestCommand;
import com.alveno.codelesslib.command.BondingEntryClearCommand;
import com.alveno.codelesslib.command.BondingEntryCommand;
import com.alveno.codelesslib.command.BondingEntryStatusCommand;
import com.alveno.codelesslib.command.CmdGetCommand;
import com.alveno.codelesslib.command.CmdPlayCommand;
import com.alveno.codelesslib.command.CmdStoreCommand;
import com.alveno.codelesslib.command.CodelessCommand;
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
import com.alveno.codelesslib.command.PinCodeCommand;
import com.alveno.codelesslib.command.PingCommand;
import com.alveno.codelesslib.command.ResetIoConfigCommand;
import com.alveno.codelesslib.command.SecurityModeCommand;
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

    private CodelessManager manager;

    public CodelessCommands(CodelessManager manager) {
        this.manager = manager;
    }

    /** Queues the command on the manager and returns it. */
    private <T extends CodelessCommand> T send(T command) {
        manager.sendCommand(command);
        return command;
    }

    // ---- Basic and mode commands ----

    public PingCommand ping() {
        return send(new PingCommand(manager));
    }

    public DeviceInformationCommand getDeviceInfo() {
        return send(new DeviceInformationCommand(manager));
    }

    public BinaryRequestCommand requestBinaryMode() {
        return send(new BinaryRequestCommand(manager));
    }

    public BinaryRequestAckCommand sendBinaryRequestAck() {
        return send(new BinaryRequestAckCommand(manager));
    }

    public BinaryExitCommand sendBinaryExit() {
        return send(new BinaryExitCommand(manager));
    }

    // ---- Device, BLE and Data screens ----

    public void getBluetoothAddress() { }
    public void getBatteryLevel() { }
    public void getPeerRssi() { }
    public void getPowerLevel() { }
    public void setPowerLevel(int powerLevel) { }
    public void sleep() { }
    public void awake() { }
    public void timeCursor() { }
    public void resetDevice() { }
    public void getConnectionParameters() { }
    public void setConnectionParameters(int interval, int latency, int timeout, int action) { }
    public void getMaxMtu() { }
    public void setMaxMtu(int mtu) { }
    public void getDataLength() { }
    public void setDataLength(boolean enabled, int txPacketLength, int rxPacketLength) { }
    public void getAdvertisingData() { }
    public void setAdvertisingData(byte[] data) { }
    public void getScanResponseData() { }
    public void setScanResponseData(byte[] data) { }
    public void print(String text) { }
    public void getMemContent(int index) { }
    public void setMemContent(int index, String text) { }
    public void getRandom() { }

    // ---- Security tab ----

    public SecurityModeCommand getSecurityMode() { return send(new SecurityModeCommand(manager)); }
    public SecurityModeCommand setSecurityMode(int mode) { return send(new SecurityModeCommand(manager, mode)); }
    public PinCodeCommand getPinCode() { return send(new PinCodeCommand(manager)); }
    public PinCodeCommand setPinCode(int pinCode) { return send(new PinCodeCommand(manager, pinCode)); }
    public BondingEntryStatusCommand getBondingDatabasePersistenceStatus() { return send(new BondingEntryStatusCommand(manager)); }
    public BondingEntryCommand getBondingDatabase(int index) { return send(new BondingEntryCommand(manager, index)); }
    public BondingEntryCommand setBondingDatabase(int index, BondingEntry entry) { return send(new BondingEntryCommand(manager, index, entry)); }
    public BondingEntryStatusCommand setBondingEntryPersistenceStatus(int index, boolean persistent) { return send(new BondingEntryStatusCommand(manager, index, persistent)); }
    public BondingEntryClearCommand clearBondingDatabase() { return send(new BondingEntryClearCommand(manager, BondingEntryClearCommand.ALL)); }
    public BondingEntryClearCommand clearBondingDatabaseEntry(int index) { return send(new BondingEntryClearCommand(manager, index)); }

    // ---- Peripherals screen ----

    public IoConfigCommand readIoConfig() { return send(new IoConfigCommand(manager)); }
    public IoConfigCommand setIoConfig(GPIO gpio) { return send(new IoConfigCommand(manager, gpio)); }
    public ResetIoConfigCommand resetIoConfig() { return send(new ResetIoConfigCommand(manager)); }
    public IoStatusCommand readInput(int pin) { return send(new IoStatusCommand(manager, pin)); }
    public IoStatusCommand setOutputLow(int pin) { return send(new IoStatusCommand(manager, pin, false)); }
    public IoStatusCommand setOutputHigh(int pin) { return send(new IoStatusCommand(manager, pin, true)); }
    public AnalogReadCommand readAnalogInput(int pin) { return send(new AnalogReadCommand(manager, pin)); }
    public I2cConfigCommand setI2cConfig(int addressSize, int bitrate, int registerSize) { return send(new I2cConfigCommand(manager, addressSize, bitrate, registerSize)); }
    public I2cScanCommand i2cScan() { return send(new I2cScanCommand(manager)); }
    public I2cReadCommand i2cRead(int address, int register) { return i2cRead(address, register, 1); }
    public I2cReadCommand i2cRead(int address, int register, int length) { return send(new I2cReadCommand(manager, address, register, length)); }
    public I2cWriteCommand i2cWrite(int address, int register, int value) { return send(new I2cWriteCommand(manager, address, register, value)); }
    public SpiConfigCommand readSpiConfig() { return send(new SpiConfigCommand(manager)); }
    public SpiConfigCommand setSpiConfig(int speed, int mode, int wordSize) { return send(new SpiConfigCommand(manager, speed, mode, wordSize)); }
    public SpiWriteCommand spiWrite(String hexData) { return send(SpiWriteCommand.write(manager, hexData)); }
    public SpiReadCommand spiRead(int count) { return send(new SpiReadCommand(manager, count)); }
    public SpiTransferCommand spiTransfer(String hexData) { return send(SpiTransferCommand.transfer(manager, hexData)); }
    public FlowControlCommand getFlowControl() { return send(new FlowControlCommand(manager)); }
    public FlowControlCommand setFlowControl(boolean enabled, GPIO rts, GPIO cts) { return send(new FlowControlCommand(manager, enabled, rts, cts)); }

    // ---- Events screen ----

    public CmdGetCommand getStoredCommands(int index) { return send(new CmdGetCommand(manager, index)); }
    public CmdStoreCommand storeCommands(int index, String commands) { return send(new CmdStoreCommand(manager, index, commands)); }
    public CmdPlayCommand playCommands(int index) { return send(new CmdPlayCommand(manager, index)); }
    public TimerStartCommand startTimer(int timer, int index, int delay) { return send(new TimerStartCommand(manager, timer, index, delay)); }
    public TimerStopCommand stopTimer(int timer) { return send(new TimerStopCommand(manager, timer)); }
    public EventConfigCommand getEventConfigTable() { return send(new EventConfigCommand(manager)); }
    public EventConfigCommand setEventConfig(int type, boolean status) { return send(new EventConfigCommand(manager, type, status)); }
    public EventHandlerCommand getEventHandlers() { return send(new EventHandlerCommand(manager)); }
    public EventHandlerCommand setEventHandler(int event, String commands) { return send(new EventHandlerCommand(manager, event, commands)); }
}
