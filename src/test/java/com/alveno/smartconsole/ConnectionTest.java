/*
 * Runs DeviceActivity against a StandInPeripheral installed at StartExample.ADDRESS, covering the
 * permission grant and denial, a peer with no services, a dropped link, the drawer's disconnect
 * item, and switching between command and binary mode. StartExample.launch gives an activity that
 * is still waiting on its permission request, while the other tests use StartExample.start and act
 * on the activity it returns. idle() lets queued work run before each check. Dialogs are found
 * through the fragment manager by their class name, and the current mode is read from the toolbar
 * subtitle.
 */
package com.alveno.smartconsole;

import static com.alveno.standin.StartExample.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.alveno.smartconsole.activity.DeviceActivity;
import com.alveno.standin.StandInPeripheral;
import com.alveno.standin.StartExample;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Start, the error paths and the modes, from DeviceActivity's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final StandInPeripheral peer = StandInPeripheral.install(StartExample.ADDRESS);

    /**
     * Expects each dialog to be added with the dialog class's full name as its tag, and returns
     * null when that dialog is not showing.
     */
    static DialogFragment dialog(DeviceActivity activity, Class<?> type) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /**
     * The subtitle names the console being shown, so the tests read it to tell which mode the UI
     * is in.
     */
    static String subtitle(DeviceActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString();
    }

    @Test
    public void startAsksPermissionsConnectsAndShowsMode() {
        DeviceActivity activity = StartExample.launch(peer).get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both Bluetooth permissions are asked for first, and no GATT exists until they are
        // granted.
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, request.requestedPermissions);
        assertNull(peer.gatt());

        // The shadow application must hold the permissions before the result callback runs, or the
        // grant would not be seen as real.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        // Pending fragment transactions are run so that the connecting dialog is added before it
        // is looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(dialog(activity, DeviceActivity.ConnectingDialog.class));
        // Once idle() lets the connection finish, the manager is ready and the connecting dialog
        // has been removed.
        idle();
        assertTrue(activity.getManager().isReady());
        assertNull(dialog(activity, DeviceActivity.ConnectingDialog.class));
        assertEquals(activity.getString(R.string.drawer_mode_command), ((TextView) activity.findViewById(R.id.modeText)).getText().toString());
        // Device info joins the two ATI reply lines with a newline.
        assertEquals("StandIn-585\nCodelessStandIn v1.0.0", activity.getDeviceInfo());
    }

    @Test
    public void deniedPermissionsFinishWithoutConnecting() {
        DeviceActivity activity = StartExample.launch(peer).get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(peer.gatt());
        assertNull(dialog(activity, DeviceActivity.ConnectingDialog.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void peerWithoutServicesIsNotSupported() {
        // With neither the Codeless nor the DSPS service, the activity shows NotSupportedDialog
        // and finishes only once that dialog is dismissed.
        peer.codeless = peer.dsps = false;
        DeviceActivity activity = StartExample.start(peer).get();
        DialogFragment notSupported = dialog(activity, DeviceActivity.NotSupportedDialog.class);
        assertNotNull(notSupported);
        notSupported.dismiss();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void droppedLinkFinishes() {
        DeviceActivity activity = StartExample.start(peer).get();
        peer.dropLink();
        idle();
        // A lost link shows the disconnected toast and finishes the activity.
        assertEquals(activity.getString(R.string.device_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disconnectItemFinishesAndClosesGatt() {
        ActivityController<DeviceActivity> controller = StartExample.start(peer);
        // The drawer field is private, so it is read by reflection. The disconnect item is the
        // last child of the sticky footer.
        ViewGroup footer = (ViewGroup) ((Drawer) ReflectionHelpers.getField(controller.get(), "drawer")).getStickyFooter();
        footer.getChildAt(footer.getChildCount() - 1).performClick();
        assertTrue(controller.get().isFinishing());
        // Finishing is checked first, and the GATT is only checked as closed after the controller
        // destroys the activity.
        controller.destroy();
        assertTrue(shadowOf(peer.gatt()).isClosed());
    }

    @Test
    public void modeRoundTrip() {
        DeviceActivity activity = StartExample.start(peer).get();
        // The mode button takes the peer out of command mode and puts the manager into binary
        // mode, and the subtitle turns to the DSPS console.
        activity.findViewById(R.id.modeButton).performClick();
        idle();
        assertFalse(peer.commandMode);
        assertTrue(activity.getManager().binaryMode());
        assertEquals(activity.getString(R.string.drawer_dsps_console), subtitle(activity));
        // The options-menu item switches the UI alone
        shadowOf(activity).clickMenuItem(R.id.menu_mode);
        assertEquals(activity.getString(R.string.drawer_codeless_console), subtitle(activity));
        // A second click on the menu item switches the UI back before the button is used again.
        shadowOf(activity).clickMenuItem(R.id.menu_mode);

        // The button now returns the peer to command mode and the Codeless console.
        activity.findViewById(R.id.modeButton).performClick();
        idle();
        assertTrue(peer.commandMode);
        assertEquals(activity.getString(R.string.drawer_codeless_console), subtitle(activity));

        // A binary-mode request started by the peer shows BinaryModeRequestDialog. Accepting it
        // with the positive button switches the peer, the manager and the subtitle to binary mode.
        peer.requestBinaryMode();
        idle();
        AlertDialog request = (AlertDialog) dialog(activity, DeviceActivity.BinaryModeRequestDialog.class).getDialog();
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(peer.commandMode);
        assertTrue(activity.getManager().binaryMode());
        assertEquals(activity.getString(R.string.drawer_dsps_console), subtitle(activity));
    }
}
