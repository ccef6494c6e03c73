package com.pelraren.gmsdk.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.pelraren.gmsdk.bean.device.DeviceApp;
import com.pelraren.gmsdk.bean.device.DeviceInfo;
import com.pelraren.gmsdk.bean.device.DeviceThreeDSettingSateInfo;
import com.pelraren.gmsdk.bean.device.GMDevice;
import com.pelraren.gmsdk.bean.reply.AppListReply;
import com.pelraren.gmsdk.bean.reply.FileSendRecord;
import com.pelraren.gmsdk.bean.reply.FileTransferProgress;
import com.pelraren.gmsdk.bean.reply.InstallAppDone;
import com.pelraren.gmsdk.bean.reply.ReplyCurtainAlignmentPacket;
import com.pelraren.gmsdk.bean.reply.ReplySendCmdDealPacket.SendCmdDealBean;
import com.pelraren.gmsdk.bean.send.VcontrolCmd;
import com.pelraren.gmsdk.callback.AGMReceivedDeviceInfoListener;
import com.pelraren.gmsdk.callback.IGMDeviceFoundListener;
import com.pelraren.gmsdk.callback.MsgCallBack;
import com.pelraren.start.TestPorts;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.tv.TvStandIn;

/** Each group of SDK calls through GMDeviceProxyFactory against the TV stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class GMDeviceProxyTest {
    /**
     * Static because it lasts across tests. The lost-link test stops it and starts a new one
     * before ending.
     */
    private static TvStandIn tv;
    private final IGMDeviceProxy proxy = GMDeviceProxyFactory.createDeviceProxy();
    private final Gson gson = new Gson();

    @BeforeClass
    public static void startTv() throws Exception {
        TestPorts.free();
        tv = TvStandIn.start();
    }

    @AfterClass
    public static void stopTv() {
        tv.stop();
        TestPorts.clear();
    }

    @After
    public void disconnect() {
        // Runs after every test, so each test starts unpaired.
        proxy.disconnectDevice("");
    }

    /**
     * Unlike a plain boolean poll, this fails the test itself after 5 s of 5 ms polls.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** every listener runs on the main looper */
    private static <T> T onMain(T value) {
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        return value;
    }

    /**
     * Hands call a fresh reference, which call's listener must set. A null value never ends the
     * wait, so the listener must deliver something non-null.
     */
    private <T> T reply(java.util.function.Consumer<AtomicReference<T>> call) throws InterruptedException {
        AtomicReference<T> ref = new AtomicReference<>();
        call.accept(ref);
        await(() -> ref.get() != null);
        return ref.get();
    }

    private int state(java.util.function.Consumer<MsgCallBack.SendCmdDealListener> call) throws InterruptedException {
        // Wraps the listener so the reply's bean is checked for main-looper delivery before it is
        // stored.
        SendCmdDealBean bean = this.<SendCmdDealBean>reply(r -> call.accept(b -> r.set(onMain(b))));
        return bean.state;
    }

    private DeviceInfo info() throws InterruptedException {
        return this.<DeviceInfo>reply(r -> proxy.getDeviceInfo(new AGMReceivedDeviceInfoListener() {
            @Override
            public void onReceivedDeviceInfo(DeviceInfo d) {
                r.set(onMain(d));
            }
        }));
    }

    private void pair(String uid) throws InterruptedException {
        // A fresh pairing is expected to answer 1 when the code is shown and 2 when the TV's shown
        // code is sent back.
        assertEquals(1, state(l -> proxy.showAuthCode(new VcontrolCmd.AuthCode(1, "phone", uid), "127.0.0.1", l)));
        assertEquals(2, state(l -> proxy.sendAuthCode(new VcontrolCmd.AuthCode(tv.shownCode(), uid), l)));
    }

    /**
     * Requires HTTP 200 and returns the content type, a space and the whole body. The "\\A"
     * delimiter makes next() read to the end of the stream.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return c.getContentType() + " " + s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void findsPairsWithShownCodeAndSeesVolumeAndNameInDeviceInfo() throws Exception {
        List<GMDevice> found = Collections.synchronizedList(new ArrayList<>());
        AtomicBoolean timedOut = new AtomicBoolean();
        // Searches for 1.5 s. onTimeOut marks the end, after which exactly one device must have
        // been found.
        proxy.searchDevice(new IGMDeviceFoundListener() {
            @Override
            public void onDeviceFound(GMDevice d) {
                found.add(onMain(d));
            }

            @Override
            public void onTimeOut() {
                timedOut.set(onMain(true));
            }
        }, 1500, false);
        await(timedOut::get);
        assertEquals(1, found.size());
        GMDevice d = found.get(0);
        assertEquals(Arrays.asList("127.0.0.1", "PelrarenTV", "PP2W", "mangosteen_W1", "02:00:00:00:00:01", "02:00:00:00:00:02", 20100),
                Arrays.asList(d.getIp(), d.getName(), d.getPid(), d.getProductName(), d.getMac(), d.getBluetoothMacAddress(), d.getVersionCode()));

        // Showing the code does not connect yet.
        assertEquals(1, state(l -> proxy.showAuthCode(new VcontrolCmd.AuthCode(1, "phone", "uid-1"), d.getIp(), l)));
        assertFalse(proxy.isConnectedToDevice());
        // The code with a leading "x" fails with 0 and leaves pairing open for the right code.
        VcontrolCmd.AuthCode wrong = new VcontrolCmd.AuthCode("x" + tv.shownCode(), "uid-1");
        assertEquals(0, state(l -> proxy.sendAuthCode(wrong, l)));
        assertEquals(2, state(l -> proxy.sendAuthCode(new VcontrolCmd.AuthCode(tv.shownCode(), "uid-1"), l)));
        assertTrue(proxy.isConnectedToDevice());
        assertEquals(d, proxy.getConnectedDevice());

        HashMap<String, Object> args = new HashMap<>();
        args.put("volume", "55");
        // 55 is accepted and 101 refused, so device info still shows 55.
        assertEquals(1, state(l -> proxy.setVolume(args, l)));
        args.put("volume", "101");
        assertEquals(0, state(l -> proxy.setVolume(args, l)));
        args.put("name", "书房投影");
        assertEquals(1, state(l -> proxy.setDeviceName(args, l)));
        DeviceInfo info = info();
        assertEquals(55, info.currentVolume);
        assertEquals("书房投影", info.deviceName);

        // a bonded phone connects at once; after the link is gone requests answer null/failure
        proxy.disconnectDevice("");
        // uid-1 is now bonded, so showAuthCode answers 2 at once.
        assertEquals(2, state(l -> proxy.showAuthCode(new VcontrolCmd.AuthCode(1, "phone", "uid-1"), "127.0.0.1", l)));
        proxy.disconnectDevice("");
        assertFalse(proxy.isConnectedToDevice());
        // With no link the command answers 0.
        assertEquals(0, state(proxy::openMusicMode));
    }

    @Test
    public void cancelledPairingHidesTheCodeAndALostLinkIsNoConnection() throws Exception {
        assertEquals(1, state(l -> proxy.showAuthCode(new VcontrolCmd.AuthCode(1, "phone", "uid-4"), "127.0.0.1", l)));
        String code = tv.shownCode();
        // Nulls cancel the shown code. The TV then shows none, and the old code is refused.
        proxy.showAuthCode(null, null, null);
        await(() -> tv.shownCode() == null);
        assertEquals(0, state(l -> proxy.sendAuthCode(new VcontrolCmd.AuthCode(code, "uid-4"), l)));

        pair("uid-4");
        // Stopping the TV drops the link, so the connected device becomes null.
        tv.stop();
        await(() -> !proxy.isConnectedToDevice());
        assertEquals(null, proxy.getConnectedDevice());
        // Starts a new class-wide TV for the tests that follow.
        tv = TvStandIn.start();
    }

    @Test
    public void settingsKeysCurtainAndScreenshotChangeTheTv() throws Exception {
        pair("uid-2");
        // 3D mode 2 is accepted with status 1; image mode 9 is refused with 0.
        DeviceThreeDSettingSateInfo ok = this.<DeviceThreeDSettingSateInfo>reply(r -> proxy.send3DModeOptionWithListener(2, i -> r.set(onMain(i))));
        DeviceThreeDSettingSateInfo bad = this.<DeviceThreeDSettingSateInfo>reply(r -> proxy.sendImageModeWithListener(9, i -> r.set(onMain(i))));
        assertEquals(Arrays.asList(1, 0), Arrays.asList(ok.status, bad.status));
        assertEquals(1, state(proxy::openMusicMode));
        int volume = info().currentVolume;
        // Each key press raises the reported volume by exactly one.
        proxy.sendIncreaseVolumeKey();
        proxy.sendIncreaseVolumeKey();
        DeviceInfo info = info();
        assertEquals(volume + 2, info.currentVolume);
        assertEquals(Integer.valueOf(2), info.current3DFormat);
        assertTrue(info.isMusicMode);

        List<Integer> states = new ArrayList<>();
        // Mode 4 with nine values answers 11, and mode 1 with empty data answers 1 both before and
        // after it.
        for (int mode : new int[]{4, 1, 4}) {
            String data = mode == 4 ? "{\"0\":1,\"1\":2,\"2\":3,\"3\":4,\"4\":5,\"5\":6,\"6\":7,\"7\":8,\"8\":0}" : "";
            states.add(this.<ReplyCurtainAlignmentPacket.StatusBean>reply(r -> proxy.startCurtainAlignment(mode, data, s -> r.set(onMain(s)))).state);
        }
        assertEquals(Arrays.asList(11, 1, 1), states);

        // The screenshot URL must serve a PNG.
        String url = this.<String>reply(r -> proxy.sendScreenShot(u -> r.set(onMain(u))));
        assertTrue(get(url).startsWith("image/png"));
    }

    @Test
    public void appsInstallOpenUninstallAndPushedFilesAreRecorded() throws Exception {
        byte[] apk = new byte[200_000];
        HttpServer phone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        phone.createContext("/", ex -> {
            // Serves the 200,000 APK bytes for paths ending "item-1" and a 404 for others. A
            // length of -1 tells HttpServer to send no body.
            boolean known = ex.getRequestURI().getPath().endsWith("item-1");
            ex.sendResponseHeaders(known ? 200 : 404, known ? apk.length : -1);
            if (known) {
                ex.getResponseBody().write(apk);
            }
            ex.close();
        });
        phone.start();
        String base = "http://127.0.0.1:" + phone.getAddress().getPort() + "/";
        try {
            pair("uid-3");
            List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
            AtomicReference<String> installed = new AtomicReference<>();
            proxy.setFileTranserListener(new MsgCallBack.IFileTranserListener() {
                @Override
                public void onRecvTransferProgress(FileTransferProgress p) {
                    progress.add(onMain(p).getDownloadInfo().getProgress());
                }

                @Override
                public void onRecvTranserDone(InstallAppDone done) {
                    installed.set(onMain(done).getInstallInfo().getPackagename());
                }
            });
            List<VcontrolCmd.CustomPlay.PlayList> apkList = Collections.singletonList(
                    new VcontrolCmd.CustomPlay.PlayList(".apk", "com.demo.app", null, base + "apk-item-1#/a.apk", "演示", "3"));
            // Asks the TV to fetch the APK from the phone server. Install must report
            // com.demo.app, after more than three progress updates ending at 100.
            proxy.sendNormalMsg(gson.toJson(new VcontrolCmd(30200, "2", null, null, new VcontrolCmd.CustomPlay(3, 0, null, apkList, 0), null, null, null)));
            await(() -> installed.get() != null);
            assertEquals("com.demo.app", installed.get());
            assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
            assertTrue(progress.size() > 3);

            String appListUrl = this.<AppListReply>reply(r -> proxy.getDeviceAppList(a -> r.set(onMain(a)))).getImagePath();
            // The body comes back prefixed with its content type, so everything before the first
            // "{" is cut before Gson parses it.
            DeviceApp apps = gson.fromJson(get(appListUrl).replaceFirst("^[^{]*", ""), DeviceApp.class);
            // The newest app's length matches the 200,000 bytes served.
            assertEquals(200_000L, apps.appList.get(apps.appList.size() - 1).length);
            assertTrue(get("http://127.0.0.1:" + System.getProperty("tv.httpPort") + "/data/data/com.pelraren.vcontrol/app_appDatas/com.demo.app.pelraren").startsWith("image/png"));

            // The first control command must bring the app to the front; the second must remove it
            // from the TV.
            proxy.sendNormalMsg(gson.toJson(new VcontrolCmd(20000, "2", null, null, null, new VcontrolCmd.ControlCmd(7, 1, 0, "com.demo.app", null, null), null, null)));
            assertEquals("com.demo.app", info().activityAppPackageName);
            proxy.sendNormalMsg(gson.toJson(new VcontrolCmd(20000, "2", null, null, null, new VcontrolCmd.ControlCmd(7, 2, 0, "com.demo.app", null, null), null, null)));
            assertFalse(info().activityAppPackageName.equals("com.demo.app"));
            assertFalse(tv.appPackages().contains("com.demo.app"));

            progress.clear();
            // The part after "#" is never sent in the request, so the server sees paths ending
            // "doc-item-1" and "doc-item-2". The first succeeds with progress 100; the second gets
            // 404 and progress -1.
            List<VcontrolCmd.CustomPlay.PlayList> docs = Arrays.asList(
                    new VcontrolCmd.CustomPlay.PlayList(".pdf", null, null, base + "doc-item-1#/d.pdf", "d.pdf", null),
                    new VcontrolCmd.CustomPlay.PlayList(".pdf", null, null, base + "doc-item-2#/e.pdf", "e.pdf", null));
            proxy.sendNormalMsg(gson.toJson(new VcontrolCmd(30200, "2", null, null, new VcontrolCmd.CustomPlay(23, 0, null, docs, 0), null, null, null)));
            await(() -> progress.contains(-1));
            FileSendRecord record = this.<FileSendRecord>reply(r -> proxy.getDeviceFileTransferRecord(f -> r.set(onMain(f))));
            // The last record is d.pdf, saved under /sdcard/pelraren.
            assertEquals("/sdcard/pelraren/d.pdf", record.getFilespath().get(record.getFilespath().size() - 1).getFilepath());
            assertTrue(progress.contains(100));
        } finally {
            // Runs even when an assertion fails, so the listener is cleared and the phone server's
            // port is freed.
            proxy.setFileTranserListener(null);
            phone.stop(0);
        }
    }
}
