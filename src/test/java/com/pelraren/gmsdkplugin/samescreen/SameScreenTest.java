package com.pelraren.gmsdkplugin.samescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdk.connect.IGMDeviceProxy;
import com.pelraren.gmsdkplugin.samescreen.socket.UdpManager;
import com.pelraren.start.Waits;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;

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

import java.net.ServerSocket;

import standin.tv.TvStandIn;

/** oneScreen's path (SameManager.sameScreen) against the TV stand-in on free ports. */
@RunWith(RobolectricTestRunner.class)
public class SameScreenTest {
    private static final String[] PORTS = {"gmsdk.discovery.port", "gmsdk.control.port", "tv.httpPort", "tv.keystonePort", "samescreen.udpPort", "dmc.ssdp.port"};
    private static TvStandIn tv;

    @BeforeClass
    public static void startTv() throws Exception {
        System.setProperty("gmsdk.discovery.host", "127.0.0.1");
        for (String port : PORTS) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty(port, String.valueOf(s.getLocalPort()));
            }
        }
        System.setProperty("samescreen.httpPort", System.getProperty("tv.httpPort"));
        tv = TvStandIn.start();
    }

    @AfterClass
    public static void stopTv() {
        tv.stop();
        for (String port : PORTS) {
            System.clearProperty(port);
        }
        System.clearProperty("samescreen.httpPort");
    }

    private static Intent started(Activity activity) {
        Waits.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void oneScreenPlaysTheTvStreamAndSendsTouchAndTiltToTheTv() {
        IGMDeviceProxy proxy = GMDeviceProxyFactory.createDeviceProxy();
        boolean[] connected = new boolean[1];
        proxy.connectDevice("127.0.0.1", d -> connected[0] = d != null);
        Waits.until(() -> connected[0]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SameManager.sameScreen(activity);
        Intent intent = started(activity);
        assertEquals("com.pelraren.gmsdkplugin.samescreen.YiPingActivityNew", intent.getComponent().getClassName());
        assertEquals("127.0.0.1", intent.getStringExtra("ip"));
        String path = intent.getStringExtra("path");
        assertTrue(path, path.startsWith("http://127.0.0.1:") && path.endsWith("/live"));

        // what the player screen builds from the two extras
        SameScreenPlayVideoWithLayout player = new SameScreenPlayVideoWithLayout(activity);
        new GSYVideoOptionBuilder().setUrl(path).build(player);
        player.startPlayVideo(activity);
        Waits.until(() -> tv.sameScreen().streamsOpened() == 1 && player.getCurrentState() == 2);

        UdpManager.getInstance().initYipingUdp("127.0.0.1");
        MultitouchView touch = new MultitouchView(activity, 1000, 500);
        touch.setOnMultitouchListener(new RemoteControlListener("127.0.0.1"));
        long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 400, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 250, 400, 0));
        Waits.until(() -> tv.sameScreen().events().contains("touch,1,0,0.2500,0.8000"));
        assertEquals("touch,0,0,0.2500,0.8000", tv.sameScreen().events().get(0));

        SensorManager sensors = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        GravitySense gravity = new GravitySense(activity);
        gravity.setGravitySensorListener(new MyGravityListener("127.0.0.1"));
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{4.5f, 0f, 8.5f}).build());
        Waits.until(() -> tv.sameScreen().events().contains("gravity,4.500,0.000,8.500"));
        gravity.unRegisterSensorListener();
        assertTrue(shadowSensors.getListeners().isEmpty());
        player.release();
        proxy.disconnectDevice("");
    }

    @Test
    public void oneScreenWithoutATvStartsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SameManager.sameScreen(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("同屏失败，请先连接设备", ShadowToast.getTextOfLatestToast());
    }
}
