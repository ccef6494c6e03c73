package com.pelraren.gmsdkplugin.samescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evmenex.mirror.MirrorManager;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdk.connect.IGMDeviceProxy;
import com.pelraren.gmsdkplugin.ToolManager;
import com.pelraren.start.TestPorts;
import com.pelraren.start.Waits;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;


import standin.tv.TvStandIn;

/** oneScreen (ToolManager, SameManager, then YiPingActivityNew) against the TV stand-in on free ports. */
@RunWith(RobolectricTestRunner.class)
public class SameScreenTest {
    private static TvStandIn tv;

    @BeforeClass
    public static void startTv() throws Exception {
        TestPorts.free();
        System.setProperty("samescreen.httpPort", System.getProperty("tv.httpPort"));
        tv = TvStandIn.start();
    }

    @AfterClass
    public static void stopTv() {
        tv.stop();
        TestPorts.clear();
        System.clearProperty("samescreen.httpPort");
    }

    /**
     * Looks only at the direct children of root and returns the first one of the given type;
     * deeper views are never found, and finding none fails the test with an AssertionError.
     */
    private static <T extends View> T find(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                return type.cast(root.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void oneScreenPlaysTheTvStreamSendsTouchAndTiltAndClosesFromTheMenu() {
        IGMDeviceProxy proxy = GMDeviceProxyFactory.createDeviceProxy();
        // A one-element array, because the callback lambda cannot assign a local variable; it
        // turns true once the callback gets a non-null argument.
        boolean[] connected = new boolean[1];
        proxy.connectDevice("127.0.0.1", d -> connected[0] = d != null);
        Waits.until(() -> connected[0]);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        ToolManager.oneScreen(app);
        // Peeking leaves the intent queued, so the next line can take it.
        Waits.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("127.0.0.1", intent.getStringExtra("ip"));

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is registered with the shadow SensorManager before the activity is
        // built, so the screen can find it when it is set up.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        YiPingActivityNew screen = Robolectric.buildActivity(YiPingActivityNew.class, intent).setup().get();
        assertEquals(YiPingActivityNew.class.getName(), intent.getComponent().getClassName());
        Waits.until(() -> tv.sameScreen().streamsOpened() == 1 && screen.getGSYVideoPlayer().getCurrentState() == 2);

        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        MultitouchView touch = find(root, MultitouchView.class);
        long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, touch.getWidth() / 4f, 0, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, touch.getWidth() / 4f, 0, 0));
        Waits.until(() -> tv.sameScreen().events().contains("touch,1,0,0.2500,0.0000"));
        assertEquals("touch,0,0,0.2500,0.0000", tv.sameScreen().events().get(0));

        // menu: gravity on, then a tilt reaches the TV
        DraftButton menu = find(root, DraftButton.class);
        menu.performClick();
        // The menu's item list is the first LinearLayout among root's children, looked up after
        // the click that opens it; item 0 turns gravity sensing on and item 1 closes the screen.
        LinearLayout items = find(root, LinearLayout.class);
        items.getChildAt(0).performClick();
        // Runs posted work on the main looper so the toggle has taken effect before the status is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SameManager.getGravitySenseStatus(screen));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{4.5f, 0f, 8.5f}).build());
        Waits.until(() -> tv.sameScreen().events().contains("gravity,4.500,0.000,8.500"));

        // menu: close
        menu.performClick();
        items.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Ends the connection opened at the start of the test.
        proxy.disconnectDevice("");
    }

    @Test
    public void oneScreenWithoutATvOrWhileMirroringStartsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToolManager.oneScreen(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("同屏失败，请先连接设备", ShadowToast.getTextOfLatestToast());

        // The static mirroring flag is reset in finally, so a failing assertion cannot leave it
        // set for other tests.
        MirrorManager.mIsPlayingMirrorOnDevice = true;
        try {
            ToolManager.oneScreen(activity);
            // Idles the main looper before reading the toast, so posted work has run.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(MirrorManager.PLEASE_CLOSE_MIRROR, ShadowToast.getTextOfLatestToast());
        } finally {
            MirrorManager.mIsPlayingMirrorOnDevice = false;
        }
    }
}
