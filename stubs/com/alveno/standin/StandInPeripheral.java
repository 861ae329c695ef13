package com.alveno.standin;

import static com.alveno.codelesslib.CodelessProfile.Uuid.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * A stand-in for the BLE peripheral. Under Robolectric it attaches to
 * the shadow of the BluetoothDevice at an address; when the app connects, it offers the Codeless,
 * DSPS and Device Information services, sees the app's writes through a wrapper of the app's GATT
 * callback, and answers from its own small state through onCharacteristicChanged on the main
 * looper. It reads the command lines with its own code, never the library's.
 * <p>
 * Each area of commands lives in a file of its own, whose constructor registers its handlers.
 */
public class StandInPeripheral {

    /** A command handler: gets the text after '=' (null when none), returns the reply lines before OK. */
    public interface Command {
        List<String> run(String args) throws Failure;
    }

    /** Makes a handler answer "EC&lt;code&gt;: &lt;message&gt;" and "ERROR". */
    public static class Failure extends Exception {
        public final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final String address;
    /** Ids answered with "EC5: Invalid command", as those with no handler. */
    public final Set<String> unknown = new HashSet<>();
    /** The command lines received. */
    public final List<String> received = new ArrayList<>();
    /** The app's writes on DSPS_FLOW_CONTROL. */
    public final List<Integer> flowWrites = new ArrayList<>();
    /** Gets the data written on DSPS_SERVER_RX. */
    public Consumer<byte[]> dataListener;
    /** Gets the app's flow-control writes. */
    public Consumer<Integer> flowListener;
    public final StandInDsps dspsData;
    /** The services offered (set before the app connects). */
    public boolean codeless = true, dsps = true;
    public boolean commandMode = true;
    public String model = "StandIn-585";
    public String firmware = "CodelessStandIn v1.0.0";
    public String softwareRevision = "6.0.14";

    private final Map<String, Command> commands = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic outbound, mode, tx, flow;

    /** Attaches a new stand-in to the device at the address. */
    public static StandInPeripheral install(String address) {
        StandInPeripheral peer = new StandInPeripheral(address);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(peer::attach);
        return peer;
    }

    public StandInPeripheral(String address) {
        this.address = address;
        register("", args -> Collections.emptyList());
        register("I", args -> Arrays.asList(model, firmware));
        register("BINREQ", args -> setMode(false));
        register("BINREQACK", args -> setMode(false));
        register("BINREQEXIT", args -> setMode(true));
        register("BINREQEXITACK", args -> Collections.emptyList());
        new StandInSecurity(this);
        new StandInEvents(this);
        new StandInDevice(this);
        new StandInPeripherals(this);
        dspsData = new StandInDsps(this);
    }

    /** The failure of arguments that a command can't take. */
    static Failure invalid() {
        return new Failure(1, "Invalid arguments");
    }

    /** The number in a text, within min and max, or the invalid-arguments failure. */
    static int number(String text, int min, int max) throws Failure {
        try {
            int number = Integer.parseInt(text.trim());
            if (number >= min && number <= max)
                return number;
        } catch (RuntimeException e) {
            // Not a number, or none
        }
        throw invalid();
    }

    /** Registers the handler of the command named id after "AT+" ("I" for ATI, "" for AT). */
    public void register(String id, Command handler) {
        commands.put(id, handler);
    }

    /** Runs one command line and returns its whole reply, OK or ERROR included. */
    public List<String> run(String line) {
        List<String> reply = new ArrayList<>();
        try {
            if (!line.toUpperCase().startsWith("AT"))
                throw new Failure(4, "Invalid prefix");
            String command = line.substring(line.startsWith("+", 2) ? 3 : 2);
            int equals = command.indexOf('=');
            String id = (equals == -1 ? command : command.substring(0, equals)).toUpperCase();
            Command handler = unknown.contains(id) ? null : commands.get(id);
            if (handler == null)
                throw new Failure(5, "Invalid command");
            if (!commandMode && !id.startsWith("BINREQ"))
                throw new Failure(3, "Operation not allowed");
            reply.addAll(handler.run(equals == -1 ? null : command.substring(equals + 1)));
            reply.add("OK");
        } catch (Failure failure) {
            reply.add("EC" + failure.code + ": " + failure.getMessage());
            reply.add("ERROR");
        }
        return reply;
    }

    /** Sends lines of its own. */
    public void sendLine(String... lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines)
            text.append(line).append("\r\n");
        // In notifications of 20 bytes, as with the default MTU: lines get split
        byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i += 20)
            notify(outbound, Arrays.copyOfRange(data, i, Math.min(i + 20, data.length)));
    }

    public void sendData(byte[] data) {
        notify(tx, data);
    }

    /** Notifies its flow control: XON (1) or XOFF (2). */
    public void setFlow(boolean on) {
        notify(flow, new byte[] { (byte) (on ? 1 : 2) });
    }

    /** Switches its mode and notifies it. */
    public List<String> setMode(boolean command) {
        commandMode = command;
        notify(mode, new byte[] { (byte) (command ? 1 : 0) });
        return Collections.emptyList();
    }

    /** Asks the app for binary mode. */
    public void requestBinaryMode() {
        sendLine("AT+BINREQ");
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** The GATT connection the app opened. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
    }

    private void onWrite(UUID uuid, byte[] value) {
        if (uuid.equals(CODELESS_INBOUND)) {
            String line = new String(value, StandardCharsets.UTF_8);
            received.add(line);
            sendLine(run(line).toArray(new String[0]));
        } else if (uuid.equals(DSPS_SERVER_RX) && dataListener != null) {
            dataListener.accept(value);
        } else if (uuid.equals(DSPS_FLOW_CONTROL)) {
            flowWrites.add(value[0] & 0xff);
            if (flowListener != null)
                flowListener.accept(value[0] & 0xff);
        }
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void attach(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        if (codeless) {
            BluetoothGattService service = new BluetoothGattService(CODELESS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            add(service, CODELESS_INBOUND, write);
            outbound = add(service, CODELESS_OUTBOUND, notify);
            mode = add(service, CODELESS_MODE, notify | BluetoothGattCharacteristic.PROPERTY_READ);
            mode.setValue(new byte[] { (byte) (commandMode ? 1 : 0) });
            shadow.addDiscoverableService(service);
        }
        if (dsps) {
            BluetoothGattService service = new BluetoothGattService(DSPS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            tx = add(service, DSPS_SERVER_TX, notify);
            add(service, DSPS_SERVER_RX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            flow = add(service, DSPS_FLOW_CONTROL, notify | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            shadow.addDiscoverableService(service);
        }
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFORMATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(info, SOFTWARE_REVISION_STRING, BluetoothGattCharacteristic.PROPERTY_READ).setValue(softwareRevision);
        shadow.addDiscoverableService(info);
        handler.post(() -> shadow.notifyConnection(address));
    }

    /** Wraps the app's GATT callback: passes every call on, and answers the app's writes after it. */
    @SuppressWarnings("deprecation")
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            byte[] value = characteristic.getValue();
            handler.post(() -> onWrite(characteristic.getUuid(), value));
        }
    }
}
