/*
 * Tests phone-to-TV mirroring through the JS bridge. Each step calls a RemoteControlWXModule
 * method on the page's Weex instance and waits for the payload the module sends back to the named
 * callback. setUp resets the sender to its exited state, starts the TV with its renderer and pairs
 * with auth code 1234. It then waits until discovery lists exactly this TV's renderer. tearDown
 * destroys the host activity and waits for the sender to be released. The tests cover consent,
 * password changes, stop, picture quality, a missing renderer and a TV that wants another
 * password.
 */
package com.evmenex.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.evmenex.droidsender.SenderApplication;
import com.evmenex.droidsender.SenderService;
import com.evmenex.droidsender.delegate.Global;
import com.evmenex.droidsender.utils.Config;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.start.TestPorts;
import com.taobao.weex.WXSDKInstance;

import org.evdelix.dmc.DLNA_DeviceData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.dcloud.PandoraEntry;
import standin.dlna.DlnaRendererStandIn;
import standin.tv.TvStandIn;

/** Phone-to-TV mirroring as the JS side asks RemoteControlWXModule for it, against the TV stand-in and its renderer. */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
    /**
     * Every callback the module fires, stored as the callback id, a space and the JSON of its
     * data; got and ok search it.
     */
    private final List<String> payloads = new CopyOnWriteArrayList<>();
    private TvStandIn tv;
    private DlnaRendererStandIn renderer;
    private ActivityController<PandoraEntry> host;
    private PandoraEntry activity;
    private WXSDKInstance page;

    /**
     * Checks the condition every 50 ms for up to 15 s, idling the main looper first. It returns
     * false rather than failing on timeout.
     */
    private static boolean await(BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return true;
        }
        return false;
    }

    /** JS calls RemoteControlWXModule.method(args...); a string names the callback. */
    private void js(String method, Object... args) {
        // Weex passes module arguments as a JSONArray, so a trailing string here becomes the
        // callback id.
        page.callModuleMethod("RemoteControlWXModule", method, new JSONArray(java.util.Arrays.asList(args)));
    }

    private boolean got(String callback, String text) throws InterruptedException {
        // The id-plus-space prefix keeps payloads of other callbacks from matching, for example
        // "open" against "openX".
        return await(() -> payloads.stream().anyMatch(p -> p.startsWith(callback + " ") && p.contains(text)));
    }

    /** the JS side got a success payload */
    private boolean ok(String callback) throws InterruptedException {
        // Matches only the exact empty-result payload, so an error payload for the same callback
        // never counts.
        return await(() -> payloads.contains(callback + " {\"result\":{}}"));
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("dmc.ssdp.host", "127.0.0.1");
        // The same 1234 is sent as authCode when pairing below.
        System.setProperty("tv.authCode", "1234");
        TestPorts.free();
        // the sender as an exit leaves it (what ran before in this process): no capture consent
        SenderService.serviceExiting = true;
        // SelfRestart must clear serviceExiting before the test goes on.
        SenderService.SelfRestart(0);
        assertTrue(await(() -> !SenderService.serviceExiting));
        tv = TvStandIn.start();
        renderer = tv.renderer();
        host = Robolectric.buildActivity(PandoraEntry.class).setup();
        activity = host.get();
        page = activity.getWXSDKInstance();
        // Records each callback as its id plus the JSON of its data; keepAlive is ignored.
        page.setCallbackReceiver((id, data, keepAlive) -> payloads.add(id + " " + JSON.toJSONString(data)));

        js("initMirror", "init");
        js("connectDevice", JSON.parseObject("{\"ip\":\"127.0.0.1\",\"timeout\":30,\"phoneName\":\"Pixel\",\"phoneUid\":\"phone-m\"}"), "connect");
        // The connect payload must contain state 0.
        assertTrue(got("connect", "\"state\":0"));
        js("sendAuthCode", JSON.parseObject("{\"authCode\":\"1234\",\"phoneUid\":\"phone-m\",\"timeout\":10}"), "auth");
        // Pairing is judged by the SDK proxy's own connection flag, not by a payload.
        assertTrue("paired", await(GMDeviceProxyFactory.createDeviceProxy()::isConnectedToDevice));
        js("getDeviceInfo", "info");
        assertTrue(got("info", tv.name()));
        // the system starts the service SenderApplication asked for
        Robolectric.buildService(SenderService.class).create();
        // the list holds this TV's renderer only (not one of an earlier TV)
        String at = ":" + renderer.getHttpPort() + "/";
        List<Global.DeviceObj> dmrs = SenderApplication.getInstance().getDmrList();
        assertTrue("renderer found", await(() -> dmrs.size() == 1 && ((DLNA_DeviceData) dmrs.get(0).instance).iconurl[0].contains(at)));
    }

    /** The last activity goes: ToolManager.release tears the sender down and the host is finished. */
    @After
    public void tearDown() throws Exception {
        // Destroying the last activity must finish the host, clear serviceExiting and stop the
        // mirror server.
        host.pause().stop().destroy();
        assertTrue("released", await(() -> activity.isFinishing() && !SenderService.serviceExiting && !SenderService.mirrorServStarted));
        tv.stop();
        TestPorts.clear();
        System.clearProperty("tv.authCode");
    }

    /** openMirror asks for capture consent; the user gives it. */
    private void openWithConsent() throws InterruptedException {
        js("openMirror", "open");
        ShadowActivity shadow = shadowOf(activity);
        // openMirror first starts the projection request for a result. No open payload may arrive
        // before RESULT_OK is returned for it.
        assertTrue("consent asked", await(() -> shadow.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(LaYuMirrorProxy.REQUEST_MEDIA_PROJECTION, asked.requestCode);
        assertFalse(payloads.stream().anyMatch(p -> p.startsWith("open ")));
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void mirrorsAfterConsentRestartsWithNewPasswordStopsAndFailsWithoutRenderer() throws Exception {
        openWithConsent();
        // After consent the renderer plays the mirror URI with the proxy's current password.
        assertTrue("mirroring", ok("open"));
        assertEquals("PLAYING", renderer.getTransportState());
        assertEquals(Global.mirrorServerUri, renderer.getCurrentUri());
        assertEquals(LaYuMirrorProxy.getInstance().getAilplayPsasswrid(), renderer.getPassword());

        // A new password restarts mirroring; the renderer then holds 8888 and is still PLAYING.
        js("setMirrorPassword", JSON.parseObject("{\"psd\":\"8888\"}"), "psd");
        assertTrue("restarted", ok("psd"));
        assertEquals("8888", renderer.getPassword());
        assertEquals("PLAYING", renderer.getTransportState());

        js("closeMirror", "close");
        assertTrue("stopped", await(() -> "STOPPED".equals(renderer.getTransportState())));

        // Quality 3 must land in both SenderService.encMode and Config._ENC_MODE.
        js("setMirrorPictureQuality", JSON.parseObject("{\"quality\":3}"), "quality");
        assertTrue(ok("quality"));
        assertEquals(3, SenderService.encMode);
        assertEquals(3, Config._ENC_MODE);

        // no renderer has the connected TV's name
        MirrorManager.setDeviceName("书房投影");
        // Cleared, so got sees only the payload of this new open.
        payloads.clear();
        js("openMirror", "open");
        assertTrue("not found", got("open", MirrorManager.MIRROR_FAIL_TRY_AGAIN_LATER));
        // The renderer from before stays STOPPED.
        assertEquals("STOPPED", renderer.getTransportState());
    }

    @Test
    public void tvWithAnotherPasswordAsksForItAndPlaysWithIt() throws Exception {
        // The renderer now refuses any password but 0000.
        renderer.setRequiredPassword("0000");
        openWithConsent();
        // The refusal reaches JS as an open payload with code "3", never as success.
        assertTrue("password asked", got("open", "\"code\":\"3\""));
        assertFalse(payloads.contains("open {\"result\":{}}"));

        // Sending the TV's own password through setMirrorPassword makes it play.
        js("setMirrorPassword", JSON.parseObject("{\"psd\":\"0000\"}"), "psd");
        assertTrue("playing", ok("psd"));
        assertEquals("0000", renderer.getPassword());
        assertEquals("PLAYING", renderer.getTransportState());
    }
}
