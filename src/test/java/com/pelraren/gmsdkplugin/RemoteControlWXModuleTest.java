/*
 * Drives the RemoteControlWXModule JS methods through the Weex instance of a Robolectric
 * PandoraEntry activity, and checks both the callback payloads and what the TvStandIn received or
 * now holds as state. One TvStandIn serves the whole class; it is started once with system
 * properties set beforehand. Each test gets a fresh activity and an initMirror call, and
 * disconnects at the end. Payloads arrive asynchronously and are stored per callback id by
 * receive. next polls for them while pumping the main looper, and the per-id count in taken makes
 * repeated next calls on one id walk that id's payloads in order.
 */
package com.pelraren.gmsdkplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.pelraren.gmsdkplugin.utils.MainActivityNew;
import com.pelraren.gmsdkplugin.utils.NetChangeManager;
import com.pelraren.start.TestPorts;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import io.dcloud.PandoraEntry;
import standin.tv.TvStandIn;

/** RemoteControlWXModule's JS methods as the app registers them, called by name, against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlWXModuleTest {
    /**
     * Expected payloads as next renders them. FAIL is the error shape with an empty code and
     * message. CONNECTED is state 1, which follows the state 0 that connectDevice reports while
     * the TV waits for its code.
     */
    private static final String OK = "{\"result\":{\"data\":null}}";
    private static final String FAIL = "{\"error\":{\"code\":\"\",\"message\":\"\"},\"result\":{\"data\":null}}";
    private static final String CONNECTED = "{\"result\":{\"data\":{\"state\":1}}}";
    /**
     * Static so that one instance spans all tests. The lost-TV test reassigns it, so stopTv and
     * later tests use whatever instance is current.
     */
    private static TvStandIn tv;
    /**
     * Callbacks may append while next reads, so both the map and its lists are concurrent. JUnit
     * creates a new test instance per method, so these maps start empty in every test.
     */
    private final Map<String, List<Object>> payloads = new ConcurrentHashMap<>();
    /**
     * Holds how many payloads next has already returned for each callback id.
     */
    private final Map<String, Integer> taken = new ConcurrentHashMap<>();
    private ActivityController<PandoraEntry> screen;
    private WXSDKInstance page;

    @BeforeClass
    public static void startTv() throws Exception {
        // Both properties are set before TvStandIn.start. The auth code is why tests send 2468 and
        // why shownCode equals it.
        System.setProperty("gmsdk.heartbeat.interval", "500");
        System.setProperty("tv.authCode", "2468");
        // Paired with TestPorts.clear in stopTv.
        TestPorts.free();
        tv = TvStandIn.start();
    }

    @AfterClass
    public static void stopTv() {
        // Stops the current instance, which may be the one restarted in the lost-TV test.
        tv.stop();
        TestPorts.clear();
        // Cleared so that later test classes in the same JVM do not inherit these values.
        for (String p : new String[]{"gmsdk.heartbeat.interval", "tv.authCode"}) {
            System.clearProperty(p);
        }
    }

    @Before
    public void openPage() {
        // setup drives the activity to resumed. The callback receiver is installed before any
        // module call, so no payload is missed.
        screen = Robolectric.buildActivity(PandoraEntry.class).setup();
        page = screen.get().getWXSDKInstance();
        page.setCallbackReceiver(this::receive);
        // Every test therefore starts with an initialised module, and the init payload is consumed
        // here.
        call("initMirror", "init");
        assertEquals(OK, next("init"));
    }

    @After
    public void disconnect() {
        // disconnectDevice takes no callback id. run(100) lets it go out before the activity is
        // destroyed.
        call("disconnectDevice");
        run(100);
        screen.destroy();
    }

    /**
     * keepAlive is ignored: every payload is stored, because search and connect deliver several
     * under one id.
     */
    private void receive(String id, Object data, boolean keepAlive) {
        payloads.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(data);
    }

    private void call(String method, Object... args) {
        // The varargs become a fastjson JSONArray. A trailing string is the callback id, so
        // call("searchDevice", args, "search") files its payloads under "search".
        page.callModuleMethod("RemoteControlWXModule", method, (JSONArray) JSON.toJSON(Arrays.asList(args)));
    }

    /**
     * Wall-clock loop. Each step advances the paused main looper 10 ms and sleeps 10 ms, so
     * background work toward the TV progresses too. run(200) is about 20 steps.
     */
    private static void run(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** the next payload callback id receives, as sorted JSON */
    private String next(String id) {
        // merge returns the updated count, so the first next("connect") reads index 0 and the
        // second reads index 1.
        int index = taken.merge(id, 1, Integer::sum) - 1;
        // Waits up to 10 s, pumping with run(10) between checks, then fails with the id.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; run(10)) {
            List<Object> got = payloads.get(id);
            if (got != null && got.size() > index) {
                Object p = got.get(index);
                // Strings are returned as they are. Other payloads are serialised with sorted keys
                // and nulls kept, so a null data field still appears and key order cannot break
                // the equality checks.
                return p instanceof String ? (String) p : JSON.toJSONString(JSON.toJSON(p), SerializerFeature.MapSortField, SerializerFeature.WriteMapNullValue);
            }
        }
        throw new AssertionError("no payload for " + id);
    }

    private static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    /**
     * If the TV asks for the code (state 0), it is sent and state 1 is awaited. Any other first
     * payload is accepted without a check.
     */
    private void connect() {
        call("connectDevice", json("{ip:'127.0.0.1',timeout:10,phoneName:'Pixel',phoneUid:'phone-T'}"), "connect");
        if (next("connect").equals("{\"result\":{\"data\":{\"state\":0}}}")) {
            call("sendAuthCode", json("{authCode:'2468',phoneUid:'phone-T'}"), "code");
            assertEquals(CONNECTED, next("connect"));
        }
    }

    /**
     * Counts only lines logged from index from onward. Callers record from before acting, so
     * earlier traffic is not counted.
     */
    private long count(int from, String part) {
        return tv.received().subList(from, tv.received().size()).stream().filter(l -> l.contains(part)).count();
    }

    @Test
    public void findsPairsWithTheShownCodeAndDisconnects() {
        // A command sent before any connection fails with code -1 and no result field, a different
        // shape from FAIL.
        call("steplessScale", json("{scaleValue:10}"), "early");
        assertEquals("{\"error\":{\"code\":\"-1\",\"message\":\"设备已断开连接\"}}", next("early"));
        // The search callback stays alive and delivers three payloads in order: OK, a found
        // device, then a BrowserStopped error after the timeout.
        call("searchDevice", json("{timeout:1}"), "search");
        assertEquals(OK, next("search"));
        String found = next("search");
        assertTrue(found, found.contains("\"id\":\"PP2W\",\"ip\":\"127.0.0.1\""));
        assertEquals("{\"error\":{\"code\":\"BrowserStopped\",\"message\":\"BrowserStopped\"},\"result\":{\"data\":null}}", next("search"));

        call("connectDevice", json("{ip:'127.0.0.1',timeout:10,phoneName:'Pixel',phoneUid:'phone-1'}"), "connect");
        assertEquals("{\"result\":{\"data\":{\"state\":0}}}", next("connect"));
        assertEquals("2468", tv.shownCode());
        // A wrong code is reported as -5 on the connect callback, not on "code", and the correct
        // code still succeeds afterwards.
        call("sendAuthCode", json("{authCode:'1111',phoneUid:'phone-1'}"), "code");
        assertEquals("{\"error\":{\"code\":\"-5\",\"message\":\"-5\"},\"result\":{\"data\":null}}", next("connect"));
        call("sendAuthCode", json("{authCode:'2468',phoneUid:'phone-1'}"), "code");
        assertEquals(CONNECTED, next("connect"));
        call("isConnectedToDevice", "is");
        assertEquals(OK, next("is"));
        call("getConnectedDevice", "device");
        assertEquals("{\"result\":{\"data\":{\"deviceMode\":\"mangosteen_W1\",\"ip\":\"127.0.0.1\",\"name\":\"" + tv.name() + "\"}}}", next("device"));

        call("disconnectDevice");
        // Disconnecting reports -2 on the still-alive connect callback.
        assertEquals("{\"error\":{\"code\":\"-2\",\"message\":\"-2\"},\"result\":{\"data\":null}}", next("connect"));
        call("isConnectedToDevice", "is");
        run(200);
        // After the disconnect, isConnectedToDevice answers with FAIL.
        assertEquals(FAIL, next("is"));
    }

    @Test
    public void heldKeyRepeatsTextAndVoiceReachTheTvAndEmptyTextSendsNothing() {
        connect();
        int from = tv.received().size();
        // state 1 presses and holds event 2, and state 0 releases it. Held for 2 s, the press is
        // expected at least three times, while the release is sent once.
        call("sendKeyEvent", json("{event:2,state:1}"), "key");
        assertEquals(OK, next("key"));
        run(2000);
        call("sendKeyEvent", json("{event:2,state:0}"), "key");
        assertEquals(OK, next("key"));
        run(200);
        assertTrue(count(from, "\"key\":2,\"state\":1") >= 3);
        assertEquals(1, count(from, "\"key\":2,\"state\":0"));

        // Empty text gets no callback and no action 26 message. sendTouchMousePosition, which has
        // no callback id, sends exactly one action 41 message.
        call("textInput", json("{text:''}"), "empty");
        call("sendTouchMousePosition", 3.5, -2);
        run(300);
        assertFalse(payloads.containsKey("empty"));
        assertEquals(0, count(from, "\"action\":26"));
        assertEquals(1, count(from, "\"action\":41"));
        call("textInput", json("{text:'你好'}"), "text");
        assertEquals(OK, next("text"));
        call("sendVoiceControl", json("{text:'打开设置'}"), "voice");
        assertEquals(OK, next("voice"));
        run(200);
        assertEquals("你好", tv.state().get("text"));
        assertEquals("打开设置", tv.state().get("voice"));
    }

    @Test
    public void pageWithoutAnActivitySendsKeysAndClosesCleanly() {
        connect();
        // A Weex instance built on the Application rather than an activity still initialises and
        // sends keys. Exactly one press reaches the TV here, and onActivityDestroy has to return
        // without throwing.
        WXSDKInstance bare = new WXSDKInstance(RuntimeEnvironment.getApplication());
        bare.setCallbackReceiver(this::receive);
        bare.callModuleMethod("RemoteControlWXModule", "initMirror", new JSONArray().fluentAdd("bareInit"));
        int from = tv.received().size();
        bare.callModuleMethod("RemoteControlWXModule", "sendKeyEvent", new JSONArray().fluentAdd(json("{event:2,state:1}")).fluentAdd("bareKey"));
        assertEquals(OK, next("bareKey"));
        bare.callModuleMethod("RemoteControlWXModule", "sendKeyEvent", new JSONArray().fluentAdd(json("{event:2,state:0}")).fluentAdd("bareKey"));
        assertEquals(OK, next("bareKey"));
        run(200);
        assertEquals(1, count(from, "\"key\":2,\"state\":1"));
        bare.onActivityDestroy();
    }

    @Test
    public void closingASecondScreenOrTurningThePhoneKeepsTheTv() {
        connect();
        // Destroying a second PandoraEntry, or recreating the first, must leave the connection up.
        Robolectric.buildActivity(PandoraEntry.class).setup().destroy();
        run(200);
        call("isConnectedToDevice", "is");
        assertEquals(OK, next("is"));
        screen.recreate();
        run(200);
        call("isConnectedToDevice", "is");
        assertEquals(OK, next("is"));
    }

    @Test
    public void settingsChangeTheTvAndDeviceInfoShowsThem() {
        connect();
        // Method and argument pairs. Each call uses its method name as the callback id, so a
        // failing assertEquals names the call.
        String[][] calls = {{"steplessScale", "{scaleValue:70}"}, {"threeDCommand", "{mode:2}"}, {"imageModeCommand", "{mode:3}"},
                {"timingShutdown", "{mode:30}"}, {"autoFocus", "{}"}, {"setDeviceName", "{deviceName:'客厅'}"}, {"setVolume", "{volume:'45'}"}};
        for (String[] c : calls) {
            call(c[0], json(c[1]), c[0]);
            assertEquals(c[0], OK, next(c[0]));
        }
        call("clearCache", "clear");
        call("openMusicMode", "music");
        assertEquals(OK, next("clear"));
        assertEquals(OK, next("music"));
        // setVolume without a volume field fails.
        call("setVolume", json("{}"), "noVolume");
        assertEquals(FAIL, next("noVolume"));
        run(200);
        Map<String, Object> s = tv.state();
        // Seven state fields are compared in one string so a mismatch shows all of them. For
        // example, one autoFocus call gives autoFocusRuns 1.
        assertEquals("{70,2,3,30,1,1,true}", "{" + s.get("focus") + "," + s.get("threeD") + "," + s.get("pictureMode") + "," + s.get("powerOffDelay")
                + "," + s.get("autoFocusRuns") + "," + s.get("cacheCleans") + "," + s.get("musicMode") + "}");
        call("getDeviceInfo", "info");
        JSONObject info = json(next("info")).getJSONObject("result").getJSONObject("data");
        assertEquals("客厅", info.getString("name"));
        // The volume was sent as the string '45' and comes back as the integer 45.
        assertEquals(45, info.getIntValue("currentVolume"));
    }

    @Test
    public void appsListOpenUninstallAndInstallWithProgress() {
        connect();
        call("getInstalledApps", json("{}"), "apps");
        String apps = next("apps");
        assertTrue(apps, apps.contains("\"packageName\":\"com.pelraren.video\""));
        call("openApp", json("{packageName:'com.pelraren.video'}"), "open");
        assertEquals(OK, next("open"));
        run(200);
        assertEquals("com.pelraren.video", tv.currentApp());
        call("uninstallApp", json("{packageName:'com.pelraren.video'}"), "remove");
        assertEquals(OK, next("remove"));
        run(200);
        assertFalse(tv.appPackages().contains("com.pelraren.video"));

        // A URL on the port stored in the tv.httpPort property, used here as both the icon and the
        // download URL.
        String icon = "http://127.0.0.1:" + System.getProperty("tv.httpPort") + "/data/data/com.pelraren.vcontrol/app_appDatas/com.pelraren.settings.pelraren";
        call("registerAppCallBack", "progress");
        call("installApp", json("{packageName:'com.example.notes',appName:'便签',versionCode:'3'}").fluentPut("iconUrl", icon).fluentPut("download_url", icon), "install");
        assertEquals(OK, next("install"));
        String p;
        // Progress payloads containing DownloadInfo are skipped until the final install result
        // arrives on the same callback.
        do {
            p = next("progress");
        } while (p.contains("DownloadInfo"));
        assertEquals("{\"msg\":{\"code\":\"InstallSucess\",\"message\":\"InstallSucess\"},\"result\":{\"data\":{\"message\":\"InstallSucess\",\"packagename\":\"com.example.notes\",\"state\":\"1\"}}}", p);
        assertTrue(tv.appPackages().contains("com.example.notes"));
    }

    @Test
    public void filesAndMediaReachTheTv() throws Exception {
        connect();
        String icon = "http://127.0.0.1:" + System.getProperty("tv.httpPort") + "/data/data/com.pelraren.vcontrol/app_appDatas/com.pelraren.settings.pelraren";
        // sendNormalMsg takes a raw JSON string. Its callback repeats with progress until it
        // reports 100.
        call("sendNormalMsg", "{\"cmd\":30200,\"version\":\"2\",\"customPlay\":{\"type\":22,\"playList\":[{\"title\":\"a.png\",\"url\":\"" + icon + "\"}]}}", "send");
        assertEquals(OK, next("send"));
        String p;
        do {
            p = next("send");
        } while (!p.contains("\"progress\":100"));
        call("getDeviceFileTransferRecord", "records");
        assertTrue(next("records").contains("a.png"));

        // A path relative to the working directory.
        File image = new File("src/main/res/drawable/func0.png");
        call("playLocalMedia", "file://" + image.getAbsolutePath(), 2, "image");
        assertEquals(OK, next("image"));
        // a content URI whose provider has no path or id column: the image is copied and shown
        File shared = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared.png");
        Files.copy(image.toPath(), shared.toPath());
        // The authority has to match a FileProvider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.pelraren.superapp.myfilesProvider", shared);
        call("playLocalMedia", uri.toString(), 2, "shared");
        assertEquals(OK, next("shared"));
        run(200);
        // The played URL ends with '#' plus the path of the copy in the cache directory, which
        // shows the content was copied there.
        assertTrue(tv.playing(), tv.playing().endsWith("#" + new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png")));
        call("playVideo", "{\"n\":\"海边\",\"u\":\"https://v.example/1\",\"gm_is\":{\"i\":\"c1\",\"m\":\"1\"}}", "video");
        assertEquals(OK, next("video"));
        run(200);
        assertTrue(tv.playing(), tv.playing().contains("https://v.example/1"));
        call("screenshots", "shot");
        // screenshots reports a file path, and that file must be non-empty.
        String path = json(next("shot")).getJSONObject("result").getJSONObject("data").getString("path");
        assertTrue(path, new File(path).length() > 0);
    }

    @Test
    public void mainActivityNewOpensAFileUriOnTheTv() throws Exception {
        connect();
        File video = new File("src/main/res/drawable/func1.png").getAbsoluteFile();
        // The activity reads the file URI and the type from these extras, and the button click
        // sends it to the TV.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityNew.class)
                .putExtra("uri", "file://" + video).putExtra("type", "1");
        MainActivityNew screen = Robolectric.buildActivity(MainActivityNew.class, intent).setup().get();
        screen.findViewById(R.id.button).performClick();
        run(300);
        String url = tv.playing();
        assertTrue(url, url.contains("/video-item-") && url.endsWith("#func1.png"));
        // The part before '#' is a URL the test fetches over HTTP; its content length must equal
        // the file's.
        HttpURLConnection c = (HttpURLConnection) new URL(url.substring(0, url.indexOf('#'))).openConnection();
        assertEquals(video.length(), c.getContentLengthLong());
    }

    @Test
    public void appWorksAgainAfterItsLastScreenReleasedIt() {
        // The activity is released first; initMirror must still succeed afterwards.
        ToolManager.release((android.app.Activity) page.getContext());
        call("initMirror", "again");
        assertEquals(OK, next("again"));
        AtomicInteger changes = new AtomicInteger();
        // one listener leaves while the change is being delivered; the next one still gets it
        NetChangeManager.getInstance().registerNetChangeListener(new NetChangeManager.NetConnectChangeListener() {
            @Override
            public void netChange(Object o) {
            }

            @Override
            public void netAllChange(Object o) {
                NetChangeManager.getInstance().unregisterNetChangeListener(this);
            }
        });
        NetChangeManager.getInstance().registerNetChangeListener(new NetChangeManager.NetConnectChangeListener() {
            @Override
            public void netChange(Object o) {
            }

            @Override
            public void netAllChange(Object o) {
                changes.incrementAndGet();
            }
        });
        // One broadcast must reach the second listener exactly once, even though the first
        // listener unregisters during delivery.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(100);
        assertEquals(1, changes.get());
    }

    @Test
    public void encryptedParamDecryptsBackAndGarbageFails() {
        // The input has surrounding spaces, and the decrypted text comes back without them.
        call("encryptParam", " {\"page\":\"a/b\",\"q\":\"你好\"} ", "enc");
        String sealed = next("enc");
        call("decryptData", new JSONObject().fluentPut("data", sealed), "dec");
        assertEquals("{\"page\":\"a/b\",\"q\":\"你好\"}", next("dec"));
        // Text that was never encrypted fails with FAIL.
        call("decryptData", json("{data:'not sealed'}"), "bad");
        assertEquals(FAIL, next("bad"));
    }

    @Test
    public void lostTvReachesConnectCallbackAndRestoredLinkToo() throws Exception {
        connect();
        // No callback id. run(100) gives the heartbeat time to start before the key is held.
        call("enableHeartBit", json("{enable:true}"));
        run(100);
        // a key held while the TV is lost: its release still ends the repeat, also once the link is back
        call("sendKeyEvent", json("{event:3,state:1}"), "key");
        assertEquals(OK, next("key"));
        // Losing the TV reports -3 on the connect callback. The following release fails with -1
        // but must still end the repeat.
        tv.stop();
        assertEquals("{\"error\":{\"code\":\"-3\",\"message\":\"-3\"},\"result\":{\"data\":null}}", next("connect"));
        call("sendKeyEvent", json("{event:3,state:0}"), "key");
        assertEquals("{\"error\":{\"code\":\"-1\",\"message\":\"设备已断开连接\"}}", next("key"));
        // The new instance goes into the static field so that stopTv stops it. The reconnect
        // arrives as CONNECTED on the same connect callback.
        tv = TvStandIn.start();
        assertEquals(CONNECTED, next("connect"));
        run(1500);
        // count(0, ...) covers the new instance's whole log. After 1.5 s, no repeated press of
        // event 3 may have reached it.
        assertEquals(0, count(0, "\"key\":3,\"state\":1"));
        call("isConnectedToDevice", "is");
        assertEquals(OK, next("is"));
    }
}
