/*
 * Drives one peripheral from connect to disconnect. connect() opens GATT, and the connected state
 * starts discovery. Discovery records the Codeless, DSPS and Device Information characteristics,
 * then queues notification setup, an MTU request and a mode read, ending with Ready. Two queues
 * run side by side: the GATT queue advances only from GATT callbacks or operations that need none.
 * The command queue advances only when the peer's final OK or ERROR arrives or a write fails, and
 * each command's write itself passes through the GATT queue. Codeless notifications are split into
 * lines for the command engine, while DSPS notifications feed the active file receive or
 * DspsRxData.
 */
package com.alveno.codelesslib;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alveno.codelesslib.CodelessProfile.CommandID;
import com.alveno.codelesslib.CodelessProfile.Line;
import com.alveno.codelesslib.CodelessProfile.LineType;
import com.alveno.codelesslib.command.CodelessCommand;
import com.alveno.codelesslib.command.CustomCommand;
import com.alveno.codelesslib.dsps.DspsFileReceive;
import com.alveno.codelesslib.dsps.DspsFileSend;
import com.alveno.codelesslib.dsps.DspsPeriodicSend;
import com.alveno.codelesslib.dsps.DspsSpeed;
import com.alveno.codelesslib.misc.RuntimePermissionChecker;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * Manages the connection to one Codeless/DSPS peripheral: the GATT connection, service discovery
 * and initialization, the peer's mode, the Codeless command engine and the DSPS data. It posts a
 * {@link CodelessEvent} on the default EventBus for everything that happens.
 * <p>
 * The GATT callbacks are handed to the main looper, so that the manager's state is only touched on
 * the main thread. GATT operations run one at a time ({@link #queueGattOperation}); commands too:
 * the next command is written once the current one got the peer's OK or error.
 */
public class CodelessManager {

    private static final String TAG = "CodelessManager";
    /**
     * The MTU requested after discovery; onMtuChanged stores whatever size is actually granted.
     */
    private static final int MTU = 247;

    /** A GATT operation: starts it and returns true when its callback will follow. */
    interface GattOperation {
        /**
         * Returning false tells the queue that no callback will come, so it starts the next
         * operation at once. Returning true parks the queue until a callback calls
         * nextGattOperation.
         */
        boolean start();
    }

    private Context context;
    private BluetoothDevice device;
    private CodelessCommands commandFactory;
    /**
     * Bound to the main looper; every GATT callback and every resumed DSPS operation is posted
     * here.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by connect() and null until then; disconnect() does nothing while it is null.
     */
    private BluetoothGatt gatt;
    /**
     * Starting disconnected makes a fresh manager report isDisconnected before connect() is
     * called.
     */
    private int state = BluetoothProfile.STATE_DISCONNECTED;
    private boolean servicesDiscovered;
    private boolean ready;
    /**
     * Set to true when discovery finds Codeless, then updated by the mode read and by mode
     * notifications.
     */
    private boolean commandMode;
    private ArrayDeque<GattOperation> gattQueue = new ArrayDeque<>();
    /**
     * True while an operation waits for its callback; onDisconnected clears it so the queue can
     * start again.
     */
    private boolean gattBusy;
    /**
     * Each command's text is written here; it stays null when the peer has no Codeless service,
     * which is what codelessSupport tests.
     */
    private BluetoothGattCharacteristic codelessInbound;
    private BluetoothGattCharacteristic codelessOutbound;
    private BluetoothGattCharacteristic codelessMode;
    private BluetoothGattService deviceInfoService;
    // DSPS characteristics: data to the peer, data from it, flow control (null when absent)
    BluetoothGattCharacteristic dspsServerRx;
    BluetoothGattCharacteristic dspsServerTx;
    BluetoothGattCharacteristic dspsFlowControl;
    /** The negotiated MTU. */
    int mtu = 23;
    // Command engine
    private ArrayDeque<CodelessCommand> commandQueue = new ArrayDeque<>();
    /**
     * The command in flight, whose reply lines are being collected. It is null when idle, which
     * makes incoming lines count as the peer's own.
     */
    private CodelessCommand command;
    /**
     * The last numbered error line seen during the current command; reset for each command and
     * reported when the final ERROR arrives.
     */
    private String commandErrorLine;
    private int commandErrorCode;
    /**
     * Holds notification text that no CRLF has ended yet, carried across notifications.
     */
    private StringBuilder inbound = new StringBuilder();

    public CodelessManager(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
        // Built here with this manager, so getCommandFactory always returns the same instance.
        commandFactory = new CodelessCommands(this);
    }

    /**
     * Checks the BLE permissions of the running API level (BLUETOOTH_SCAN and BLUETOOTH_CONNECT from
     * API 31, ACCESS_FINE_LOCATION below). Returns true when all are granted; otherwise requests
     * them and the callback gets the result.
     */
    public static boolean checkPermissions(RuntimePermissionChecker checker, RuntimePermissionChecker.PermissionRequestCallback callback) {
        // From API 31 (S), the scan and connect permissions replace the location permission
        // required below that level.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }
                : new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        return checker.checkPermissions(permissions, null, callback);
    }

    public void connect() {
        Log.d(TAG, "Connect " + device.getAddress());
        // TRANSPORT_LE, which exists from API 23 (M), forces an LE connection on dual-mode
        // devices; older levels use the overload without it. autoConnect is false, so this is a
        // direct connection attempt.
        gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(context, false, callback);
        // Set as soon as connectGatt returns; the event lets listeners show a connecting state
        // before any callback arrives.
        state = BluetoothProfile.STATE_CONNECTING;
        EventBus.getDefault().post(new CodelessEvent.Connection(this));
    }

    public void disconnect() {
        if (gatt == null)
            return;
        gatt.disconnect();
        // close() releases the client right away, so a disconnection callback may never come;
        // onDisconnected is therefore called directly.
        gatt.close();
        onDisconnected();
    }

    public boolean isDisconnected() {
        return state == BluetoothProfile.STATE_DISCONNECTED;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean servicesDiscovered() {
        return servicesDiscovered;
    }

    public boolean codelessSupport() {
        // Codeless support is judged by the inbound characteristic alone.
        return codelessInbound != null;
    }

    public boolean dspsSupport() {
        // DSPS support is judged by the characteristic the app writes data to.
        return dspsServerRx != null;
    }

    public boolean hasDeviceInfo(UUID uuid) {
        return deviceInfoService != null && deviceInfoService.getCharacteristic(uuid) != null;
    }

    /** Reads a Device Information characteristic: posts {@link CodelessEvent.DeviceInfo}. */
    public void readDeviceInfo(UUID uuid) {
        // The characteristic is looked up at call time, so deviceInfoService must be set, meaning
        // discovery is done and hasDeviceInfo(uuid) is true. The result arrives through
        // onCharacteristicRead.
        BluetoothGattCharacteristic characteristic = deviceInfoService.getCharacteristic(uuid);
        queueGattOperation(() -> gatt.readCharacteristic(characteristic));
    }

    public boolean isReady() {
        return ready;
    }

    /** Reads the link's RSSI: posts {@link CodelessEvent.Rssi}. */
    public void getRssi() {
        // The result is posted from onReadRemoteRssi, which also advances the queue.
        queueGattOperation(() -> gatt.readRemoteRssi());
    }

    public boolean commandMode() {
        return commandMode;
    }

    public boolean binaryMode() {
        return !commandMode;
    }

    /** Asks the peer to enter command mode (AT+BINREQEXIT) or binary mode (AT+BINREQ). */
    public void setMode(boolean command) {
        // Mode changes are commands too: they wait in the command queue behind earlier commands,
        // and a Mode event follows once the peer's mode notification changes.
        if (command)
            commandFactory.sendBinaryExit();
        else
            commandFactory.requestBinaryMode();
    }

    /** Accepts the peer's request for binary mode (AT+BINREQACK). */
    public void acceptBinaryModeRequest() {
        commandFactory.sendBinaryRequestAck();
    }

    public CodelessCommands getCommandFactory() {
        return commandFactory;
    }

    /** Queues a command: it is written when the commands before it completed. */
    public void sendCommand(CodelessCommand command) {
        // Always appended; sendNextCommand starts it only when no command is in flight.
        commandQueue.add(command);
        if (this.command == null)
            sendNextCommand();
    }

    /**
     * Sends a typed line: as the command class that commandMap gives for the command's name, so
     * that its reply posts the command's events, or as a {@link CustomCommand}.
     */
    public void sendCommand(String text) {
        // parse picks the class, after which the result follows the same path as commands from the
        // factory.
        sendCommand(CodelessCommand.parse(this, text));
    }

    private void sendNextCommand() {
        // poll returns null on an empty queue, which leaves command null so that the next
        // sendCommand starts at once.
        command = commandQueue.poll();
        if (command == null)
            return;
        // Error state belongs to one command; clearing it here keeps a previous command's error
        // line from being reported for this one.
        commandErrorLine = null;
        commandErrorCode = 0;
        String text = command.getText();
        Log.d(TAG, "Command: " + text);
        // The outbound line is posted when the write is queued, which may be before it reaches the
        // peer.
        postLine(text, LineType.OutboundCommand);
        // The write waits in the GATT queue behind any DSPS or setup operations ahead of it.
        queueGattOperation(() -> {
            if (write(codelessInbound, text.getBytes(StandardCharsets.UTF_8)))
                return true;
            // A write that cannot start fails the command immediately. Returning false then lets
            // the GATT queue continue without waiting for a callback.
            commandFailed(CodelessProfile.GATT_OPERATION_ERROR);
            return false;
        });
    }

    private void commandFailed(String error) {
        // The failed command stops being current before its error is reported.
        CodelessCommand failed = command;
        command = null;
        // A command that is already complete is not reported a second time.
        if (!failed.isComplete())
            failed.onError(0, error);
        // The queue carries on after a failure, so one failed write does not hold up the commands
        // behind it.
        sendNextCommand();
    }

    /** Handles a line of the peer's (without its "\r\n"). */
    void onLine(String text) {
        // Matched before branching because both branches test it.
        Matcher error = CodelessProfile.ERROR_LINE.matcher(text);
        // With no command in flight, the line cannot be part of a reply.
        if (command == null) {
            // A line of the peer's own: a command to the app, or output
            if (text.startsWith("AT")) {
                postLine(text, LineType.InboundCommand);
                String peerCommand = CodelessProfile.removeCommandPrefix(text);
                // BINREQ must match exactly, while PRINT= is only a prefix; substring(6) drops its
                // six characters. Other AT lines from the peer are only shown.
                if (peerCommand.equals(CommandID.BINREQ.name()))
                    EventBus.getDefault().post(new CodelessEvent.BinaryModeRequest(this));
                else if (peerCommand.startsWith(CommandID.PRINT + "="))
                    EventBus.getDefault().post(new CodelessEvent.Print(this, peerCommand.substring(6)));
            } else if (text.equals(CodelessProfile.OK)) {
                postLine(text, LineType.InboundOK);
            } else if (error.matches()) {
                postLine(text, LineType.InboundError);
                // An unsolicited numbered error raises an Error event carrying its code, in
                // addition to being shown.
                EventBus.getDefault().post(new CodelessEvent.Error(this, Integer.parseInt(error.group(1))));
            } else {
                // A bare ERROR has no code, so it is shown as an error without an event; any other
                // text counts as output.
                postLine(text, text.equals(CodelessProfile.ERROR) ? LineType.InboundError : LineType.InboundResponse);
            }
            return;
        }
        // Kept in a local because command is cleared before the callbacks run.
        CodelessCommand current = command;
        boolean ok = text.equals(CodelessProfile.OK);
        // Only an exact OK or ERROR ends a reply; numbered error lines do not.
        if (ok || text.equals(CodelessProfile.ERROR)) {
            // The reply's end; a command that could not read its reply is complete already
            postLine(text, ok ? LineType.InboundOK : LineType.InboundError);
            // Cleared before onSuccess or onError, so the command no longer counts as in flight
            // while they run.
            command = null;
            // For example, an error line with code 5 followed by ERROR reports code 5 with that
            // error line's text. A bare ERROR reports code 0 and the text ERROR, and an OK after
            // an error line still counts as success.
            if (ok && !current.isComplete())
                current.onSuccess();
            else if (!current.isComplete())
                current.onError(commandErrorCode, commandErrorLine != null ? commandErrorLine : text);
            // The next command starts only after this one has been finished.
            sendNextCommand();
        } else if (error.matches()) {
            postLine(text, LineType.InboundError);
            // Saved rather than reported, because the reply is only over at the final OK or ERROR.
            commandErrorLine = text;
            commandErrorCode = Integer.parseInt(error.group(1));
        } else {
            postLine(text, LineType.InboundResponse);
            // Lines reach parseResponse only while the command still expects them and is valid;
            // other lines are just shown.
            if (!current.isComplete() && current.isValid())
                current.parseResponse(text);
        }
    }

    private void postLine(String text, LineType type) {
        EventBus.getDefault().post(new CodelessEvent.CodelessLine(this, new Line(text, type)));
    }

    // ---- GATT ----

    /** Queues a GATT operation: it starts when the previous operation's callback arrived. */
    void queueGattOperation(GattOperation operation) {
        // Always appended; it starts at once only when nothing is waiting for a callback.
        gattQueue.add(operation);
        if (!gattBusy)
            nextGattOperation();
    }

    private void nextGattOperation() {
        // Called from callbacks, so the operation that has just finished no longer counts as busy.
        gattBusy = false;
        GattOperation operation;
        while (!gattBusy && (operation = gattQueue.poll()) != null) {
            // Set before start(), so an operation that queues another from inside start() only
            // appends it instead of re-entering this loop. For example, a failed command write
            // queues the next command's write, which this loop then polls.
            gattBusy = true;
            // An operation that returns false frees the queue at once and the loop takes the next
            // one; the Ready operation works this way.
            gattBusy = operation.start();
        }
    }

    /** Writes a characteristic (as a GATT operation's start); false when the write could not start. */
    boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is put on the shared characteristic object immediately before the write that
        // sends it.
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    private boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        // Turns on local delivery of notifications; the peer only starts sending them after the
        // descriptor write below.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CodelessProfile.Uuid.CLIENT_CONFIG_DESCRIPTOR);
        // Without the descriptor there is no write and no callback, so returning false lets the
        // queue go on.
        if (descriptor == null)
            return false;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private void onConnectionStateChange(int newState) {
        Log.d(TAG, "Connection state: " + newState);
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // close() releases the client; connecting again goes through connect().
            gatt.close();
            onDisconnected();
            return;
        }
        // Every state other than disconnected is stored and posted, and discovery starts once the
        // link is connected.
        state = newState;
        EventBus.getDefault().post(new CodelessEvent.Connection(this));
        if (newState == BluetoothProfile.STATE_CONNECTED)
            gatt.discoverServices();
    }

    private void onDisconnected() {
        // Makes this run only once, whether it is reached from disconnect() or from the callback.
        if (isDisconnected())
            return;
        state = BluetoothProfile.STATE_DISCONNECTED;
        ready = false;
        // Queued operations refer to the closed connection, so they are dropped and the queue is
        // unblocked.
        gattQueue.clear();
        gattBusy = false;
        // The command in flight fails with the GATT error, while queued commands are dropped
        // without any callback.
        CodelessCommand pending = command;
        command = null;
        commandQueue.clear();
        if (pending != null && !pending.isComplete())
            pending.onError(0, CodelessProfile.GATT_OPERATION_ERROR);
        // An active file receive is stopped on disconnect.
        if (dspsFileReceive != null)
            dspsFileReceive.stop();
        EventBus.getDefault().post(new CodelessEvent.Connection(this));
    }

    private void onServicesDiscovered() {
        // Characteristics stay null when their service is missing, which the support checks and
        // the notification loop rely on.
        BluetoothGattService codeless = gatt.getService(CodelessProfile.Uuid.CODELESS_SERVICE);
        if (codeless != null) {
            codelessInbound = codeless.getCharacteristic(CodelessProfile.Uuid.CODELESS_INBOUND);
            codelessOutbound = codeless.getCharacteristic(CodelessProfile.Uuid.CODELESS_OUTBOUND);
            codelessMode = codeless.getCharacteristic(CodelessProfile.Uuid.CODELESS_MODE);
        }
        BluetoothGattService dsps = gatt.getService(CodelessProfile.Uuid.DSPS_SERVICE);
        if (dsps != null) {
            dspsServerRx = dsps.getCharacteristic(CodelessProfile.Uuid.DSPS_SERVER_RX);
            dspsServerTx = dsps.getCharacteristic(CodelessProfile.Uuid.DSPS_SERVER_TX);
            dspsFlowControl = dsps.getCharacteristic(CodelessProfile.Uuid.DSPS_FLOW_CONTROL);
        }
        deviceInfoService = gatt.getService(CodelessProfile.Uuid.DEVICE_INFORMATION_SERVICE);
        servicesDiscovered = true;
        // No Codeless: binary mode; no DSPS: command mode; both: the mode read below tells
        commandMode = codelessSupport();
        EventBus.getDefault().post(new CodelessEvent.ServiceDiscovery(this, true));
        // With neither service, no setup runs and Ready is never posted.
        if (!codelessSupport() && !dspsSupport())
            return;

        // Only characteristics that exist get a notification operation, and each one waits for the
        // previous descriptor write to finish.
        for (BluetoothGattCharacteristic characteristic : new BluetoothGattCharacteristic[] { codelessOutbound, codelessMode, dspsServerTx, dspsFlowControl }) {
            if (characteristic != null)
                queueGattOperation(() -> enableNotifications(characteristic));
        }
        // Requested after the notifications are enabled; the granted size is stored in mtu before
        // Ready.
        queueGattOperation(() -> gatt.requestMtu(MTU));
        // Read after the MTU exchange; onCharacteristicRead sets commandMode without a Mode event,
        // so the mode is already known when Ready is posted.
        if (codelessMode != null)
            queueGattOperation(() -> gatt.readCharacteristic(codelessMode));
        // Runs last and returns false because it issues no GATT request; by the time it runs,
        // every earlier setup step has had its callback.
        queueGattOperation(() -> {
            ready = true;
            EventBus.getDefault().post(new CodelessEvent.Ready(this));
            return false;
        });
    }

    /**
     * A successful mode read sets command mode when the first value byte is non-zero.
     */
    private void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // A failed read is only logged; the callback still advances the queue.
        if (status != BluetoothGatt.GATT_SUCCESS)
            Log.e(TAG, "Read failed: " + characteristic.getUuid() + " " + status);
        else if (characteristic == codelessMode)
            commandMode = value[0] != 0;
        else if (characteristic.getService() == deviceInfoService)
            EventBus.getDefault().post(new CodelessEvent.DeviceInfo(this, characteristic.getUuid(), new String(value, StandardCharsets.UTF_8)));
    }

    private void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        // Only a failed write of a command fails that command. A successful write waits for the
        // reply lines, and DSPS write results are ignored here.
        if (characteristic == codelessInbound && status != BluetoothGatt.GATT_SUCCESS && command != null)
            commandFailed(CodelessProfile.GATT_OPERATION_ERROR);
    }

    private void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Routes by characteristic object; the fields hold the objects found by this connection's
        // discovery.
        if (characteristic == codelessOutbound) {
            // One notification may hold several lines or part of one
            inbound.append(new String(value, StandardCharsets.UTF_8));
            int end;
            // For example, "OK\r\nER" yields the line OK and leaves "ER" waiting for the next
            // notification.
            while ((end = inbound.indexOf("\r\n")) != -1) {
                String line = inbound.substring(0, end);
                // The +2 also removes the CRLF, which never reaches onLine.
                inbound.delete(0, end + 2);
                onLine(line);
            }
        } else if (characteristic == codelessMode) {
            // Unlike the read during setup, a notification posts Mode, and only when it changes
            // the stored mode.
            boolean command = value[0] != 0;
            if (command != commandMode) {
                commandMode = command;
                EventBus.getDefault().post(new CodelessEvent.Mode(this, command));
            }
        } else if (characteristic == dspsServerTx) {
            onDspsData(value);
        } else if (characteristic == dspsFlowControl) {
            // Only the first byte of the value is used.
            onDspsFlowControl(value[0]);
        }
    }

    /**
     * The GATT callback: each call is handed to the main looper, with the value it carried (the
     * deprecated callbacks of API levels before 33 pass theirs on to the newer ones).
     */
    @SuppressWarnings("deprecation")
    private BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status is not used; only the new state is passed on.
            handler.post(() -> CodelessManager.this.onConnectionStateChange(newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // status is not used; the services are read from gatt in onServicesDiscovered.
            handler.post(CodelessManager.this::onServicesDiscovered);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor writes are only used to enable notifications, so their callback just
            // advances the queue, whatever the status.
            handler.post(CodelessManager.this::nextGattOperation);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            handler.post(() -> {
                // On failure mtu keeps its previous value, which is 23 unless an earlier exchange
                // succeeded.
                if (status == BluetoothGatt.GATT_SUCCESS)
                    CodelessManager.this.mtu = mtu;
                nextGattOperation();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // getValue is called here on the callback thread, before posting, so the handler
            // receives the value that belongs to this callback.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> {
                // The read is handled first, then the next operation starts.
                CodelessManager.this.onCharacteristicRead(characteristic, value, status);
                nextGattOperation();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                CodelessManager.this.onCharacteristicWrite(characteristic, status);
                // The queue advances after every write, including each DSPS packet.
                nextGattOperation();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // As with reads, the value is taken now rather than when the handler runs.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications are not GATT operations, so this callback does not advance the queue.
            handler.post(() -> CodelessManager.this.onCharacteristicChanged(characteristic, value));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            handler.post(() -> {
                // Posted whatever the status.
                EventBus.getDefault().post(new CodelessEvent.Rssi(CodelessManager.this, rssi));
                nextGattOperation();
            });
        }
    };

    // ---- DSPS ----

    private boolean dspsTxFlowOn = true;
    /**
     * Stays true until the app calls setDspsRxFlowOn(false).
     */
    private boolean dspsRxFlowOn = true;
    /**
     * Off by default.
     */
    private boolean dspsEcho;
    // Packets to write on DSPS_SERVER_RX, held while the peer's flow is off
    private ArrayDeque<byte[]> dspsPending = new ArrayDeque<>();
    // Operations that wait for the peer's flow to turn on
    private ArrayList<Runnable> dspsTxWaiting = new ArrayList<>();
    /**
     * Counts every DSPS byte received, including file data; null as the operation marks it as the
     * receive side.
     */
    private DspsSpeed dspsRxSpeed = new DspsSpeed(this, null);
    /**
     * While set, this receives all DSPS data instead of it being posted as DspsRxData.
     */
    private DspsFileReceive dspsFileReceive;

    /**
     * Data the peer sent on DSPS_SERVER_TX: to the file receive while one is active, otherwise
     * posted as DspsRxData and, with echo on, sent back.
     */
    void onDspsData(byte[] data) {
        // Counted before routing, so the speed includes file data.
        dspsRxSpeed.add(data.length);
        if (dspsFileReceive != null) {
            dspsFileReceive.onData(data);
            return;
        }
        EventBus.getDefault().post(new CodelessEvent.DspsRxData(this, data));
        // Echoed bytes go back through the normal send path, so they obey the peer's flow control.
        if (dspsEcho)
            sendDspsData(data);
    }

    /** The peer's flow control value (DSPS_XON or DSPS_XOFF) on DSPS_FLOW_CONTROL: holds or resumes sending. */
    void onDspsFlowControl(int value) {
        boolean on = value == CodelessProfile.DSPS_XON;
        // A repeated value is ignored, so each change posts exactly one event.
        if (on == dspsTxFlowOn)
            return;
        dspsTxFlowOn = on;
        EventBus.getDefault().post(new CodelessEvent.DspsTxFlowControl(this, on));
        // Turning off only records the state; queued packet operations then write nothing and the
        // packets stay held.
        if (!on)
            return;
        // Queues one new operation per held packet, counted before the loop starts, so together
        // they drain dspsPending in order.
        for (int i = dspsPending.size(); i > 0; i--)
            queueDspsPacket();
        // Each waiting operation is posted to the handler rather than run here, and the list is
        // emptied. An operation that has to wait again is therefore kept for the next XON.
        for (Runnable operation : dspsTxWaiting)
            handler.post(operation);
        dspsTxWaiting.clear();
    }

    public Context getContext() {
        return context;
    }

    public void sendDspsData(String data) {
        sendDspsData(data.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends hex text made of whole bytes; other text sends nothing. */
    public void sendDspsHexData(String hex) {
        byte[] data = CodelessUtil.hex2bytes(hex);
        if (data != null)
            sendDspsData(data);
    }

    /** Sends data in packets of MTU - 3 bytes, written in order, held while the peer's flow is off. */
    public void sendDspsData(byte[] data) {
        // With MTU 247, 500 bytes make packets of 244, 244 and 12 bytes; at the default 23 the
        // packets are 20 bytes. An empty array sends nothing. The 3 bytes subtracted are the ATT
        // write header.
        for (int i = 0; i < data.length; i += mtu - 3) {
            // Each slice is copied, so the caller's array is not kept.
            dspsPending.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + mtu - 3)));
            queueDspsPacket();
        }
    }

    /** Queues the write of the next held packet; while the peer's flow is off it writes nothing. */
    private void queueDspsPacket() {
        queueGattOperation(() -> {
            // The packet is taken when the operation runs, not when it is queued, so packets go
            // out in order and flow turning off mid-queue stops the rest.
            byte[] packet = dspsTxFlowOn ? dspsPending.poll() : null;
            // Returning false when nothing was written frees the queue immediately.
            return packet != null && write(dspsServerRx, packet);
        });
    }

    /** Runs a DSPS send operation again when the peer's flow turns on. */
    public void waitDspsTxFlow(Runnable operation) {
        // Kept until the peer's flow next turns on; nothing checks whether it is already on.
        dspsTxWaiting.add(operation);
    }

    public boolean isDspsTxFlowOn() {
        return dspsTxFlowOn;
    }

    public boolean isDspsRxFlowOn() {
        return dspsRxFlowOn;
    }

    /** Tells the peer to go on (XON) or stop (XOFF) sending: posts DspsRxFlowControl. */
    public void setDspsRxFlowOn(boolean on) {
        // Stored and posted immediately, while the XON or XOFF byte is written in turn through the
        // GATT queue.
        dspsRxFlowOn = on;
        queueGattOperation(() -> write(dspsFlowControl, new byte[] { (byte) (on ? CodelessProfile.DSPS_XON : CodelessProfile.DSPS_XOFF) }));
        EventBus.getDefault().post(new CodelessEvent.DspsRxFlowControl(this, on));
    }

    public boolean getDspsEcho() {
        return dspsEcho;
    }

    public void setDspsEcho(boolean echo) {
        dspsEcho = echo;
    }

    /** The receive speed in bytes per second over the last second, -1 until known. */
    public int getDspsRxSpeed() {
        return dspsRxSpeed.getCurrent();
    }

    public DspsFileSend sendFile(Uri uri, int chunkSize, int period) {
        // Started at once; the caller keeps the returned object to follow the transfer.
        DspsFileSend operation = new DspsFileSend(this, uri, chunkSize, period);
        operation.start();
        return operation;
    }

    /** Sends the pattern file's pattern with a running count every period (see {@link DspsPeriodicSend}). */
    public DspsPeriodicSend sendPattern(Uri uri, int chunkSize, int period) {
        DspsPeriodicSend operation = new DspsPeriodicSend(this, uri, chunkSize, period);
        operation.start();
        return operation;
    }

    /** Starts a file receive (stopping one that is active): the DSPS data goes to it until it ends. */
    public DspsFileReceive receiveFile() {
        // Only one receive runs at a time; the earlier one is stopped before the new one takes
        // over the DSPS data.
        if (dspsFileReceive != null)
            dspsFileReceive.stop();
        return dspsFileReceive = new DspsFileReceive(this);
    }

    /** The active file receive, or null. */
    public DspsFileReceive getDspsFileReceive() {
        return dspsFileReceive;
    }

    /** Called by a file receive that stopped or completed. */
    public void onDspsFileReceiveEnd(DspsFileReceive operation) {
        // Clears only when the ending operation is still the active one, so an old receive that
        // stops cannot clear its replacement.
        if (dspsFileReceive == operation)
            dspsFileReceive = null;
    }
}
