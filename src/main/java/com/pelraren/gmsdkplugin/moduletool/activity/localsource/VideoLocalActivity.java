/*
 * Starts a local video on the TV with one command that carries every video of SaveData.myVideoInfo
 * as a play list and the chosen index as its start. Each entry points the TV at this phone's
 * HttpServer by its IP and port, so the TV can only play what that server serves. After that the
 * screen just shows the state and opens the remote control.
 */
package com.pelraren.gmsdkplugin.moduletool.activity.localsource;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelraren.gmsdk.bean.send.VcontrolCmd;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.control.HttpServer;
import com.pelraren.gmsdkplugin.http.App;
import com.pelraren.gmsdkplugin.http.HttpManager;
import com.pelraren.gmsdkplugin.moduletool.bean.file.VideoInfo;
import com.pelraren.gmsdkplugin.moduletool.constant.SaveData;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;
import com.pelraren.gmsdkplugin.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a local video on the TV: extra "position" (String) indexes SaveData.myVideoInfo, the list
 * the video list shows; the whole list goes to the TV as its play list (CustomPlay type 0).
 */
public class VideoLocalActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_activity_video_local);
        findViewById(R.id.iv_return_title_bar).setOnClickListener(v -> finish());
        List<VideoInfo> videos = SaveData.getInstance().myVideoInfo;
        int position;
        // Integer.parseInt throws NumberFormatException on null as well as on non-numbers, so a
        // missing or bad "position" becomes -1 and the bounds check closes the screen.
        try {
            position = Integer.parseInt(getIntent().getStringExtra("position"));
        } catch (NumberFormatException e) {
            position = -1;
        }
        if (position < 0 || position >= videos.size()) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_title_center_new)).setText(videos.get(position).getTitle());
        List<VcontrolCmd.CustomPlay.PlayList> playList = new ArrayList<>();
        for (VideoInfo video : videos) {
            String path = video.getFilePath();
            playList.add(new VcontrolCmd.CustomPlay.PlayList("." + FileUtils.getInstance().getHouZhui(path), null, null,
                    "http://" + App.mPhoneIP + ":" + HttpServer.PORT + "/video-item-" + video.getId() + "#" + path,
                    FileUtils.getInstance().getFileName(path), null));
        }
        try {
            // If sending throws any exception, the failure toast and failure state are shown
            // instead of the playing text.
            GMDeviceProxyFactory.createDeviceProxy().sendNormalMsg(HttpManager.getInstance().getGson().toJson(
                    new VcontrolCmd(30200, "2", null, null, new VcontrolCmd.CustomPlay(0, 0, null, playList, position), null, null, null)));
            ((TextView) findViewById(R.id.tv_video_local_state)).setText(R.string.zheng_zai_dian_shi_shang_bo_fang);
        } catch (Exception e) {
            AllUtils.showToast(this, AllUtils.SEND_FILE_FAIL);
            ((TextView) findViewById(R.id.tv_video_local_state)).setText(AllUtils.SEND_FILE_FAIL);
        }
        findViewById(R.id.tv_video_local_remote).setOnClickListener((View v) -> AllUtils.getInstance().startDeviceCtrollerActivity(this));
    }
}
