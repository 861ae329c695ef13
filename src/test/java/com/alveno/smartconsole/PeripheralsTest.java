/*
 * Opens the Peripherals screen, switches its ViewPager to a tab and finds that tab's fragment by
 * class among the children of CodelessPeripheralsFragment. Each test applies a setting through the
 * tab's controls, then reads it back from the peer or from another control to show that the round
 * trip kept it. frames runs the looper on a clock rather than only due tasks, so RecyclerView
 * layout has run before row fetches an item view. Every click helper calls frames, so the AT
 * exchange it starts and the redraw that follows are done before any assertion.
 */
package com.alveno.smartconsole;

import static com.alveno.standin.StartExample.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alveno.smartconsole.activity.DeviceActivity;
import com.alveno.smartconsole.fragment.CodelessGpioFragment;
import com.alveno.smartconsole.fragment.CodelessI2cFragment;
import com.alveno.smartconsole.fragment.CodelessMiscPeriphFragment;
import com.alveno.smartconsole.fragment.CodelessPeripheralsFragment;
import com.alveno.smartconsole.fragment.CodelessSpiFragment;
import com.alveno.standin.StandInPeripheral;
import com.alveno.standin.StartExample;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The Peripherals screen's tabs against the stand-in's pins, I2C devices, SPI bus and flow control. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralsTest {

    /**
     * Installed per test instance, so each test sees fresh pin, I2C, SPI and flow-control state.
     */
    private final StandInPeripheral peer = StandInPeripheral.install(StartExample.ADDRESS);
    private DeviceActivity activity;

    /** Opens the Peripherals screen on a tab and returns the tab's view. */
    private View open(Class<? extends Fragment> type, int position) {
        // Drawer entry 4 is the Peripherals screen, and position picks its tab.
        activity = StartExample.start(peer).get();
        ((Drawer) ReflectionHelpers.getField(activity, "drawer")).setSelection(4);
        idle();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        // Runs the pager's fragment creation and layout before tab searches for the fragment.
        frames();
        return tab(type);
    }

    private View tab(Class<? extends Fragment> type) {
        // Scans only the child fragments of CodelessPeripheralsFragment. A missing tab fails the
        // test with an AssertionError naming the class.
        for (Fragment parent : activity.getSupportFragmentManager().getFragments())
            if (parent instanceof CodelessPeripheralsFragment)
                for (Fragment tab : parent.getChildFragmentManager().getFragments())
                    if (type.isInstance(tab))
                        return tab.getView();
        throw new AssertionError(type);
    }

    /** Runs the looper, layout frames included. */
    private static void frames() {
        // Advancing 100 ms lets frame callbacks and layout passes run, which idle alone would
        // leave pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View row(RecyclerView list, int position) {
        // Only laid-out positions have a view holder; without the scroll and layout,
        // findViewHolderForAdapterPosition returns null for an off-screen row.
        list.scrollToPosition(position);
        frames();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void select(View view, int id, int position) {
        ((Spinner) view.findViewById(id)).setSelection(position);
    }

    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    /**
     * Runs frames after the tap so the peer's reply and the redrawn row are in place.
     */
    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        frames();
    }

    @Test
    public void gpioTab() {
        View tab = open(CodelessGpioFragment.class, 0);
        RecyclerView list = tab.findViewById(R.id.gpioList);
        // The peer has 12 pins, one row each.
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("P0_5", text(row(list, 5), R.id.name));

        // P0_5 to output, high; then to input: its level reads back high
        select(row(list, 5), R.id.function, 4);
        // Changing the spinner does nothing on its own; applyFunction sends the new function.
        click(row(list, 5), R.id.applyFunction);
        click(row(list, 5), R.id.outputSetHigh);
        // Switching the pin to input keeps the high level it was given as an output, so the read
        // below is "High".
        select(row(list, 5), R.id.function, 1);
        click(row(list, 5), R.id.applyFunction);
        assertEquals(View.VISIBLE, row(list, 5).findViewById(R.id.inputContainer).getVisibility());
        click(row(list, 5), R.id.inputRead);
        assertEquals("High", text(row(list, 5), R.id.inputState));

        click(row(list, 4), R.id.analogRead);
        // The peer reports 512 for an analog read on row 4's pin.
        assertEquals("512", text(row(list, 4), R.id.analogState));

        click(tab, R.id.reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        // After the confirmed reset, row 5's function is back at position 0.
        assertEquals(0, ((Spinner) row(list, 5).findViewById(R.id.function)).getSelectedItemPosition());
        assertEquals("ATZ", peer.received.get(peer.received.size() - 2));
        // The last two commands are ATZ and then AT+IOCFG, so the reset is followed by a fresh
        // read of the pin configuration.
        assertEquals("AT+IOCFG", peer.received.get(peer.received.size() - 1));
    }

    @Test
    public void i2cTab() {
        View tab = open(CodelessI2cFragment.class, 1);
        // SCL on P0_5, SDA on P0_6 (positions follow the "not set" entry)
        select(tab, R.id.i2cScl, 6);
        // Position 7 is P0_6, because the first entry of the list is "not set".
        select(tab, R.id.i2cSda, 7);
        click(tab, R.id.applyGpio);
        // The pins are applied before the configuration. The I2C controls only appear once both
        // have been applied.
        click(tab, R.id.applyConfiguration);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.i2cContainer).getVisibility());
        // With the default settings, this is the exact command the configuration button sends.
        assertEquals("AT+I2CCFG=7,100,8", peer.received.get(peer.received.size() - 1));

        click(tab, R.id.i2cScan);
        ListView addresses = tab.findViewById(R.id.i2cAddressList);
        // The scan lists two addresses, with 0x68 second.
        assertEquals(2, addresses.getAdapter().getCount());
        assertEquals("0x68", addresses.getAdapter().getItem(1));
        // Tapping the first address copies it into the address field.
        addresses.performItemClick(null, 0, 0);
        frames();
        assertEquals("0x50", text(tab, R.id.i2cAddress));
        type(tab, R.id.i2cWriteRegister, "0x10");
        type(tab, R.id.i2cWriteValue, "0xA5");
        click(tab, R.id.i2cWrite);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.i2c_write_success_msg)));
        // "16" is the decimal form of 0x10, so reading it returns the value written above.
        // Register entry accepts decimal as well as hex.
        type(tab, R.id.i2cReadRegister, "16");
        click(tab, R.id.i2cRead);
        assertEquals("0xA5", text(tab, R.id.i2cReadValue));
    }

    @Test
    public void spiTab() {
        View tab = open(CodelessSpiFragment.class, 2);
        // CLK, CS, MOSI, MISO on P0_5, P0_6, P0_7, P1_1
        select(tab, R.id.spiClk, 6);
        select(tab, R.id.spiCs, 7);
        select(tab, R.id.spiMosi, 8);
        // MISO uses position 10, not 9: the entry at 9 is skipped to reach P1_1.
        select(tab, R.id.spiMiso, 10);
        click(tab, R.id.applySpiGpio);
        // The SPI controls are shown only after the pins are applied.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.spiContainer).getVisibility());
        // The speed set is the speed read back
        select(tab, R.id.spiClockFrequency, 2);
        click(tab, R.id.applySpiConfiguration);
        // The spinner is changed locally without applying, so only a real read from the peer can
        // bring back position 2.
        select(tab, R.id.spiClockFrequency, 0);
        click(tab, R.id.refreshSpiConfiguration);
        assertEquals(2, ((Spinner) tab.findViewById(R.id.spiClockFrequency)).getSelectedItemPosition());

        type(tab, R.id.spiWriteValue, "0x0102");
        click(tab, R.id.spiWrite);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.spi_write_success_msg)));
        type(tab, R.id.spiReadBytes, "3");
        click(tab, R.id.spiRead);
        // A three-byte read returns the two bytes written and then 0x00.
        assertEquals("0x01 0x02 0x00", text(tab, R.id.spiReadValue));
        // The transfer value has no 0x prefix; it is parsed as two hex bytes and the bytes
        // returned are shown in the read field.
        type(tab, R.id.spiTransferValue, "A5FF");
        click(tab, R.id.spiTransfer);
        assertEquals("0xA5 0xFF", text(tab, R.id.spiReadValue));
    }

    @Test
    public void miscTab() {
        View tab = open(CodelessMiscPeriphFragment.class, 3);
        Switch enabled = tab.findViewById(R.id.flowControlEnabled);
        // Flow control starts off, with RTS at spinner position 6.
        assertFalse(enabled.isChecked());
        assertEquals(6, ((Spinner) tab.findViewById(R.id.flowControlRts)).getSelectedItemPosition());
        // RTS on P1_2, CTS on P1_3: the GPIO list shows them
        enabled.setChecked(true);
        select(tab, R.id.flowControlRts, 11);
        select(tab, R.id.flowControlCts, 12);
        // Applying flow control also changes the GPIO tab. The rows for P1_2 and P1_3 switch to
        // functions 12 and 11, and the RTS row's spinner is disabled.
        click(tab, R.id.applyFlowControl);
        // Taken straight from the fragment manager, without switching the pager to the GPIO tab.
        RecyclerView list = tab(CodelessGpioFragment.class).findViewById(R.id.gpioList);
        assertEquals(12, ((Spinner) row(list, 10).findViewById(R.id.function)).getSelectedItemPosition());
        assertEquals(11, ((Spinner) row(list, 11).findViewById(R.id.function)).getSelectedItemPosition());
        assertFalse(row(list, 10).findViewById(R.id.function).isEnabled());

        enabled.setChecked(false);
        // The local unchecking is never applied, so the refresh brings back the peer's enabled
        // state and RTS at position 11.
        click(tab, R.id.refreshFlowControl);
        assertTrue(enabled.isChecked());
        assertEquals(11, ((Spinner) tab.findViewById(R.id.flowControlRts)).getSelectedItemPosition());
    }
}
