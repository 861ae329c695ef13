/*
 * Walks the drawer of a started DeviceActivity through every item id and checks that each opens a
 * fragment with a view and a class of its own, and that starting without a device finishes with a
 * toast.
 */
package com.alveno.smartconsole;

import static com.alveno.standin.StartExample.idle;
import static org.junit.Assert.*;

import androidx.fragment.app.Fragment;

import com.alveno.smartconsole.activity.DeviceActivity;
import com.alveno.standin.StandInPeripheral;
import com.alveno.standin.StartExample;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

/** Each drawer item opens its screen; no device in the intent finishes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    /**
     * Selects each id in turn. The fragment in fragment_container must have its view, and the set
     * add fails if two ids open the same screen class.
     */
    private static void open(DeviceActivity activity, Set<Class<?>> screens, int... ids) {
        Drawer drawer = ReflectionHelpers.getField(activity, "drawer");
        for (int id : ids) {
            drawer.setSelection(id);
            idle();
            Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertNotNull(screen.getView());
            assertTrue(screens.add(screen.getClass()));
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        StandInPeripheral peer = StandInPeripheral.install(StartExample.ADDRESS);
        DeviceActivity activity = StartExample.start(peer).get();
        Set<Class<?>> screens = new HashSet<>();
        open(activity, screens, 2, 3, 4, 5, 6, 20, 21, 1);
        // Ids 12, 13 and 11 are opened only after peer.setMode(false). They share the same set, so
        // they must differ from the first eight screens.
        peer.setMode(false);
        idle();
        open(activity, screens, 12, 13, 11);
    }

    @Test
    public void noDeviceFinishes() {
        // Built with no device in the intent, the activity finishes during create and toasts
        // no_device_set.
        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.no_device_set), ShadowToast.getTextOfLatestToast());
    }
}
