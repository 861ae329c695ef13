/*
 * Exercises the Security tab of the BLE screen against the peer's security mode, PIN and bonding
 * database. open grants storage permissions, starts the activity, opens drawer entry 3 and
 * switches to tab 1. Each field is then round-tripped by applying a value, clearing the field and
 * refreshing from the peer. confirm presses the positive button of the latest AlertDialog, filling
 * its file-name field first when a name is given. load opens the saved-entry list and picks an
 * item by name. Persistence state is checked through the AT+CHGBNDP line the peer returns.
 */
package com.alveno.smartconsole;

import static com.alveno.standin.StartExample.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alveno.smartconsole.activity.DeviceActivity;
import com.alveno.smartconsole.fragment.CodelessSecurityFragment;
import com.alveno.standin.StandInPeripheral;
import com.alveno.standin.StartExample;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The Security tab against the stand-in's security mode, PIN and bonding database. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTabTest {

    /**
     * Installed per test instance, so each test starts from the peer's initial PIN and bonding
     * table.
     */
    private final StandInPeripheral peer = StandInPeripheral.install(StartExample.ADDRESS);
    private View tab;

    /** Starts the app and opens the BLE screen's Security tab. */
    private void open() {
        // Granted before start, because the tab saves and loads entry files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        DeviceActivity activity = StartExample.start(peer).get();
        ((Drawer) ReflectionHelpers.getField(activity, "drawer")).setSelection(3);
        idle();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Security is the second child of the BLE screen's fragment, at index 1.
        tab = screen.getChildFragmentManager().getFragments().get(1).getView();
    }

    private String text(int id) {
        return ((EditText) tab.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        tab.findViewById(id).performClick();
        idle();
    }

    /** Confirms the dialog a click opened, after filling its file name if it has one. */
    private void confirm(String filename) {
        // Only the most recent dialog is handled, so confirm must follow the click that opened it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (filename != null)
            ((EditText) dialog.findViewById(R.id.filename)).setText(filename);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the entry list and picks the named file. */
    private void load(String name) {
        click(R.id.loadMemoryDatabaseEntry);
        ListView list = tab.findViewById(R.id.entryList);
        // Clicks every item whose text equals name, then runs the looper once so the file is
        // loaded into the form.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(name))
                list.performItemClick(null, i, i);
        }
        idle();
    }

    @Test
    public void securityTabRoundTrip() throws Exception {
        open();
        // The tab opens with the peer's security mode at spinner position 1 and its PIN in the
        // field.
        assertEquals(1, ((Spinner) tab.findViewById(R.id.securityModeSpinner)).getSelectedItemPosition());
        assertEquals("123456", text(R.id.pin));
        ((EditText) tab.findViewById(R.id.pin)).setText("4321");
        click(R.id.applyPin);
        ((EditText) tab.findViewById(R.id.pin)).setText("");
        click(R.id.refreshPin);
        assertEquals("4321", text(R.id.pin));

        // The persistence table: slot 1 persistent, slot 2 not, then their entries
        Switch persistent = tab.findViewById(R.id.entryPersistenceStatusSwitch);
        // Entry 0 is persistent and entry 1 is not. Moving the spinner loads each entry's own
        // address and switch state.
        assertTrue(persistent.isChecked());
        assertEquals("C0:FF:EE:00:00:01", text(R.id.address));
        ((Spinner) tab.findViewById(R.id.databaseEntrySpinner)).setSelection(1);
        idle();
        assertFalse(persistent.isChecked());
        assertEquals("C0:FF:EE:00:00:02", text(R.id.address));
        ((Spinner) tab.findViewById(R.id.databaseEntrySpinner)).setSelection(0);
        idle();

        // The IRK is 16 space-separated hex bytes, and refresh returns it in exactly this format.
        String irk = "F0 F1 F2 F3 F4 F5 F6 F7 F8 F9 FA FB FC FD FE FF";
        ((EditText) tab.findViewById(R.id.irk)).setText(irk);
        click(R.id.applyDatabaseEntry);
        ((EditText) tab.findViewById(R.id.irk)).setText("");
        click(R.id.refreshDatabaseEntry);
        assertEquals(irk, text(R.id.irk));

        // Saved to a file, cleared, loaded from the list and applied: the peer gets the same line back
        click(R.id.saveMemoryDatabaseEntry);
        confirm("bond1");
        // Kept so that the entry re-applied from the file can be shown to produce the same peer
        // line.
        String line = peer.run("AT+IEBNDE=1").get(0);
        click(R.id.clearDatabaseEntry);
        confirm(null);
        assertEquals("", text(R.id.address));
        // Clearing entry 1 changes the first field of the persistence line to 255, the same value
        // as the unused slots.
        assertEquals("255,0,255,255,255", peer.run("AT+CHGBNDP").get(0));
        load("bond1");
        assertEquals(irk, text(R.id.irk));
        click(R.id.applyDatabaseEntry);
        // The saved file restores the entry completely: applying it gives the peer the same line
        // as before the clear.
        assertEquals(line, peer.run("AT+IEBNDE=1").get(0));
        // An empty entry file clears the form
        new File(ReflectionHelpers.<String>getStaticField(CodelessSecurityFragment.class, "ENTRY_FILE_PATH_FULL"), "empty").createNewFile();
        // Loading a zero-length file clears the form rather than keeping the previous IRK.
        load("empty");
        assertEquals("", text(R.id.irk));

        persistent.performClick();
        idle();
        // Tapping the switch changes the persistence line's first field to 0.
        assertEquals("0,0,255,255,255", peer.run("AT+CHGBNDP").get(0));
        click(R.id.clearDatabase);
        confirm(null);
        assertEquals("", text(R.id.irk));
        // Clearing the whole database empties the form and sets every persistence field to 255.
        assertEquals("255,255,255,255,255", peer.run("AT+CHGBNDP").get(0));
    }

    @Test
    public void peerWithoutPinDisablesPinRow() {
        // Marked unknown before open, so the tab's first query already fails. Only the PIN row is
        // disabled; the security mode stays usable.
        peer.unknown.add("PIN");
        open();
        assertFalse(tab.findViewById(R.id.pin).isEnabled());
        assertFalse(tab.findViewById(R.id.applyPin).isEnabled());
        assertTrue(tab.findViewById(R.id.securityModeSpinner).isEnabled());
    }
}
