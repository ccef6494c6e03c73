/*
 * Plays a screen-mirroring stream full screen and overlays controls for driving the remote device.
 * The stream URL comes from the "path" intent extra and the device address from the "ip" extra.
 * onCreate reads both, prepares UDP for that IP, and builds the views in a fixed order: player
 * options, the player, then the touch layer, menu button, bottom strip and a hidden network-error
 * button. The menu button is given the Handler, which opens or closes gravity sensing or finishes
 * the activity. Resume and pause pair up the wake lock and gravity sensing, and destroying the
 * activity ends the whole process.
 */
package com.pelraren.gmsdkplugin.samescreen;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.shuyu.gsyvideoplayer.GSYBaseActivityDetail;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.samescreen.socket.UdpManager;
import com.pelraren.gmsdkplugin.utils.CommonUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;
import com.pelraren.gmsdkplugin.utils.NetChangeManager;

import java.util.ArrayList;
import java.util.List;

public class YiPingActivityNew extends GSYBaseActivityDetail<SameScreenPlayVideoWithLayout> {
    /**
     * Message codes handled by the Handler below; the Handler is passed to DraftButton when it is
     * built.
     */
    public static final int OPENGRAVITY = 1990;
    public static final int CLOSEGRAVITY = 1991;
    public static final int FINSHACTIVITY = 1992;
    public Button mNetErrorButton;
    private DraftButton btn_menu;
    /**
     * Filled in initHardCode before initView, because the network-error button takes its text from
     * this field.
     */
    public String NET_ERROR_PLAY_PAUSE_CLICK_FINISH = "";
    private RelativeLayout rootLaytout;
    private MultitouchView controlView;
    public SameScreenPlayVideoWithLayout mStandardGSYVideoPlayer;
    private String play_path = "";//直播地址
    public NetChangeManager.NetConnectChangeListener mNetConnectChangeListener;
    private String conenct_IP;


    /**
     * Window size in pixels taken in onCreate and passed to MultitouchView.
     */
    private int dw;
    private int dh;
    private PowerManager.WakeLock wakelock;
    public GravitySense gravitySense = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window flags and the cutout mode are set before super.onCreate and setContentView so the
        // first layout is already full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // layoutInDisplayCutoutMode exists only from API 28 (P), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        super.onCreate(savedInstanceState);
        initHardCode();
        // Any exception here is only logged, leaving the activity with whatever was built so far;
        // wakelock may then stay null, which is why onResume and onPause check it.
        try {
            Toast.makeText(YiPingActivityNew.this, getString(R.string.tong_ping_ti_shi), Toast.LENGTH_LONG).show();

            dw = getWindowManager().getDefaultDisplay().getWidth();
            dh = getWindowManager().getDefaultDisplay().getHeight();
            rootLaytout = new RelativeLayout(YiPingActivityNew.this);
            setContentView(rootLaytout);
            play_path = getIntent().getStringExtra("path");
            LogUtil.w("同屏地址： " + play_path);
            conenct_IP = getIntent().getStringExtra("ip");
            // Uses the same IP that the touch layer and gravity listener are later built with.
            UdpManager.getInstance().initYipingUdp(conenct_IP);

            initView();


            //保持屏幕常亮
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The lock is only created here; onResume acquires it and onPause releases it.
            wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getCanonicalName());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.w("同屏地址：报错 " + e.getMessage());
        }
    }

    private void initHardCode() {
        NET_ERROR_PLAY_PAUSE_CLICK_FINISH = getString(R.string.wang_luo_yi_chang_zan_ting_bo_fang_dian_ji_tui_chu);
    }

    private void initView() {
        // Order matters: player options must be in place before the player is built, and views
        // added after the player sit above it in the RelativeLayout.
        initVideoConfig();
        initPlayVideo();
        initMultitouchViewAndDraftButton();
    }

    private void initMultitouchViewAndDraftButton() {
        //控制摇杆 响应坐标
        controlView = new MultitouchView(this, dw, dh);
        controlView.setOnMultitouchListener(new RemoteControlListener(conenct_IP));
        rootLaytout.addView(controlView);
        //操作按钮
        btn_menu = new DraftButton(this, handler, rootLaytout);
        btn_menu.setBackgroundResource(R.drawable.yiping_draftbutton_selector);
        rootLaytout.addView(btn_menu);
        //下方黑色的底部
        View view = new View(this);
        // Strip 10 pixels high, pinned to the bottom edge over the player.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 10);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.BLACK);
        rootLaytout.addView(view);

        //网络错误提示
        mNetErrorButton = new Button(this);
        mNetErrorButton.setText(NET_ERROR_PLAY_PAUSE_CLICK_FINISH);
        mNetErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YiPingActivityNew.this.finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rootLaytout.addView(mNetErrorButton, params1);
        // Added hidden; netAllChange shows it, and a tap finishes the activity.
        mNetErrorButton.setVisibility(View.GONE);
    }

    private void initPlayVideo() {
        //同屏的外部播放器
        mStandardGSYVideoPlayer = new SameScreenPlayVideoWithLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLaytout.addView(mStandardGSYVideoPlayer, params);

        initVideoBuilderMode();
    }

    private void initVideoConfig() {
        new VideoOptionModel(1, "rtsp_transport", "tcp");
        List<VideoOptionModel> list = new ArrayList<VideoOptionModel>();
        //这个将之前不必要的 rtsp  tcp去掉了，
        list.add(new VideoOptionModel(4, "packet-buffering", 0));
        GSYVideoManager.instance().setOptionModelList(list);
        GSYVideoType.setShowType(1);
        GSYVideoType.setShowType(-4);
        // Registered here and unregistered in onDestroy.
        mNetConnectChangeListener = new MyNetConnectChangeListener();
        NetChangeManager.getInstance().registerNetChangeListener(mNetConnectChangeListener);
    }

    /**
     * Created during construction on the main thread, so messages are handled on the main looper.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OPENGRAVITY:
                    // A failure to open gravity sensing is only logged and leaves the activity
                    // running.
                    try {
                        openGravitySense(YiPingActivityNew.this, conenct_IP);
                    } catch (Exception e) {
                        LogUtil.w("同屏", " 错误：" + e.getMessage());
                    }
                    break;
                case CLOSEGRAVITY:
                    closeGravitySense();
                    break;
                case FINSHACTIVITY:
                    YiPingActivityNew.this.finish();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (wakelock != null) {
            // Acquired with no timeout; the matching release is in onPause.
            wakelock.acquire();
        }//这个界面的旋转方向是根据重力感应
        LogUtil.w("同屏地址：" + "onResume ");
        // A non-zero stored status turns gravity sensing on again each time the screen returns.
        if (SameManager.getGravitySenseStatus(this) != 0) {
            openGravitySense(this, conenct_IP);
        }

        if (mStandardGSYVideoPlayer != null) {
            // Playback is started on every resume, not only the first.
            mStandardGSYVideoPlayer.startPlayVideo(this);
        }

        LogUtil.w("同屏地址：" + "onResume 222222222");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakelock != null) {
            wakelock.release();
        }
        // Stops the current GravitySense so a new one built on the next resume does not overlap
        // it.
        closeGravitySense();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.w("同屏地址：" + "onDestroy ");
        NetChangeManager.getInstance().unregisterNetChangeListener(mNetConnectChangeListener);
        // Ends the whole process after destroy, so all static and singleton state in it is dropped
        // as well.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public SameScreenPlayVideoWithLayout getGSYVideoPlayer() {
        return mStandardGSYVideoPlayer;
    }

    @Override
    public GSYVideoOptionBuilder getGSYVideoOptionBuilder() {
        // Playback uses play_path, with no caching while playing and a seek ratio of 1.
        return new GSYVideoOptionBuilder()
                .setUrl(play_path)
                .setCacheWithPlay(false)
                .setVideoTitle(" ")
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setSeekRatio(1);
    }

    @Override
    public void clickForFullScreen() {
    }

    @Override
    public boolean getDetailOrientationRotateAuto() {
        return false;
    }

    /**
     * Each call builds a new GravitySense and overwrites the field; only the latest instance can
     * be stopped by closeGravitySense.
     */
    public void openGravitySense(Context context, String IP) {
        gravitySense = new GravitySense(context);
        gravitySense.setGravitySensorListener(new MyGravityListener(IP));
    }

    public void closeGravitySense() {
        if (gravitySense != null) {
            gravitySense.unRegisterSensorListener();
        }
    }

    @Override
    public void finish() {
        super.finish();
        Log.e("同屏", "finish==111111111111");
    }

    /**
     * Both callbacks show the same toast; only netAllChange also reveals the network-error button.
     */
    private class MyNetConnectChangeListener implements NetChangeManager.NetConnectChangeListener {

        @Override
        public void netChange(Object connect) {
            try {
                // showToast posts to the main looper, so this is safe to call whatever thread the
                // change arrives on.
                CommonUtils.showToast(getString(R.string.wang_luo_yi_chang_qing_chong_xin_jin_ru) );
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("MainActivityNew", "onReceive: CONNECTIVITY_ACTION==111111111111");

        }

        @Override
        public void netAllChange(Object connect) {

            try {
                CommonUtils.showToast(getString(R.string.wang_luo_yi_chang_qing_chong_xin_jin_ru));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("MainActivityNew", "onReceive: CONNECTIVITY_ACTION==22222222222");
            if (mNetErrorButton != null) {
                mNetErrorButton.setVisibility(View.VISIBLE);
            }
        }
    }

}
