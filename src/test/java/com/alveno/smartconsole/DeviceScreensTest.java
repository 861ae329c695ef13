package com.alveno.smartconsole;

import static com.alveno.standin.StartExample.idle;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alveno.smartconsole.activity.DeviceActivity;
import com.alveno.standin.StandInPeripheral;
import com.alveno.standin.StartExample;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Device screen, the BLE settings tab and the Data screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    private final StandInPeripheral peer = StandInPeripheral.install(StartExample.ADDRESS);
    /**
     * Set by open and used by text and click, so open must run first.
     */
    private DeviceActivity activity;

    /** Starts the app and opens the drawer item's screen. */
    private void open(int item) {
        activity = StartExample.start(peer).get();
        ((Drawer) ReflectionHelpers.getField(activity, "drawer")).setSelection(item);
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void deviceScreen() {
        open(2);
        assertEquals(peer.address, text(R.id.address));
        // The battery reply is shown with a percent sign.
        assertEquals("87%", text(R.id.batteryLevel));
        // The local RSSI may be any integer, but the peer's own figure must read -52 dBm.
        assertTrue(text(R.id.rssi), text(R.id.rssi).matches("-?\\d+ dBm \\(peer -52 dBm\\)"));
        assertEquals(peer.softwareRevision, text(R.id.swRevision));
        Spinner powerLevel = activity.findViewById(R.id.powerLevelSpinner);
        assertEquals(8, powerLevel.getSelectedItemPosition());
        // Apply sends position 2 as AT+PWRLVL=3, one above the position. Refresh then reads the
        // level back, so the spinner returns to 2 although it was moved to 0.
        powerLevel.setSelection(2);
        click(R.id.applyPowerLevel);
        powerLevel.setSelection(0);
        click(R.id.refreshPowerLevel);
        assertEquals(2, powerLevel.getSelectedItemPosition());
        assertTrue(peer.received.contains("AT+PWRLVL=3"));
        // Reset finishes the activity without a GATT error toast.
        click(R.id.reset);
        assertTrue(activity.isFinishing());
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.gatt_operation_error_msg)));
    }

    @Test
    public void bleTab() {
        open(3);
        // Six values read from the peer, joined with spaces so they can be checked in one
        // comparison.
        assertEquals("24 0 300 247 251 251", text(R.id.connectionInterval) + " " + text(R.id.slaveLatency) + " " + text(R.id.timeout)
                + " " + text(R.id.maxMtu) + " " + text(R.id.dleTxLength) + " " + text(R.id.dleRxLength));
        // Response data is shown as space-separated hex bytes.
        assertEquals("05 FF 0A 0D 01 02", text(R.id.responseData));
        EditText interval = activity.findViewById(R.id.connectionInterval);
        interval.setText("40");
        ((Spinner) activity.findViewById(R.id.connectionParametersAction)).setSelection(3);
        click(R.id.applyConnectionParameters);
        ((EditText) activity.findViewById(R.id.advData)).setText("0x02 0x01 0x05");
        click(R.id.applyAdvData);
        // An interval of 5 is rejected as it is typed: apply is disabled and the field gets the
        // invalid_input color.
        interval.setText("5");
        assertFalse(activity.findViewById(R.id.applyConnectionParameters).isEnabled());
        assertEquals(activity.getColor(R.color.invalid_input), interval.getCurrentTextColor());
        // Refresh replaces the invalid text with the peer's stored 40, keeps action 3 and enables
        // apply again.
        click(R.id.refreshConnectionParameters);
        click(R.id.refreshAdvData);
        assertEquals("40", text(R.id.connectionInterval));
        assertEquals(3, ((Spinner) activity.findViewById(R.id.connectionParametersAction)).getSelectedItemPosition());
        assertEquals("02 01 05", text(R.id.advData));
        assertTrue(activity.findViewById(R.id.applyConnectionParameters).isEnabled());
    }

    @Test
    public void dataScreen() {
        // Slot 3 is filled on the peer before the screen opens, so the first read shows it.
        peer.run("AT+MEM=3,three");
        open(6);
        assertEquals("three", text(R.id.memContent3));
        ((EditText) activity.findViewById(R.id.memContent1)).setText("hello, world");
        click(R.id.publishMem1);
        ((EditText) activity.findViewById(R.id.memContent1)).setText("");
        peer.run("AT+MEM=0,zero");
        click(R.id.refreshMem);
        assertEquals("zero|hello, world||three", text(R.id.memContent0) + "|" + text(R.id.memContent1) + "|"
                + text(R.id.memContent2) + "|" + text(R.id.memContent3));
        click(R.id.refreshRandom);
        // The random value is shown as plain digits.
        assertTrue(text(R.id.randomValue).matches("\\d+"));
        ((EditText) activity.findViewById(R.id.printText)).setText("hi");
        click(R.id.sendTextButton);
        // The print text is sent as the AT+PRINT argument.
        assertTrue(peer.received.contains("AT+PRINT=hi"));
    }

    @Test
    public void unknownCommandsHideOrDisableTheirRows() {
        // With BATT and RANDOM unknown, the battery row is hidden, and the random refresh button
        // is disabled after its first try, which shows the not-supported toast.
        peer.unknown.add("BATT");
        peer.unknown.add("RANDOM");
        open(2);
        assertEquals(View.GONE, activity.findViewById(R.id.batteryLevelContainer).getVisibility());
        ((Drawer) ReflectionHelpers.getField(activity, "drawer")).setSelection(6);
        idle();
        click(R.id.refreshRandom);
        assertFalse(activity.findViewById(R.id.refreshRandom).isEnabled());
        assertEquals(activity.getString(R.string.command_not_supported_msg), ShadowToast.getTextOfLatestToast());
    }
}
