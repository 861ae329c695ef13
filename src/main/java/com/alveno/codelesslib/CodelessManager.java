package com.alveno.codelesslib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;

import com.alveno.codelesslib.command.CodelessCommand;
import com.alveno.codelesslib.dsps.DspsFileReceive;
import com.alveno.codelesslib.dsps.DspsFileSend;
import com.alveno.codelesslib.dsps.DspsPeriodicSend;
import com.alveno.codelesslib.misc.RuntimePermissionChecker;

import java.util.UUID;

/**
 * Manages the connection to one Codeless/DSPS peripheral. (Skeleton: to be written.)
 */
public class CodelessManager {

    private Context context;
    private BluetoothDevice device;
    private CodelessCommands commandFactory;

    public CodelessManager(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
        commandFactory = new CodelessCommands(this);
    }

    public static boolean checkPermissions(RuntimePermissionChecker checker, RuntimePermissionChecker.PermissionRequestCallback callback) { return true; }

    public void connect() { }
    public void disconnect() { }
    public boolean isDisconnected() { return false; }
    public BluetoothDevice getDevice() { return device; }
    public boolean servicesDiscovered() { return false; }
    public boolean codelessSupport() { return false; }
    public boolean dspsSupport() { return false; }
    public boolean hasDeviceInfo(UUID uuid) { return false; }
    public void readDeviceInfo(UUID uuid) { }
    public boolean isReady() { return false; }
    public void getRssi() { }
    public boolean commandMode() { return true; }
    public boolean binaryMode() { return false; }
    public void setMode(boolean command) { }
    public void acceptBinaryModeRequest() { }
    public CodelessCommands getCommandFactory() { return commandFactory; }
    public void sendCommand(CodelessCommand command) { }
    public void sendCommand(String text) { }

    public void sendDspsData(String data) { }
    public void sendDspsHexData(String hex) { }
    public void sendDspsData(byte[] data) { }
    public boolean isDspsTxFlowOn() { return true; }
    public boolean isDspsRxFlowOn() { return true; }
    public void setDspsRxFlowOn(boolean on) { }
    public boolean getDspsEcho() { return false; }
    public void setDspsEcho(boolean echo) { }
    public int getDspsRxSpeed() { return -1; }
    public DspsFileSend sendFile(Uri uri, int chunkSize, int period) { return null; }
    public DspsPeriodicSend sendPattern(Uri uri, int chunkSize, int period) { return null; }
    public DspsFileReceive receiveFile() { return null; }
    public DspsFileReceive getDspsFileReceive() { return null; }
}
