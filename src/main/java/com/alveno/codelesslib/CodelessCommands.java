package com.alveno.codelesslib;

import com.alveno.codelesslib.CodelessProfile.BondingEntry;
import com.alveno.codelesslib.CodelessProfile.GPIO;
import com.alveno.codelesslib.command.AdvertisingDataCommand;
import com.alveno.codelesslib.command.BatteryLevelCommand;
import com.alveno.codelesslib.command.BinaryExitCommand;
import com.alveno.codelesslib.command.BinaryRequestAckCommand;
import com.alveno.codelesslib.command.BinaryRequestCommand;
import com.alveno.codelesslib.command.BluetoothAddressCommand;
import com.alveno.codelesslib.command.CodelessCommand;
import com.alveno.codelesslib.command.ConnectionParametersCommand;
import com.alveno.codelesslib.command.CursorCommand;
import com.alveno.codelesslib.command.DataLengthEnableCommand;
import com.alveno.codelesslib.command.DeviceInformationCommand;
import com.alveno.codelesslib.command.MaxMtuCommand;
import com.alveno.codelesslib.command.MemoryContentCommand;
import com.alveno.codelesslib.command.PingCommand;
import com.alveno.codelesslib.command.PowerLevelCommand;
import com.alveno.codelesslib.command.PrintCommand;
import com.alveno.codelesslib.command.RandomNumberCommand;
import com.alveno.codelesslib.command.ResetCommand;
import com.alveno.codelesslib.command.RssiCommand;
import com.alveno.codelesslib.command.ScanResponseDataCommand;
import com.alveno.codelesslib.command.SleepCommand;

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

    public BluetoothAddressCommand getBluetoothAddress() { return send(new BluetoothAddressCommand(manager)); }
    public BatteryLevelCommand getBatteryLevel() { return send(new BatteryLevelCommand(manager)); }
    public RssiCommand getPeerRssi() { return send(new RssiCommand(manager)); }
    public PowerLevelCommand getPowerLevel() { return send(new PowerLevelCommand(manager)); }
    public PowerLevelCommand setPowerLevel(int powerLevel) { return send(new PowerLevelCommand(manager, powerLevel)); }
    public SleepCommand sleep() { return send(new SleepCommand(manager, true)); }
    public SleepCommand awake() { return send(new SleepCommand(manager, false)); }
    public CursorCommand timeCursor() { return send(new CursorCommand(manager)); }
    public ResetCommand resetDevice() { return send(new ResetCommand(manager)); }
    public ConnectionParametersCommand getConnectionParameters() { return send(new ConnectionParametersCommand(manager)); }
    public ConnectionParametersCommand setConnectionParameters(int interval, int latency, int timeout, int action) { return send(new ConnectionParametersCommand(manager, interval, latency, timeout, action)); }
    public MaxMtuCommand getMaxMtu() { return send(new MaxMtuCommand(manager)); }
    public MaxMtuCommand setMaxMtu(int mtu) { return send(new MaxMtuCommand(manager, mtu)); }
    public DataLengthEnableCommand getDataLength() { return send(new DataLengthEnableCommand(manager)); }
    public DataLengthEnableCommand setDataLength(boolean enabled, int txPacketLength, int rxPacketLength) { return send(new DataLengthEnableCommand(manager, enabled, txPacketLength, rxPacketLength)); }
    public AdvertisingDataCommand getAdvertisingData() { return send(new AdvertisingDataCommand(manager)); }
    public AdvertisingDataCommand setAdvertisingData(byte[] data) { return send(new AdvertisingDataCommand(manager, data)); }
    public ScanResponseDataCommand getScanResponseData() { return send(new ScanResponseDataCommand(manager)); }
    public ScanResponseDataCommand setScanResponseData(byte[] data) { return send(new ScanResponseDataCommand(manager, data)); }
    public PrintCommand print(String text) { return send(PrintCommand.print(manager, text)); }
    public MemoryContentCommand getMemContent(int index) { return send(new MemoryContentCommand(manager, index)); }
    public MemoryContentCommand setMemContent(int index, String text) { return send(new MemoryContentCommand(manager, index, text)); }
    public RandomNumberCommand getRandom() { return send(new RandomNumberCommand(manager)); }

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

    public void readIoConfig() { }
    public void setIoConfig(GPIO gpio) { }
    public void resetIoConfig() { }
    public void readInput(int pin) { }
    public void setOutputLow(int pin) { }
    public void setOutputHigh(int pin) { }
    public void readAnalogInput(int pin) { }
    public void setI2cConfig(int addressSize, int bitrate, int registerSize) { }
    public void i2cScan() { }
    public void i2cRead(int address, int register) { }
    public void i2cRead(int address, int register, int length) { }
    public void i2cWrite(int address, int register, int value) { }
    public void readSpiConfig() { }
    public void setSpiConfig(int speed, int mode, int wordSize) { }
    public void spiWrite(String hexData) { }
    public void spiRead(int count) { }
    public void spiTransfer(String hexData) { }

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
