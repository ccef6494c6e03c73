package com.pelraren.gmsdkplugin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelUuid;

import com.alibaba.fastjson.JSONObject;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdkplugin.ToolManager;
import com.pelraren.gmsdkplugin.utils.NetBroadcastManager;
import com.pelraren.gmsdkplugin.utils.NetChangeManager;
import com.pelraren.start.HostRadio;
import com.pelraren.start.TestPorts;
import com.pelraren.start.Waits;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.tv.TvStandIn;

/** bluNetWork, stopBluNetWork and bootDevice as JS reaches them (ToolManager); the TV stand-in on free ports. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSetupTest {
    private static final ParcelUuid SERVICE_UUID = ParcelUuid.fromString("00001812-0000-1000-8000-00805f9b34fb");
    private TvStandIn tv;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestPorts.free();
        System.setProperty("tv.name", "PelrarenTV_smartconnect");
        HostRadio.adverts.clear();
        wifi("HomeWifi");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        BluetoothConnectManager.getInstance().release();
        GMDeviceProxyFactory.createDeviceProxy().setNetChangeIsConnectToDevice(false);
        GMDeviceProxyFactory.createDeviceProxy().disconnectDevice("");
        if (tv != null) {
            tv.stop();
        }
        TestPorts.clear();
        System.clearProperty("tv.name");
    }

    /** the phone's Wi-Fi connection */
    private static void wifi(String ssid) {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    /** the JS side's callback: true for a success payload, false for one with an error */
    private static JSCallback js(AtomicReference<Boolean> result) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                result.set(!((java.util.Map<?, ?>) data).containsKey("error"));
            }
        };
    }

    private void bluNetWork(String ssid, String password, AtomicReference<Boolean> result) {
        JSONObject args = new JSONObject();
        args.put("ssid", ssid);
        args.put("password", password);
        ToolManager.connectTvByBluetooth(args, js(result), activity);
    }

    private static byte[] serviceData(AdvertiseData data) {
        return data == null ? null : data.getServiceData().get(SERVICE_UUID);
    }

    /** the bytes that the first data advert of this attempt (frames 0 and 1) carries, without the sequence numbers */
    private static byte[] firstPair() throws InterruptedException {
        awaitAdvert(() -> first() != null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (AdvertiseData d : first()) {
            byte[] frame = serviceData(d);
            out.write(frame, 1, frame.length - 1);
        }
        return out.toByteArray();
    }

    /**
     * Waits for an advert, up to 30 s: ConnectTvNet sends on the app's thread pool (one thread per
     * core), where each data send holds its thread 6 s a frame pair, earlier tests' sends included.
     */
    private static void awaitAdvert(BooleanSupplier sent) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!sent.getAsBoolean()) {
            assertTrue("no such advert in 30 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static AdvertiseData[] first() {
        synchronized (HostRadio.adverts) {
            for (AdvertiseData[] advert : HostRadio.adverts) {
                if (serviceData(advert[0]).length == 11 && serviceData(advert[0])[0] == 0) {
                    return advert;
                }
            }
        }
        return null;
    }

    @Test
    public void bluNetWorkAdvertisesTheCredentialsConnectsTheSmartconnectTvAndFinishes() throws Exception {
        tv = TvStandIn.start();
        AtomicReference<Boolean> result = new AtomicReference<>();
        bluNetWork("\"HomeWifi\"", "secret123", result);

        // [len ssid, len password, len type] + ssid + password + type ("2": WPA) + "*PelraRen*", in frames of 10 and 13
        byte[] expected = ("\u0008\u0009\u0001HomeWifisecret1232*PelraRen*").getBytes(StandardCharsets.UTF_8);
        byte[] sent = firstPair();
        assertArrayEquals(Arrays.copyOf(expected, 23), Arrays.copyOf(sent, 23));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Waits.until(() -> result.get() != null);
        assertTrue(result.get());
        assertTrue(GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice());
        assertEquals("\"HomeWifi\"", NetBroadcastManager.CONNECT_TV_WIFI_NAME);
        // the phone leaving the TV's Wi-Fi is noticed
        Application app = RuntimeEnvironment.getApplication();
        NetBroadcastManager.getInstance().initBroadCastReceiver(app);
        AtomicReference<Object> left = new AtomicReference<>();
        NetChangeManager.NetConnectChangeListener listener = new NetChangeManager.NetConnectChangeListener() {
            @Override
            public void netChange(Object connect) {
                left.set(connect);
            }

            @Override
            public void netAllChange(Object connect) {
            }
        };
        NetChangeManager.getInstance().registerNetChangeListener(listener);
        wifi("OtherWifi");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        NetChangeManager.getInstance().unregisterNetChangeListener(listener);
        NetBroadcastManager.getInstance().release(app);
        assertEquals("", left.get());
        byte[] finish = ("\n\u0000\u0000XGI-FINISH").getBytes(StandardCharsets.UTF_8);
        awaitAdvert(() -> {
            synchronized (HostRadio.adverts) {
                return HostRadio.adverts.stream().anyMatch(a -> Arrays.equals(finish, serviceData(a[1])));
            }
        });
    }

    @Test
    public void bluNetWorkFailsWithoutATvAndWorksAgainAfterStop() throws Exception {
        AtomicReference<Boolean> first = new AtomicReference<>();
        bluNetWork("HomeWifi", "", first);
        assertEquals('0', firstPair()[11]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
        assertNull(first.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Boolean.FALSE, first.get());

        // stopBluNetWork, then a second attempt with the TV on: its own result, not the first one's
        AtomicReference<Boolean> stopped = new AtomicReference<>();
        ToolManager.stopBluNetWork(js(stopped));
        assertEquals(Boolean.TRUE, stopped.get());
        tv = TvStandIn.start();
        AtomicReference<Boolean> second = new AtomicReference<>();
        bluNetWork("HomeWifi", "secret123", second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Waits.until(() -> second.get() != null);
        assertTrue(second.get());
        assertEquals(Boolean.FALSE, first.get());
    }

    @Test
    public void bootDeviceAdvertisesTheWakeUpForTheTvsBluetoothMacAndNeedsAMac() {
        AtomicReference<Boolean> result = new AtomicReference<>();
        JSONObject args = new JSONObject();
        args.put("bluMac", "02:00:00:00:1A:2B");
        ToolManager.bootDevice(args, js(result), activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, result.get());
        byte[] wake = HostRadio.adverts.get(0)[0].getManufacturerSpecificData().get(0x46);
        assertArrayEquals(new byte[]{0, 0x2B, 0x1A, 0, 0, 0, 2, -1, -1, -1, '2', 'C', 'R', 'K', 'T', 'M'}, wake);

        args.put("bluMac", "");
        ToolManager.bootDevice(args, js(result), activity);
        assertEquals(Boolean.FALSE, result.get());
        assertEquals(1, HostRadio.adverts.size());
    }
}
