/*
 * Hosts the video and music lists as two fragments added once to the same container and switched
 * by showing one and hiding the other. The "type" extra decides at start whether the title bar's
 * send and select-all controls work, and the "position" extra picks the first tab. mMusicShown,
 * set only by showTab, sends send and select-all taps to the fragment on screen.
 */
package com.pelraren.gmsdkplugin.moduletool.activity.localsource;

import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.moduletool.constant.Constants;
import com.pelraren.gmsdkplugin.moduletool.fragment.localsource.MusicFragmentLocalSource;
import com.pelraren.gmsdkplugin.moduletool.fragment.localsource.VideoFragmentLocalSource;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;

/**
 * Local videos and music: browse them and play them on the TV or, opened with "type"
 * "transmissionFileActivity", choose and send them to it ("position" "0" video, "1" music first).
 * Select all and send act on the tab shown.
 */
public class LocalSourceActivity extends AppCompatActivity implements View.OnClickListener {
    /** Opened to send files (rows get check boxes) rather than to play. */
    public boolean fromTransmissionFileActivity;
    /** Batches (video, music) whose transfer has finished. */
    public int tranferFileCountFinish;
    public boolean musicSendFile;
    public boolean videoSendFile;
    public TextView mTvChooseAllTitleBar;
    private VideoFragmentLocalSource mVideoFragment;
    private MusicFragmentLocalSource mMusicFragment;
    private TextView mTabVideo;
    private TextView mTabMusic;
    private boolean mMusicShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_activity_local_source);
        // Calling equals on the literal means a missing "type" extra gives false instead of
        // failing.
        fromTransmissionFileActivity = "transmissionFileActivity".equals(getIntent().getStringExtra("type"));
        mTvChooseAllTitleBar = findViewById(R.id.tv_choose_all_title_bar);
        TextView send = findViewById(R.id.tv_choose_title_bar);
        mTabVideo = findViewById(R.id.tv_tab_video);
        mTabMusic = findViewById(R.id.tv_tab_music);
        AllUtils.getInstance().setCollapsingLayoutTextViewBold((CollapsingToolbarLayout) findViewById(R.id.collapsingLayout_title_bar));
        ((CollapsingToolbarLayout) findViewById(R.id.collapsingLayout_title_bar)).setTitle(Constants.LOCAL_SOURCE);
        ((TextView) findViewById(R.id.tv_title_center_new)).setText(Constants.LOCAL_SOURCE);
        findViewById(R.id.iv_return_title_bar).setOnClickListener(this);
        mTabVideo.setOnClickListener(this);
        mTabMusic.setOnClickListener(this);
        // Only in send mode does the send button appear and select-all get a listener; in play
        // mode select-all is hidden.
        if (fromTransmissionFileActivity) {
            send.setText(R.string.chuan_shu);
            send.setVisibility(View.VISIBLE);
            send.setOnClickListener(this);
            mTvChooseAllTitleBar.setOnClickListener(this);
        } else {
            mTvChooseAllTitleBar.setVisibility(View.GONE);
        }
        mVideoFragment = new VideoFragmentLocalSource();
        mMusicFragment = new MusicFragmentLocalSource();
        // commitNow adds both fragments at once, so showTab can show and hide them straight away;
        // both stay added, and switching tabs never recreates a list.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_local_source, mVideoFragment)
                .add(R.id.fl_local_source, mMusicFragment)
                .commitNow();
        // Only "1" opens on music; "0", a missing extra or any other value opens on video.
        showTab("1".equals(getIntent().getStringExtra("position")));
    }

    private void showTab(boolean music) {
        mMusicShown = music;
        Fragment shown = music ? mMusicFragment : mVideoFragment;
        Fragment hidden = music ? mVideoFragment : mMusicFragment;
        getSupportFragmentManager().beginTransaction().show(shown).hide(hidden).commitNow();
        mTabVideo.setSelected(!music);
        mTabMusic.setSelected(music);
        // Every tab change resets the label to select all, so the next tap on it chooses every row
        // of the tab now shown.
        mTvChooseAllTitleBar.setText(R.string.quan_xuan);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_return_title_bar) {
            finish();
        } else if (id == R.id.tv_tab_video || id == R.id.tv_tab_music) {
            showTab(id == R.id.tv_tab_music);
        } else if (id == R.id.tv_choose_title_bar) {
            if (mMusicShown) {
                mMusicFragment.sendFileToTV();
            } else {
                mVideoFragment.sendFileToTV();
            }
        } else if (id == R.id.tv_choose_all_title_bar) {
            // The label doubles as the state. If it reads select all, this tap chooses every row
            // and the label turns to select none; otherwise it clears every row and the label
            // turns back. On the first tap all is true and chooseAll(true) runs on the shown tab.
            boolean all = getString(R.string.quan_xuan).equals(mTvChooseAllTitleBar.getText().toString());
            mTvChooseAllTitleBar.setText(all ? R.string.quan_bu_xuan : R.string.quan_xuan);
            if (mMusicShown) {
                mMusicFragment.chooseAll(all);
            } else {
                mVideoFragment.chooseAll(all);
            }
        }
    }
}
