package com.pelraren.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelraren.app.AppPreference;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.component.WXComponent;
import com.tencent.qcloud.tim.uikit.base.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.dcloud.PandoraEntry;
import standin.oss.OssStandIn;

/** CommonModule's jobs and BlurImageView, called by name from the host page as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class CommonModuleTest {
    private WXSDKInstance page;
    /**
     * Synchronized because upload results are awaited by polling while they arrive; an entry reads
     * like "up {...}".
     */
    private final List<String> payloads = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        page = Robolectric.buildActivity(PandoraEntry.class).setup().get().getWXSDKInstance();
        page.setCallbackReceiver((id, data, keepAlive) -> payloads.add(id + " " + JSON.toJSONString(data)));
    }

    private Object call(String method, Object... args) {
        // args is converted as an array into the JSONArray that callModuleMethod expects; the
        // looper is idled afterwards so posted callbacks have run.
        Object result = page.callModuleMethod("CommonModule", method, (JSONArray) JSON.toJSON(args));
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms each, about 10 s, idling the looper every round; on
        // timeout it returns quietly and the following assertions fail instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void nfcDataIsSavedThenCleared() {
        call("saveNFCData", JSON.parseObject("{\"uid\":\"42\"}"));
        assertEquals("{\"uid\":\"42\"}", AppPreference.getInstance().getDeviceInfo());
        call("clearNFCData");
        // Clearing leaves an empty string, not null.
        assertEquals("", AppPreference.getInstance().getDeviceInfo());
    }

    @Test
    public void wifiNameAndHotspotComeFromWifiState() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is given in quotes, as Android reports it, and getWifiName returns it without
        // them; the unknown-SSID placeholder yields an empty name.
        shadowOf(info).setSSID("\"Home\"");
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("{\"wifiName\":\"Home\"}", JSON.toJSONString(call("getWifiName")));
        shadowOf(info).setSSID("<unknown ssid>");
        assertEquals("{\"wifiName\":\"\"}", JSON.toJSONString(call("getWifiName")));
        // The hotspot answer here is data false.
        assertEquals("{\"result\":{\"data\":false}}", JSON.toJSONString(call("getConnectedDevice")));
    }

    @Test
    public void requestGoesToJsAndReplyBackToApp() {
        call("registerReuqest", "req");
        List<JSONObject> replies = new ArrayList<>();
        BaseApplication app = (BaseApplication) BaseApplication.getInstance();
        // With req registered, sendRequest returns true and the request reaches JS unchanged;
        // recvData then hands the JS reply to the app's listener.
        assertTrue(app.sendRequest(JSON.parseObject("{\"url\":\"/a\"}"), replies::add));
        assertEquals(Collections.singletonList("req {\"url\":\"/a\"}"), payloads);
        call("recvData", JSON.parseObject("{\"code\":0}"));
        assertEquals("[{\"code\":0}]", replies.toString());
    }

    @Test
    public void uploadOssAnswersUrlsOrError() throws Exception {
        OssStandIn oss = new OssStandIn();
        System.setProperty("oss.sts.server", oss.stsUrl());
        System.setProperty("oss.endpoint", oss.endpoint());
        String a = new File("src/main/res/drawable/func0.png").getAbsolutePath();
        String b = new File("src/main/res/drawable/func1.png").getAbsolutePath();
        call("uploadOSS", new String[]{"file://" + a, b}, "up");
        waitFor(() -> !payloads.isEmpty());
        assertEquals("up {\"images\":[\"https://file02.vendor.example/" + com.pelraren.uttils.StringUtils.getObjectKey(a)
                + "\",\"https://file02.vendor.example/" + com.pelraren.uttils.StringUtils.getObjectKey(b) + "\"]}", payloads.get(0));
        assertEquals(new File(a).length(), oss.objects().get("img02-vendor/" + com.pelraren.uttils.StringUtils.getObjectKey(a)).length);
        assertEquals(2, oss.objects().size());
        // A missing file makes the whole call answer with the error text instead of URLs.
        call("uploadOSS", new String[]{a + ".missing"}, "fail");
        waitFor(() -> payloads.size() > 1);
        assertEquals("fail {\"error\":\"上传图片失败，请检查网络重试\"}", payloads.get(1));

        // a second upload starts before the first one's images are done: each gets its own URLs
        payloads.clear();
        String c = new File("src/main/res/drawable/func2.png").getAbsolutePath();
        // Called directly, without idling in between, so the second upload starts before the first
        // is done.
        page.callModuleMethod("CommonModule", "uploadOSS", (JSONArray) JSON.toJSON(new Object[]{new String[]{a, b}, "first"}));
        page.callModuleMethod("CommonModule", "uploadOSS", (JSONArray) JSON.toJSON(new Object[]{new String[]{c}, "second"}));
        waitFor(() -> payloads.size() > 1);
        // The completion order is not fixed, so the payloads are sorted; first sorts before second
        // by callback id.
        Collections.sort(payloads);
        assertEquals(Arrays.asList("first {\"images\":[\"https://file02.vendor.example/" + com.pelraren.uttils.StringUtils.getObjectKey(a)
                + "\",\"https://file02.vendor.example/" + com.pelraren.uttils.StringUtils.getObjectKey(b) + "\"]}",
                "second {\"images\":[\"https://file02.vendor.example/" + com.pelraren.uttils.StringUtils.getObjectKey(c) + "\"]}"), payloads);
        oss.stop();
    }

    @Test
    public void blurImageViewShowsItsUrl() throws Exception {
        JSONObject attrs = JSON.parseObject("{\"url\":\"" + new File("src/main/res/drawable/func2.png").getAbsolutePath() + "\"}");
        // The url attribute is a local file path; the image loads asynchronously, so the test
        // waits for a drawable and then checks that it holds a bitmap.
        WXComponent component = page.createComponent("BlurImageView", attrs);
        ImageView view = (ImageView) component.getHostView();
        waitFor(() -> view.getDrawable() != null);
        assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
