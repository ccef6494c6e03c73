/*
 * Runs the demo app's jobs against a keystone server on port 9988 that records each command it
 * receives. The jobs are connecting by IP from the start dialog, connecting again on the next
 * start, refusing a bad address or an unsupported model, the tool grid, and curtain alignment from
 * a camera picture. Each test starts the server fresh and first clears the curtain-alignment
 * listener held by CmdHandler. Asynchronous work is awaited with Waits.until on toasts or recorded
 * commands.
 */
package com.pelraren.controlfordemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pelraren.start.HostCamera;
import com.pelraren.start.Waits;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import standin.tv.KeystoneServer;

@RunWith(RobolectricTestRunner.class)
public class DemoJobsTest {
    private KeystoneServer tv;
    /**
     * Each string the alignment callback receives, in order.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void startTv() throws Exception {
        tv = new KeystoneServer(9988, "mangosteen_W1").start();
        CmdHandler.setFinishCurtainAlignmentListener(null);
    }

    @After
    public void stopTv() {
        tv.stop();
    }

    /**
     * Builds MainActivity, whose start dialog asks for the IP, then types ip into it and presses
     * OK.
     */
    private MainActivity connect(String ip) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_content)).setText(ip);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        return activity;
    }

    private void waitToast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text does not
        // count.
        Waits.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void connectByIpThenAutoConnectAtNextStart() {
        connect("127.0.0.1");
        waitToast("已连接到127.0.0.1");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A successful connect sends exactly one command, "connect".
        assertEquals(Arrays.asList("connect"), tv.commands());

        // A second start connects again by itself, adding a second command.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitToast("已自动连接127.0.0.1");
        assertEquals(2, tv.commands().size());
    }

    @Test
    public void wrongIpOnlyChangesHintAndUnsupportedModelIsRefused() {
        // An incomplete address only changes the dialog title, and no command reaches the TV.
        connect("192.168.1");
        assertEquals("IP地址不合法, 请重新输入:",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_title)).getText().toString());
        assertTrue(tv.commands().isEmpty());

        // The server now reports a model the app refuses; the dialog stays open for another try.
        tv.setModel("synsepalum_F4K");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_content)).setText("127.0.0.1");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        waitToast("不支持此机型");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gridResetsKeystoneAndClearsConnection() {
        MainActivity activity = connect("127.0.0.1");
        waitToast("已连接到127.0.0.1");
        GridView grid = activity.findViewById(R.id.toolsgrid);
        // Item 4 resets the keystone on the TV.
        grid.performItemClick(null, 4, 4);
        Waits.until(() -> tv.commands().contains("kst_reset"));

        // Item 5 clears the stored server IP and brings the IP dialog back.
        grid.performItemClick(null, 5, 5);
        assertEquals("", Utils.getSharedPref(activity, "serverip"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Item 0 opens the camera screen in visible mode.
        grid.performItemClick(null, 0, 0);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("visible", camera.getStringExtra("funcType"));
    }

    /**
     * A blank JPEG of the given size encoded with ImageIO; only its dimensions matter.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private CameraActivity startAlignment(String productName) {
        Application app = RuntimeEnvironment.getApplication();
        // Starting alignment records a CameraActivity start on the application. That intent is
        // replayed into a real activity so its buttons can be pressed.
        CurtainAlignmentManager.getInstance().StartCurtainAlignment(app, results::add, productName);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    @Test
    public void visibleCurtainCorrectionSendsResultAndResetsKeystone() throws Exception {
        connect("127.0.0.1");
        waitToast("已连接到127.0.0.1");
        // A blank 640x480 JPEG as the picture bytes.
        HostCamera.picture = jpeg(640, 480);
        CameraActivity camera = startAlignment("mangosteen_W1");
        camera.findViewById(R.id.camera_take).performClick();
        Waits.until(() -> results.size() == 1 && tv.commands().contains("kst_reset"));
        // For this model the result has nine keys, "0" to "8", with "8" at 0 and "2" above "0".
        JSONObject json = new JSONObject(results.get(0));
        assertEquals(9, json.length());
        assertEquals(0, json.getDouble("8"), 0);
        assertTrue(json.getDouble("2") > json.getDouble("0"));
        assertTrue(tv.commands().contains("screenkst_start_visible"));
        waitToast("图片计算完成");

        // Other models get values 9..17; the close button hands the end signal to the listener.
        CameraActivity other = startAlignment("synsepalum_Y");
        other.findViewById(R.id.camera_take).performClick();
        Waits.until(() -> results.size() == 2);
        // Key "17" shows the other range of keys.
        assertTrue(new JSONObject(results.get(1)).has("17"));
        other.findViewById(R.id.camera_close).performClick();
        // The close button puts "end_curtain_alignment" as the third result.
        assertEquals("end_curtain_alignment", results.get(2));
        CurtainAlignmentManager.getInstance().destroyCurtainAlignmentListener();
        // Destroying the listener and idling the looper must finish the camera screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void unreadablePictureGivesItsToastAndNoResult() {
        // Zero bytes cannot decode as an image. A toast shows, no result reaches the listener and
        // the keystone is not reset.
        HostCamera.picture = new byte[0];
        startAlignment("mangosteen_W1").findViewById(R.id.camera_take).performClick();
        waitToast("图片读取失败。");
        assertTrue(results.isEmpty());
        assertFalse(tv.commands().contains("kst_reset"));
    }
}
