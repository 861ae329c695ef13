/*
 * Tests reach the app through start, which grants permissions before launching so DeviceActivity
 * has them during setup. The final drawing sizes its bitmap from the decor view's width and
 * height, so it needs the layout that setup and idle produce.
 */
package com.alveno.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.alveno.codelesslib.CodelessProfile;
import com.alveno.smartconsole.R;
import com.alveno.smartconsole.activity.DeviceActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * The start example (mvn test -Pstart), the host's part of starting the app: grants the runtime
 * permissions, installs the stand-in peripheral at an address, launches DeviceActivity with the
 * "address" extra, runs the main looper until the device is ready, prints the toolbar and the
 * console lines and saves target/start.png. Tests start the app through {@link #start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    public static final String ADDRESS = "80:EA:CA:00:12:34";

    /** Launches DeviceActivity with the peer's address (no permissions granted). */
    public static ActivityController<DeviceActivity> launch(StandInPeripheral peer) {
        // A new EventBus for each test: the last one's main-thread poster may wait for a message
        // that the looper reset between tests dropped, and would then deliver nothing
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        return Robolectric.buildActivity(DeviceActivity.class, new Intent().putExtra("address", peer.address)).setup();
    }

    /** Grants the permissions, launches DeviceActivity against the peer and idles until it is ready. */
    public static ActivityController<DeviceActivity> start(StandInPeripheral peer) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<DeviceActivity> controller = launch(peer);
        idle();
        return controller;
    }

    /** Runs the main looper until nothing is left to do. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        DeviceActivity activity = start(StandInPeripheral.install(ADDRESS)).get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println(toolbar.getTitle() + " | " + toolbar.getSubtitle());
        DeviceActivity.RingBuffer<CodelessProfile.Line> lines = activity.getCodelessBuffer();
        for (int i = 0; i < lines.size(); i++)
            System.out.println(lines.get(i).getType() + ": " + lines.get(i).getText());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
