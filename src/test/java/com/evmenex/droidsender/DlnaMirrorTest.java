/*
 * Drives the sender's DLNA path under Robolectric against a local renderer that answers SSDP on
 * 127.0.0.1. setUp points discovery at that renderer and installs a main-looper handler that
 * records the code of every message sent to the host. It also starts the UPnP delegate. The main
 * test walks one renderer through discovery, capture consent, mirroring with a password, stopping,
 * playing a phone file, a password refusal and finally losing the renderer. Other tests cover
 * going up from a media-server folder, a web-port probe racing a renderer switch, boot handling, a
 * dialog builder and access-id checks on control broadcasts. All waiting goes through await, which
 * idles the main looper so posted messages run.
 */
package com.evmenex.droidsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.evmenex.droidsender.delegate.CustomDialog;
import com.evmenex.droidsender.delegate.DelegateUPnP;
import com.evmenex.droidsender.delegate.Global;

import org.evdelix.dmc.DLNA_ContentObj;
import org.evdelix.dmc.DLNA_DeviceData;
import org.evdelix.dmc.UpnpController;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.dlna.DlnaRendererStandIn;

/** The DLNA mirror path as the mirror layer drives SenderApplication, SenderService and DelegateUPnP. */
@RunWith(RobolectricTestRunner.class)
public class DlnaMirrorTest {
    /**
     * Local DLNA renderer, started fresh in setUp for each test and stopped in tearDown.
     */
    private DlnaRendererStandIn tv;
    private Application ctx;
    private SenderApplication app;
    /**
     * The what code of each message the host handler gets, in arrival order. It is a copy-on-write
     * list, so a read in await never races with an add.
     */
    private final List<Integer> host = new CopyOnWriteArrayList<>();

    /**
     * Checks the condition every 50 ms for up to 15 s and idles the main looper before each check,
     * so messages posted from other threads are handled first. It returns false on timeout instead
     * of throwing, which is why callers wrap it in assertTrue.
     */
    private static boolean await(BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return true;
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        // The renderer's name, which the test later expects as the discovered hostname.
        tv = new DlnaRendererStandIn("客厅投影", null, 0, 0).start();
        // Set before getDMRUpnp below starts UPnP, so SSDP traffic goes to the renderer's own port
        // on loopback.
        System.setProperty("dmc.ssdp.host", "127.0.0.1");
        System.setProperty("dmc.ssdp.port", String.valueOf(tv.getSsdpPort()));
        ctx = RuntimeEnvironment.getApplication();
        // Roots Global.SYSPATH in the Robolectric application's files directory.
        Global.SYSPATH = ctx.getFilesDir().getAbsolutePath();
        // what LaYuMirrorProxy.initImage does
        SenderService.preset_ScreenCapture(ctx, null);
        app = SenderApplication.getInstance();
        // The host context and handler are static fields on SenderApplication. Every message sent
        // to the host ends up as a code in host, which the tests wait on.
        SenderApplication.HomeTabActivityCtx = ctx;
        SenderApplication.HomeTabActivityHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                host.add(msg.what);
            }
        };
        // Creates the UPnP delegate for this context; tearDown calls it again to stop UPnP.
        app.getDMRUpnp(ctx);
        // Two startup messages to the application's main handler. The idle right after runs them
        // before any test begins.
        app.mainHandler.sendEmptyMessage(20483);
        app.mainHandler.sendEmptyMessage(20486);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // UPnP and the sender service are shut down before the renderer is stopped.
        app.getDMRUpnp(ctx).StopService();
        SenderService.msp(1);
        tv.stop();
    }

    @Test
    public void mirrorPlaysOnFoundRendererWithPasswordAndStops() throws Exception {
        // Robolectric only records a service start, so the test checks the recorded action and
        // then creates SenderService itself.
        Intent started = shadowOf(ctx).getNextStartedService();
        assertEquals("com.evmenex.droidsender.SenderService", started.getAction());
        Robolectric.buildService(SenderService.class).create();
        // Discovery runs in the background; the list gains its one entry once the renderer answers
        // SSDP.
        assertTrue("renderer found", await(() -> app.getDmrList().size() == 1));
        Global.DeviceObj dmr = app.getDmrList().get(0);
        assertEquals("客厅投影", dmr.hostname);
        // Loopback, since the SSDP properties aimed discovery at 127.0.0.1.
        assertEquals("127.0.0.1", dmr.localip);

        // openMirror: the mirror server needs capture consent first
        SenderService.requestRestartMirrorService(0, 0);
        // Until consent is confirmed, the host only gets the consent request and the mirror server
        // stays down.
        assertTrue("consent asked", await(() -> host.contains(24592)));
        assertTrue(!SenderService.mirrorServStarted);
        // Confirming with RESULT_OK is what lets the mirror server come up.
        SenderService.confirm_ScreenCapture(Activity.RESULT_OK, new Intent());
        assertTrue(await(() -> SenderService.mirrorServStarted));

        // Follows the same order as the mirror layer: the current name, the current renderer and
        // the last device are all set before Play.
        DelegateUPnP upnp = app.getDMRUpnp(ctx);
        app.setCurrDMRname(dmr.hostname);
        upnp.SetCurrentDMR(dmr);
        SenderService._config.setLastDevice(dmr.hostname);
        // The mirror URI is built from the local address facing the renderer's IP. The renderer
        // must later report exactly this URI.
        Global.mirrorServerUri = SenderService.gsa(Global.getLocalIpAddr(dmr.localip));
        // Plays a screen-mirroring entry with password 4321; the renderer is expected to receive
        // that password.
        upnp.Play((new Global()).new DirentObj(4, 2, "Screen Mirroring", "http://droidsender/AirPinMirroring", -1, false, 0, "", null),
                SenderService.cd("4321", 1));
        // The sender's play state and the renderer's transport state must both agree before this
        // counts as playing.
        assertTrue("playing", await(() -> Global.play_State == 2 && "PLAYING".equals(tv.getTransportState())));
        assertEquals(Global.mirrorServerUri, tv.getCurrentUri());
        assertEquals("4321", tv.getPassword());
        // Waits until the renderer has pulled stream bytes from the mirror server, not just
        // received the URI.
        assertTrue(await(() -> tv.getBytesReceived() > 13));

        // stopMirror
        Global.user_Playing = 0;
        // As in stopMirror, both globals are reset before Stop.
        Global.play_State = 0;
        upnp.Stop();
        assertTrue("stopped", await(() -> "STOPPED".equals(tv.getTransportState())));

        // a phone file whose name holds '&' plays from the phone's server
        File clip = new File(ctx.getFilesDir(), "Tom & Jerry.mp4");
        // 64 KiB of zeros. Only the file's existence and length matter, and the length becomes the
        // entry's size.
        Files.write(clip.toPath(), new byte[64 * 1024]);
        upnp.Play((new Global()).new DirentObj(3, 2, clip.getName(), clip.getPath(), clip.length(), false, 0, "", null), "");
        // The spaces and the '&' must arrive percent-encoded, so "Tom & Jerry.mp4" becomes
        // "Tom%20%26%20Jerry.mp4". A bare '&' would read as a query separator.
        assertTrue("file played", await(() -> Global.play_State == 2 && tv.getCurrentUri().endsWith("/Tom%20%26%20Jerry.mp4")));
        Global.user_Playing = 0;
        Global.play_State = 0;
        upnp.Stop();
        assertTrue(await(() -> "STOPPED".equals(tv.getTransportState())));

        // a TV that wants another password: refused with 401, the host is asked for the password
        tv.setRequiredPassword("0000");
        upnp.Play((new Global()).new DirentObj(4, 2, "Screen Mirroring", "http://droidsender/AirPinMirroring", -1, false, 0, "", null),
                SenderService.cd("4321", 1));
        // The refusal must reset play_State to 0 and post PLAYER_UPDATE_PASSWORD to the host.
        assertTrue("password asked", await(() -> host.contains(SenderApplication.PLAYER_UPDATE_PASSWORD) && Global.play_State == 0));

        // the renderer goes away: the list empties and the host hears 20480
        tv.stop();
        assertTrue("renderer lost", await(() -> app.getDmrList().isEmpty() && host.contains(20480)));
    }

    @Test
    public void upFromFirstLevelFolderOfMediaServerIsBackAtRoot() {
        DelegateUPnP upnp = app.getDMRUpnp(ctx);
        // A media-server device whose DLNA_DeviceData carries only a name, an id and the loopback
        // address. No live server is used.
        Global.DeviceObj nas = (new Global()).new DeviceObj(1, 1, "NAS", "127.0.0.1", "", false,
                new DLNA_DeviceData("NAS", "nas-1", "", null, "127.0.0.1", 1), "", "");
        upnp.SetCurrentDMS(nas);
        // the screen keeps the root listing, then enters "Music"
        upnp.push(new ArrayList<Global.DirentObj>(), 0, nas.cwd);
        // Listing "Music" from the root moves cwd to "/Music/".
        upnp.ListDirectory((new Global()).new DirentObj(1, 32, "Music", "/Music/", 2, false, 0, "",
                new DLNA_ContentObj("1", "Music", "object.container.storageFolder")), 0, 20, false);
        assertEquals("/Music/", nas.cwd);
        // Going up from the first level must succeed and land on the root, with cwd_logic empty
        // again.
        assertTrue(upnp.UpperDirectory(0, 20, false));
        assertTrue(upnp.CwdIsRoot());
        assertEquals("", nas.cwd_logic);
    }

    /** A manual renderer's web port probed while the user picks another renderer stays with the first. */
    @Test
    public void portProbedForOneRendererStaysWithIt() throws Exception {
        // Keeps the first renderer's probes blocked until the second renderer has its port.
        CountDownLatch probe = new CountDownLatch(1);
        AtomicInteger probes = new AtomicInteger();
        DelegateUPnP upnp = new DelegateUPnP() {
            @Override
            public int Upnp_ProbeWebPort(String ip) {
                // Calls after the second return 49153 at once. The first two wait on the latch and
                // then return 49160, so a port written to the wrong renderer shows as a mismatch.
                if (probes.incrementAndGet() > 2) return 49153;
                try {
                    probe.await();
                } catch (InterruptedException ignored) {
                }
                return 49160;
            }
        };
        // A bare controller; this test starts no discovery.
        upnp.upnpInstance = new UpnpController();
        Global.DeviceObj first = (new Global()).new DeviceObj(2, 2, "ATV[127.0.0.1]", "127.0.0.1", "", false, null, "", "");
        Global.DeviceObj second = (new Global()).new DeviceObj(2, 2, "书房投影", "127.0.0.1", "", false, null, "", "");
        upnp.SetCurrentDMR(first);
        // Starts probing for the current renderer, first; the test expects two probes from it.
        upnp.DoUpnpPlay();
        assertTrue("both probes of the first running", await(() -> probes.get() == 2));
        // Switches renderer while the first renderer's probes are still blocked.
        upnp.SetCurrentDMR(second);
        assertTrue(await(() -> second.webServPort == 49153));
        // Releasing the latch lets the first renderer's probes finish with 49160.
        probe.countDown();
        assertTrue(await(() -> first.webServPort == 49160));
        // Leaves half a second for any late write. The second renderer must still hold 49153.
        Thread.sleep(500);
        assertEquals(49153, second.webServPort);
    }

    @Test
    public void bootOpensTheHomeScreenOfTheRemoteMirrorPackage() {
        // the manifest's target, under which a start from outside an activity needs a new task
        ctx.getApplicationInfo().targetSdkVersion = 28;
        // Reports the remote-mirror package name, so the receiver sees itself running in that
        // package.
        Context rm = new ContextWrapper(ctx) {
            @Override
            public String getPackageName() {
                return "com.evmenex.droidsender_RM";
            }
        };
        new SenderReceiver().onReceive(rm, new Intent(SenderReceiver.BOOT_ACTION));
        // The wrapper passes startActivity on to ctx, so the start is recorded on the application.
        Intent started = shadowOf(ctx).getNextStartedActivity();
        assertNotNull("home screen started", started);
        assertEquals(HomeTabActivity.class.getName(), started.getComponent().getClassName());
    }

    /** A builder without listeners makes dialogs that its buttons and the back key each close. */
    @Test
    public void dialogsOfOneBuilderCloseThemselves() {
        // The dialogs need a live activity; setup takes it through create, start and resume.
        ActivityController<Activity> screenOpen = Robolectric.buildActivity(Activity.class).setup();
        Activity screen = screenOpen.get();
        // the camera screen's layout lends the dialog a title, two buttons and two side views
        CustomDialog.Builder builder = new CustomDialog.Builder(screen, 0, 0, 1.0f, R.layout.activity_camera, 0,
                R.id.camera_take, 0, R.id.camera_close, R.id.camera_help, R.id.camera_frame, R.id.camera_preview)
                .setTitle("投屏").setPositiveButton("确定", null).setNegativeButton("取消", null);
        // Two dialogs come from one builder. Closing one must leave the other open, so each
        // dialog's buttons act on that dialog only.
        CustomDialog first = builder.CreateAndShow(true);
        CustomDialog second = builder.CreateAndShow(true);
        second.positiveButtonView.performClick();
        assertFalse(second.isShowing());
        assertTrue(first.isShowing());
        first.negativeButtonView.performClick();
        assertFalse(first.isShowing());
        CustomDialog third = builder.CreateAndShow(true);
        // The back key alone closes the third dialog.
        third.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(third.isShowing());
        screenOpen.pause().stop().destroy();
    }

    /** The system delivers the broadcast to the receiver the manifest registers for it. */
    private void broadcast(Intent i) {
        // Asserts that the manifest routes this intent to SenderReceiver, then delivers it by
        // calling onReceive directly.
        List<ResolveInfo> r = ctx.getPackageManager().queryBroadcastReceivers(i, 0);
        assertEquals(SenderReceiver.class.getName(), r.get(0).activityInfo.name);
        new SenderReceiver().onReceive(ctx, i);
    }

    @Test
    public void controlBroadcastsNeedTheAccessId() throws Exception {
        Robolectric.buildService(SenderService.class).create();
        // With a wrong accessid the host must never see 24581.
        Intent exit = new Intent(SenderReceiver.EXIT_ACTION).putExtra("accessid", "wrong");
        broadcast(exit);
        // Idles first, so any message posted by mistake would already be in host.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!host.contains(24581));
        // putExtra replaces the extra on the same intent, now with the service's own ID.
        broadcast(exit.putExtra("accessid", SenderService._update.ID));
        assertTrue(await(() -> host.contains(24581)));

        broadcast(new Intent(SenderReceiver.RESTART_ACTION).putExtra("accessid", SenderService._update.ID));
        // A restart either asks for consent again or, when consent is still held, brings the
        // mirror server straight up.
        assertTrue("restart", await(() -> host.contains(24592) || SenderService.mirrorServStarted));
    }
}
