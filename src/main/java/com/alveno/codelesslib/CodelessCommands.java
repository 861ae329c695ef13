package com.alveno.codelesslib;

import com.alveno.codelesslib.CodelessProfile.BondingEntry;
import com.alveno.codelesslib.CodelessProfile.GPIO;
import com.alveno.codelesslib.command.AnalogReadCommand;
import com.alveno.codelesslib.command.BinaryExitCommand;
import com.alveno.codelesslib.command.BinaryRequestAckCommand;
import com.alveno.codelesslib.command.BinaryRequestCommand;
import com.alveno.codelesslib.command.CodelessCommand;
import com.alveno.codelesslib.command.DeviceInformationCommand;
import com.alveno.codelesslib.command.FlowControlCommand;
import com.alveno.codelesslib.command.I2cConfigCommand;
import com.alveno.codelesslib.command.I2cReadCommand;
import com.alveno.codelesslib.command.I2cScanCommand;
import com.alveno.codelesslib.command.I2cWriteCommand;
import com.alveno.codelesslib.command.IoConfigCommand;
import com.alveno.codelesslib.command.IoStatusCommand;
import com.alveno.codelesslib.command.PingCommand;
import com.alveno.codelesslib.command.ResetIoConfigCommand;
import com.alveno.codelesslib.command.SpiConfigCommand;
import com.alveno.codelesslib.command.SpiReadCommand;
import com.alveno.codelesslib.command.SpiTransferCommand;
import com.alveno.codelesslib.command.SpiWriteCommand;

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

    public void getSecurityMode() { }
    public void setSecurityMode(int mode) { }
    public void getPinCode() { }
    public void setPinCode(int pinCode) { }
    public void getBondingDatabasePersistenceStatus() { }
    public void getBondingDatabase(int index) { }
    public void setBondingDatabase(int index, BondingEntry entry) { }
    public void setBondingEntryPersistenceStatus(int index, boolean persistent) { }
    public void clearBondingDatabase() { }
    public void clearBondingDatabaseEntry(int index) { }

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

    public void getStoredCommands(int index) { }
    public void storeCommands(int index, String commands) { }
    public void playCommands(int index) { }
    public void startTimer(int timer, int index, int delay) { }
    public void stopTimer(int timer) { }
    public void getEventConfigTable() { }
    public void setEventConfig(int type, boolean status) { }
    public void getEventHandlers() { }
    public void setEventHandler(int event, String commands) { }
}
