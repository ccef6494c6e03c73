/*
 * Lists the phone's local music in a LocalSourceActivity tab and sends songs to a connected device
 * in two ways. The first layout or a pull calls App.findMusic, and each Mp3Info event re-sorts the
 * shared GlobalConsts.mp3Infos list and gives it to the adapter. Tapping a song, when the
 * activity's fromTransmissionFileActivity is false, builds a playlist of at most 21 songs in the
 * ApplyTitleDanLi singleton. That playlist becomes URLs on the phone's HttpServer and goes out as
 * a play command. sendFileToTV instead sends the selected songs as a transfer command and counts
 * finished files through mOnFileTransferListener until the activity may close.
 */
package com.pelraren.gmsdkplugin.moduletool.fragment.localsource;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pelraren.gmsdk.bean.reply.FileTransferProgress;
import com.pelraren.gmsdk.bean.reply.InstallAppDone;
import com.pelraren.gmsdk.bean.send.VcontrolCmd;
import com.pelraren.gmsdk.callback.MsgCallBack;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdk.connect.IGMDeviceProxy;
import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.control.HttpServer;
import com.pelraren.gmsdkplugin.http.App;
import com.pelraren.gmsdkplugin.http.HttpLoadStateUtilMore;
import com.pelraren.gmsdkplugin.http.HttpManager;
import com.pelraren.gmsdkplugin.moduletool.activity.localsource.LocalSourceActivity;
import com.pelraren.gmsdkplugin.moduletool.adapter.localsource.RecyclerItemMusicFragmentAdapter;
import com.pelraren.gmsdkplugin.moduletool.annotation.BindEventBus;
import com.pelraren.gmsdkplugin.moduletool.bean.file.ApplyTitleDanLi;
import com.pelraren.gmsdkplugin.moduletool.bean.file.Mp3Info;
import com.pelraren.gmsdkplugin.moduletool.bean.file.PinyinComparator;
import com.pelraren.gmsdkplugin.moduletool.constant.GlobalConsts;
import com.pelraren.gmsdkplugin.moduletool.fragment.base.ABaseFragment;
import com.pelraren.gmsdkplugin.moduletool.listener.OnDeleteChooseAllChangeListener;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;
import com.pelraren.gmsdkplugin.moduletool.utils.EventBusUtils;
import com.pelraren.gmsdkplugin.moduletool.utils.ToosUtil;
import com.pelraren.gmsdkplugin.moduletool.view.WrapContentLinearLayoutManager;
import com.pelraren.gmsdkplugin.utils.FileUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Event-bus subscriber for Mp3Info events, and the adapter's select-all listener through the
 * OnDeleteChooseAllChangeListener callbacks below.
 */
@BindEventBus
public class MusicFragmentLocalSource extends ABaseFragment implements SwipeRefreshLayout.OnRefreshListener, OnDeleteChooseAllChangeListener {

    /**
     * The host activity, cast in initView; its flags tranferFileCountFinish, videoSendFile and
     * musicSendFile and its title-bar view are read or written here.
     */
    public LocalSourceActivity mActivity;
    SwipeRefreshLayout mSrLayoutMusicFragmentLocalSource;
    RecyclerView mRecyclerViewMusicFragmentLocalSource;
    /**
     * Starts as an empty list given to the adapter; after the first non-empty event it is the same
     * object as GlobalConsts.mp3Infos, so selection flags set here live on the shared Mp3Info
     * objects.
     */
    List<Mp3Info> mDataList = new ArrayList<>();
    private RecyclerItemMusicFragmentAdapter adapter;
    /**
     * Play-command playlist: rebuilt by sendJson and read by sendLocalMusicToTv, so the two must
     * run in that order.
     */
    private List<VcontrolCmd.CustomPlay.PlayList> mPlayLists = new ArrayList<>();
    private IGMDeviceProxy mDeviceProxy;
    private ArrayList<Mp3Info> mChooseTvFileList;
    /**
     * Total files in the last senFileToTv; the progress label divides by it.
     */
    private int mNumberFile;
    private String noContentChoose = "";
    /**
     * Starts true and follows chooseAll and the adapter's two title callbacks.
     */
    public boolean mChooseAllMusic = true;
    private HttpLoadStateUtilMore mHttpLoadStateUtilMore;
    /**
     * Transfer tip panel; hidden at start and on failure, shown while a file reports progress
     * between its start and 100.
     */
    RelativeLayout tishi;
    TextView mTvHasDownNumber;
    TextView downProgress;
    TextView downName;
    TextView mDownloading;
    ProgressBar mProgressBar;
    RelativeLayout rlone;

    /**
     * Counts down once per file that reaches 100; when it hits 0 the send is complete. For 3 files
     * after one finishes it is 2, and the label reads 1/3.
     */
    private int mLeftToSend;
    public static String MUSIC_TAI_HE = "com.pelraren.taihe";

    /**
     * Registered only by initGMDeviceListener during sendFileToTV and removed in onDestroy, so
     * progress is handled only after a send has started.
     */
    private MsgCallBack.IFileTranserListener mOnFileTransferListener = new MsgCallBack.IFileTranserListener() {
        @Override
        public void onRecvTransferProgress(FileTransferProgress transferProgress) {
            try {
                boolean isCurrentFile = false;
                VcontrolCmd.CustomPlay.PlayList currentFile = null;
                // Progress is handled only for files of the current send not yet finished, matched
                // by exact file name against each playLists title; other reports return early.
                if (transferProgress != null && transferProgress.getDownloadInfo() != null) {

                    // Hidden for any report with download info; only the intermediate-progress
                    // path at the end shows it again.
                    tishi.setVisibility(View.GONE);
                    String fileName = transferProgress.getDownloadInfo().getFilename();
                    if(!TextUtils.isEmpty(fileName)) {
                        if (playLists != null && playLists.size() > 0) {
                            for (VcontrolCmd.CustomPlay.PlayList playList : playLists) {
                                if (fileName.equals(playList.title)) {
                                    isCurrentFile = true;
                                    currentFile = playList;
                                    break;
                                }
                                else {
                                    // Mismatching titles are only logged, which helps to trace a
                                    // name the device reports differently.
                                    LogUtil.w("上传测试","fileName： "+fileName+"   playList.title  "+playList.title);
                                }
                            }
                        }
                    }
                }
                if (!isCurrentFile) {
                    return;
                }
                if (mProgressBar == null || playLists == null || playLists.size() == 0) {
                    return;
                }
                if (null == transferProgress || null == transferProgress.getDownloadInfo() || mProgressBar == null) {
                    return;
                }
                // A failure report shows a toast and hides the tip; the entry stays in playLists
                // and the counters stay as they are.
                if (transferProgress.getDownloadInfo().getProgress() == -1) {
                    AllUtils.showToast(mFragmentContext, getString(R.string.chuan_shu_shi_bai_qing_shao_hou_chong_shi));
                    tishi.setVisibility(View.GONE);
                    return;
                }
                if (transferProgress.getDownloadInfo().getProgress() == 100) {
                    mProgressBar.setProgress(100);
                    // A file counts once: its entry leaves playLists, so a repeated 100 report for
                    // it no longer matches.
                    playLists.remove(currentFile);
                    // Guard keeps the counter from going below 0 if more completions arrive than
                    // files were sent.
                    if (mLeftToSend > 0) {
                        mLeftToSend--;
                    }
                    if (mLeftToSend == 0) {
                        AllUtils.showToast(mFragmentContext, getString(R.string.chuan_shu_wan_cheng));
                        mTvHasDownNumber.setText(mNumberFile + "/" + mNumberFile);
                        /*Finish  Activiyt*/
                        mActivity.tranferFileCountFinish++;
                        // The activity's counter reaching 2 closes it; below that it closes only
                        // when videoSendFile is false.
                        if(mActivity.tranferFileCountFinish == 2) {
                            mActivity.finish();
                        } else {
                            if(!mActivity.videoSendFile) {
                                mActivity.finish();
                            }
                        }
                    }
                    return;
                }
                // Intermediate report, e.g. progress 40 with 3 files and 2 left: text "40%", bar
                // at 40, label "1/3".
                int progress = transferProgress.getDownloadInfo().getProgress();
                downProgress.setText(progress + "%");
                mProgressBar.setProgress(progress);
                downName.setText(transferProgress.getDownloadInfo().getFilename());
                LogUtil.w("ToolFragment", "进度： " + progress);
                mTvHasDownNumber.setText((mNumberFile - mLeftToSend) + "/" + mNumberFile);
                tishi.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                LogUtil.e("ToolFragment", "传输进度处理失败: " + e);
            }
        }

        @Override
        public void onRecvTranserDone(InstallAppDone appDone) {
        }
    };
    /**
     * Entries of the current file send: cleared by each senFileToTv and shrunk as files reach 100.
     * Progress reports are matched against what remains.
     */
    private ArrayList<VcontrolCmd.CustomPlay.PlayList> playLists = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.a_fragment_music_local_source, null);
        // Views are bound first because every init step below touches them.
        findView(view);
        initView();
        return view;
    }

    private void findView(View view) {
        tishi = view.findViewById(R.id.tishi);
        mTvHasDownNumber = view.findViewById(R.id.tv_has_down_number);
        downProgress = view.findViewById(R.id.downProgress);
        downName = view.findViewById(R.id.downName);
        mDownloading = view.findViewById(R.id.downloading);
        mProgressBar = view.findViewById(R.id.pb_send_file_to_tv);
        rlone = view.findViewById(R.id.rl_one);
        mSrLayoutMusicFragmentLocalSource = view.findViewById(R.id.sr_layout_music_fragment_local_source);
        mRecyclerViewMusicFragmentLocalSource = view.findViewById(R.id.recycler_view_music_fragment_local_source);
    }

    private void initView() {
        initHardCode();
        // Assigned before initRecycler, which reads fromTransmissionFileActivity; the cast
        // requires the host to be a LocalSourceActivity.
        mActivity = ((LocalSourceActivity) mFragmentContext);
        initGMDevice();
        initRecycler();
        initTransferTip();
        initSwip();
    }

    private void initHardCode() {
        noContentChoose = getString(R.string.mei_you_xuan_ze_chuan_shu_de_wen_jian);
    }

    private void initTransferTip() {
        tishi.setVisibility(View.GONE);
    }

    private void initGMDevice() {
        // Keeps an existing proxy; a new one is created only when none is held yet.
        if (mDeviceProxy == null) {
            mDeviceProxy = GMDeviceProxyFactory.createDeviceProxy();
        }

    }

    private void initRecycler() {
        // The adapter gets the transmission flag together with the shared data list.
        adapter = new RecyclerItemMusicFragmentAdapter(R.layout.a_recycler_item_music_fragment_local_source, mDataList, mFragmentContext,mActivity.fromTransmissionFileActivity);
        //禁止加载更多
        adapter.setEnableLoadMore(false);
        adapter.setHasStableIds(true);
        adapter.setOnDeleteChooseAllChangeListener(this);
        WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(mFragmentContext, RecyclerView.VERTICAL, false);
        mRecyclerViewMusicFragmentLocalSource.setLayoutManager(wrapContentLinearLayoutManager);
        // A zero change duration lets rows redraw without a cross-fade when select-all calls
        // notifyDataSetChanged.
        mRecyclerViewMusicFragmentLocalSource.getItemAnimator().setChangeDuration(0);
        mRecyclerViewMusicFragmentLocalSource.setAdapter(adapter);
        mHttpLoadStateUtilMore = new HttpLoadStateUtilMore();
        View emptyView = mHttpLoadStateUtilMore.setContextAndInitView(mFragmentContext);
        // Shown while the list is empty; onEventMainThread switches it to the no-content state.
        adapter.setEmptyView(emptyView);
        // Tap-to-play is attached only outside the transmission mode; in that mode rows are only
        // selected for sending.
        if(!mActivity.fromTransmissionFileActivity) {
            initClickEnter();
        }
    }

    private void initClickEnter() {
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int musicPostion) {
                try {
                    // Without a proxy, a connected device or a scanned list, the tap only prompts
                    // for a connection.
                    if (mDeviceProxy == null || !mDeviceProxy.isConnectedToDevice() || GlobalConsts.mp3Infos == null) {
                        ToosUtil.getInstance().isConnectTv(getActivity());
                        return;
                    }
                    ToosUtil.getInstance().addEventUmeng(getActivity(), "event_local_music");
                    // Both singleton lists are cleared on every tap, so each tap replaces the
                    // previous playlist.
                    ApplyTitleDanLi.getInstance().mp3s.clear();
                    ApplyTitleDanLi.getInstance().guangList.clear();
                    // Fewer than 21 songs: the whole list is sent and playback starts at the
                    // tapped position.
                    if (GlobalConsts.mp3Infos.size() < 21) {
                        ApplyTitleDanLi.getInstance().mp3s.addAll(GlobalConsts.mp3Infos);
                        ApplyTitleDanLi.getInstance().musicPostion = musicPostion;
                        // sendJson fills mPlayLists, which sendLocalMusicToTv then sends, so this
                        // order is required.
                        sendJson(musicPostion);
                        sendLocalMusicToTv(musicPostion);
                        AllUtils.getInstance().startDeviceCtrollerActivity(mFragmentContext);
                        return;
                    }

                    // 列表过长时从点击位置开始取 21 首，不足时从头部补齐
                    int size = musicPostion + 21;
                    // Wrap case, e.g. 30 songs and a tap at 25: size is 46, songs 25..29 are added
                    // and then 0..15, giving 21.
                    if (size > GlobalConsts.mp3Infos.size()) {
                        for (int j = musicPostion; j < GlobalConsts.mp3Infos.size(); j++) {
                            ApplyTitleDanLi.getInstance().mp3s.add(GlobalConsts.mp3Infos.get(j));
                        }
                        for (int i = 0; i < size - GlobalConsts.mp3Infos.size(); i++) {
                            ApplyTitleDanLi.getInstance().mp3s.add(GlobalConsts.mp3Infos.get(i));
                        }
                        // The tapped song is now first in the list, so playback starts at 0.
                        sendJson(0);
                        ApplyTitleDanLi.getInstance().musicPostion = 0;
                        sendLocalMusicToTv(0);
                        AllUtils.getInstance().startDeviceCtrollerActivity(mFragmentContext);
                    } else {
                        // Example with 30 songs and a click at 5: size is 26, so songs 5..25 are
                        // added. The send fires as soon as the list holds 21 songs.
                        for (int j = musicPostion; j < GlobalConsts.mp3Infos.size(); j++) {
                            ApplyTitleDanLi.getInstance().mp3s.add(GlobalConsts.mp3Infos.get(j));
                            if (ApplyTitleDanLi.getInstance().mp3s.size() > 20) {
                                ApplyTitleDanLi.getInstance().musicPostion = 0;
                                // The event object is an Mp3Info, the type onEventMainThread
                                // subscribes to.
                                EventBusUtils.sendEventObject(GlobalConsts.mp3Infos.get(0));
                                sendJson(0);
                                sendLocalMusicToTv(0);
                                AllUtils.getInstance().startDeviceCtrollerActivity(mFragmentContext);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Wraps mPlayLists and the start index in a CustomPlay inside a VcontrolCmd, serializes it
     * with the shared Gson and sends it through the device proxy. Errors are only printed.
     */
    private void sendLocalMusicToTv(int PostionList) {
        try {
            VcontrolCmd vcontrolCmd = new VcontrolCmd(30200, "2", null, null, new VcontrolCmd.CustomPlay(1, 0, null, mPlayLists, PostionList, MUSIC_TAI_HE), null, null, null);
            String json = HttpManager.getInstance().getGson().toJson(vcontrolCmd);
            mDeviceProxy.sendNormalMsg(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one PlayList per singleton song with its title, artist and HttpServer URL. The
     * parameter is not read; the start index travels separately to sendLocalMusicToTv.
     */
    public void sendJson(int musicPositionList) {
        mPlayLists.clear();
        for (int i = 0; i < ApplyTitleDanLi.getInstance().mp3s.size(); i++) {
            VcontrolCmd.CustomPlay.PlayList playList = new VcontrolCmd.CustomPlay.PlayList(null, null, null, ApplyTitleDanLi.getInstance().mp3s.get(i).getTitle(), ApplyTitleDanLi.getInstance().mp3s.get(i).getArtist(), sendMusicJson(i), null);
            mPlayLists.add(playList);
        }
    }

    /**
     * Builds the phone-served URL from App.mPhoneIP, HttpServer.PORT and the song id, e.g. id 7
     * gives .../audio-item-7. Any exception, such as a bad index, yields an empty string instead.
     */
    public String sendMusicJson(int posotion) {
        try {
            Mp3Info mp3info = ApplyTitleDanLi.getInstance().mp3s.get(posotion);
            String phoneName = "audio-item-" + mp3info.getId();
            return "http://" + App.mPhoneIP + ":" + HttpServer.PORT + "/" + phoneName;
        } catch (Exception e) {
            return "";
        }
    }

    private void initSwip() {
        mSrLayoutMusicFragmentLocalSource.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2, R.color.swiperefresh_color3, R.color.swiperefresh_color4);
        mSrLayoutMusicFragmentLocalSource.setOnRefreshListener(this);
        // Posted so the spinner is set after the layout is attached; the scan starts at the same
        // moment.
        mSrLayoutMusicFragmentLocalSource.post(new Runnable() {
            @Override
            public void run() {
                if (mSrLayoutMusicFragmentLocalSource != null) {
                    mSrLayoutMusicFragmentLocalSource.setRefreshing(true);
                    App.findMusic();
                }
            }
        });
    }

    /**
     * Runs on the main thread for each Mp3Info event; the event object itself is not read, only
     * GlobalConsts.mp3Infos.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Mp3Info event) {
        if (GlobalConsts.mp3Infos != null && GlobalConsts.mp3Infos.size() > 0) {
            // The property requests the legacy merge sort in place of TimSort, which can throw
            // when a comparator is inconsistent.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(GlobalConsts.mp3Infos, new PinyinComparator());
            // Shares the list by reference, so later sorts or scans of GlobalConsts.mp3Infos
            // change what this fragment holds.
            mDataList = GlobalConsts.mp3Infos;
            if (adapter != null) {
                adapter.setNewData(mDataList);
            }
        } else {
            if (mHttpLoadStateUtilMore != null) {
                mHttpLoadStateUtilMore.loadStateChangeNoContentAndPullRefresh();
            }
        }
        if (mSrLayoutMusicFragmentLocalSource != null) {
            // The spinner stays 2000 ms after each event whether or not songs were found.
            mSrLayoutMusicFragmentLocalSource.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSrLayoutMusicFragmentLocalSource != null) {
                        mSrLayoutMusicFragmentLocalSource.setRefreshing(false);
                    }
                }
            }, 2000);
        }
    }

    /**
     * A pull rescans; the spinner set by the pull is cleared by onEventMainThread.
     */
    @Override
    public void onRefresh() {
        App.findMusic();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Registers the progress listener, gathers the selection, then sends or, with nothing
     * selected, shows the no-choice toast.
     */
    public void sendFileToTV() {
        initGMDeviceListener();
        getChooseData();
        if (mChooseTvFileList != null && mChooseTvFileList.size() > 0) {
            senFileToTv(mChooseTvFileList);
        } else {
            AllUtils.showToast(mFragmentContext, "" + noContentChoose);
        }

    }

    /**
     * Creates the proxy if needed so the listener is never set on null.
     */
    private void initGMDeviceListener() {
        if (mDeviceProxy == null) {
            mDeviceProxy = GMDeviceProxyFactory.createDeviceProxy();
        }
        mDeviceProxy.setFileTranserListener(mOnFileTransferListener);
    }

    /**
     * Returns a new list of the songs flagged isSelcted, in display order; it is empty when
     * mDataList is empty.
     */
    public List<Mp3Info> getChooseData() {
        mChooseTvFileList = new ArrayList<>();
        if (mDataList != null && mDataList.size() > 0) {
            for (int i = 0; i < mDataList.size(); i++) {
                Mp3Info mp3Info = mDataList.get(i);
                if (mp3Info.isSelcted) {
                    mChooseTvFileList.add(mp3Info);
                }
            }
        }
        return mChooseTvFileList;
    }

    /**
     * Stores the flag even when the list is empty and dataChooseDeleteAll does nothing.
     */
    public void chooseAll(boolean chooseAll) {
        dataChooseDeleteAll(chooseAll);
        mChooseAllMusic = chooseAll;
    }

    /**
     * Sets every song's isSelcted to chooseAll and resets allChooseTrue or allChooseFalse, then
     * redraws all rows.
     */
    private void dataChooseDeleteAll(boolean chooseAll) {
        if (mDataList != null && mDataList.size() > 0) {
            adapter.setChooseAll(chooseAll);
            for (Mp3Info mp3Info : mDataList) {
                if (chooseAll) {
                    mp3Info.allChooseTrue = false;
                    mp3Info.isSelcted = true;
                } else {
                    mp3Info.allChooseFalse=false;
                    mp3Info.isSelcted = false;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Rebuilds playLists from the given songs, sets both counters to their number and sends one
     * transfer command with all of them.
     */
    public void senFileToTv(List<Mp3Info> mChooseAlbumList) {
        if (playLists != null) {
            playLists.clear();
        }
        // Marks a music send on the host activity; the finish logic in the progress listener also
        // reads the activity's video flag.
        mActivity.musicSendFile = true;
        ToosUtil.getInstance().addEventUmeng(mFragmentContext, "event_file_send_music");
        ToosUtil.getInstance().addEventUmeng(mFragmentContext, "event_file_send");
        for (int i = 0; i < mChooseAlbumList.size(); i++) {
            String phoneName = "audio-item-" + mChooseAlbumList.get(i).getId();
            String playUri = mChooseAlbumList.get(i).getUrl();
            String playUrl = "http://" + App.mPhoneIP + ":" + HttpServer.PORT + "/" + phoneName + "#" + playUri;
            VcontrolCmd.CustomPlay.PlayList playList = new VcontrolCmd.CustomPlay.PlayList("." + FileUtils.getInstance().getHouZhui(playUri), null, null, playUrl, FileUtils.getInstance().getFileName(playUri), null);
            playLists.add(playList);
        }
        // Set before the command goes out so that the first progress reports count against this
        // send.
        mNumberFile = playLists.size();
        mLeftToSend = mNumberFile;
        try {
            VcontrolCmd vcontrolCmd = new VcontrolCmd(30200, "2", null, null, new VcontrolCmd.CustomPlay(22, 0, null, playLists, 0, MUSIC_TAI_HE), null, null, null);
            String json = HttpManager.getInstance().getGson().toJson(vcontrolCmd);
            mDeviceProxy.sendNormalMsg(json);
            AllUtils.showToast(""+AllUtils.WAIT_TV_PROGRESS);
        } catch (Exception e) {
            e.printStackTrace();
            AllUtils.showToast(""+AllUtils.SEND_FILE_FAIL);
        }
    }

    /**
     * Adapter callbacks: each updates the activity's title-bar toggle and keeps mChooseAllMusic in
     * step with it.
     */
    @Override
    public void showChooseAllTrueTitle() {
        mActivity.mTvChooseAllTitleBar.setText(R.string.quan_xuan);
        mChooseAllMusic = true;
    }

    @Override
    public void showChooseAllFalseTitle() {
        mActivity.mTvChooseAllTitleBar.setText(R.string.quan_bu_xuan);
        mChooseAllMusic = false;
    }

    /**
     * Detaches the transfer listener so that later reports do not reach this fragment's released
     * views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpLoadStateUtilMore != null) {
            mHttpLoadStateUtilMore.destroyListener();
        }
        if (mDeviceProxy != null) {
            mDeviceProxy.setFileTranserListener(null);
        }
    }
}
