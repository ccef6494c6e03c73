package com.pelraren.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.dcloud.PandoraEntry;
import standin.oss.OssStandIn;
import standin.tv.TvStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start of the remote-control app (README): starts the stand-in servers on 127.0.0.1, launches
 * the host's PandoraEntry under Robolectric with BaseApplication, then plays the JS side: reads the
 * calls file (-Dcalls=..., default common-calls.json beside this class) and prints each sync
 * result and callback payload, and what each screen that a call opens shows. A call is {"module","method","args"[,"wait": payloads to wait for]};
 * {"component","attrs"} creates a component; {"app":"sendRequest","args":[request]} has the app send
 * a request to JS; {"wifi":"SSID"} sets the phone's Wi-Fi connection; {"tv":"stop"|"start"} stops or
 * restarts the TV stand-in (on 127.0.0.1, pairing code tv.authCode, 1234 unless set); "sleep": ms keeps
 * the app running that long after an entry (a held key). The main looper's clock keeps pace with real
 * time, so the app's timers (key repeat, heartbeat) run. "${dir}" in the
 * file is the working directory. What the TV receives and how its state changes is printed too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String SYSTEM_UI = "com.android.systemui";
    private final AtomicInteger payloads = new AtomicInteger();
    private TvStandIn tv;
    private PandoraEntry host;
    private int tvSeen;
    private String tvState = "";

    @Test
    public void start() throws Exception {
        OssStandIn oss = new OssStandIn();
        System.setProperty("oss.sts.server", oss.stsUrl());
        System.setProperty("oss.endpoint", oss.endpoint());
        System.setProperty("gmsdk.discovery.host", System.getProperty("gmsdk.discovery.host", "127.0.0.1"));
        System.setProperty("dmc.ssdp.host", System.getProperty("dmc.ssdp.host", "127.0.0.1"));
        System.setProperty("tv.authCode", System.getProperty("tv.authCode", "1234"));
        tv = TvStandIn.start();
        PandoraEntry activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        host = activity;
        System.out.println("[screen] " + activity.getClass().getName() + " " + Screen.texts(activity.getWindow().getDecorView()));
        WXSDKInstance page = activity.getWXSDKInstance();
        page.setCallbackReceiver((id, data, keepAlive) -> {
            System.out.println("[callback " + id + (keepAlive ? " keepAlive" : "") + "] " + JSON.toJSONString(data, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
            payloads.incrementAndGet();
        });
        String name = System.getProperty("calls", "src/test/java/com/pelraren/start/common-calls.json");
        String text = new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8)
                .replace("${dir}", new File("").getAbsolutePath());
        String deviceInfo = AppPreference.getInstance().getDeviceInfo();
        printTv();
        for (Object item : JSON.parseArray(text)) {
            JSONObject call = (JSONObject) item;
            System.out.println("[call] " + call.toJSONString());
            int before = payloads.get();
            try {
                if (call.containsKey("tv")) {
                    if ("stop".equals(call.getString("tv"))) {
                        tv.stop();
                    } else {
                        tv = TvStandIn.start();
                        tvSeen = 0;
                    }
                } else if (call.containsKey("wifi")) {
                    WifiInfo info = ShadowWifiInfo.newInstance();
                    shadowOf(info).setSSID(call.getString("wifi"));
                    shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
                } else if (call.containsKey("component")) {
                    WXComponent component = page.createComponent(call.getString("component"), call.getJSONObject("attrs"));
                    waitFor(() -> shown(component) != null);
                    Drawable drawable = shown(component);
                    System.out.println("[component " + call.getString("component") + "] shows " + (drawable instanceof BitmapDrawable
                            ? "bitmap " + ((BitmapDrawable) drawable).getBitmap().getWidth() + "x" + ((BitmapDrawable) drawable).getBitmap().getHeight()
                            : String.valueOf(drawable)));
                    continue;
                } else if ("sendRequest".equals(call.getString("app"))) {
                    ((BaseApplication) BaseApplication.getInstance()).sendRequest(call.getJSONArray("args").getJSONObject(0),
                            response -> System.out.println("[app response] " + response.toJSONString()));
                } else {
                    Object result = page.callModuleMethod(call.getString("module"), call.getString("method"), call.getJSONArray("args"));
                    if (result != null) {
                        System.out.println("[return] " + JSON.toJSONString(result));
                    }
                }
                int wait = call.getIntValue("wait");
                waitFor(() -> payloads.get() - before >= wait);
                long until = System.currentTimeMillis() + call.getLongValue("sleep");
                waitFor(() -> System.currentTimeMillis() >= until);
                showStartedScreens();
            } catch (RuntimeException e) {
                System.out.println("[error] " + e + (e.getCause() != null ? " <- " + e.getCause() : ""));
            }
            printTv();
            String now = AppPreference.getInstance().getDeviceInfo();
            if (!now.equals(deviceInfo)) {
                System.out.println("[AppPreference] deviceInfo = " + JSON.toJSONString(now));
                deviceInfo = now;
            }
        }
        for (Map.Entry<String, byte[]> object : oss.objects().entrySet()) {
            System.out.println("[oss stand-in] " + object.getKey() + " (" + object.getValue().length + " bytes)");
        }
        oss.stop();
        tv.stop();
    }

    /** what the TV stand-in received since the last call (heartbeats left out) and its state when it changed */
    private void printTv() {
        java.util.List<String> lines = tv.received();
        for (String line : lines.subList(Math.min(tvSeen, lines.size()), lines.size())) {
            if (!line.contains("\"action\":" + com.pelraren.gmsdk.connect.GMDeviceProxy.ACTION_HEARTBEAT + "}")) {
                System.out.println("[tv received] " + line);
            }
        }
        tvSeen = lines.size();
        Map<String, Object> state = tv.state();
        state.put("name", tv.name());
        state.put("volume", tv.volume());
        state.put("currentApp", tv.currentApp());
        state.put("apps", tv.appPackages());
        state.put("playing", tv.playing());
        String now = JSON.toJSONString(state);
        if (!now.equals(tvState)) {
            System.out.println("[tv state] " + now);
            tvState = now;
        }
    }

    /** The user agrees when the system asks for screen capture (mirroring). */
    private void giveCaptureConsent() {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(host).peekNextStartedActivityForResult();
        if (asked != null && asked.intent.getComponent() != null && SYSTEM_UI.equals(asked.intent.getComponent().getPackageName())) {
            shadowOf(host).getNextStartedActivityForResult();
            System.out.println("[host] screen capture: the user agrees");
            shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        }
    }

    /** Opens each screen that the call started, as the host would, and prints what it shows. */
    @SuppressWarnings("unchecked")
    private static void showStartedScreens() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && SYSTEM_UI.equals(intent.getComponent().getPackageName())) {
                continue;
            }
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("[screen] " + cls.getName() + " " + Screen.texts(screen.getWindow().getDecorView()));
            } catch (ClassNotFoundException e) {
                System.out.println("[error] " + e);
            }
        }
    }

    private static Drawable shown(WXComponent component) {
        return component.getHostView() instanceof ImageView ? ((ImageView) component.getHostView()).getDrawable() : null;
    }

    /** Runs the main looper, its clock keeping pace with real time, until done holds, at most 15 s. */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            giveCaptureConsent();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        System.out.println("[timeout]");
    }
}
