/*
 * Lists the phone's local videos in a two-column grid and sends the selected ones to a connected
 * TV through a device proxy. A pull-to-refresh or the first layout calls App.findVideo, and the
 * resulting VideoInfo event rebuilds mDataList from the folder lists in GlobalConsts, drops
 * entries that share a base name, and hands the list to the adapter and SaveData. sendFileToTV
 * creates the proxy and attaches the progress listener before senFileToTv queues one play-list
 * entry per selected video, each pointing at the phone's HTTP server. Progress callbacks match
 * those entries by title, update the tip panel, and count finished files until the host activity
 * may close.
 */
package com.pelraren.gmsdkplugin.moduletool.fragment.localsource;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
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
import com.pelraren.gmsdkplugin.moduletool.activity.localsource.VideoLocalActivity;
import com.pelraren.gmsdkplugin.moduletool.adapter.localsource.RecylcerItemVideoFragmentAdapter;
import com.pelraren.gmsdkplugin.moduletool.annotation.BindEventBus;
import com.pelraren.gmsdkplugin.moduletool.bean.file.VideoInfo;
import com.pelraren.gmsdkplugin.moduletool.constant.GlobalConsts;
import com.pelraren.gmsdkplugin.moduletool.constant.SaveData;
import com.pelraren.gmsdkplugin.moduletool.fragment.base.ABaseFragment;
import com.pelraren.gmsdkplugin.moduletool.listener.OnDeleteChooseAllChangeListener;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;
import com.pelraren.gmsdkplugin.moduletool.utils.ToosUtil;
import com.pelraren.gmsdkplugin.moduletool.view.DividerItemDecorationNew;
import com.pelraren.gmsdkplugin.utils.FileUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The class carries BindEventBus, and onEventMainThread is its subscriber for VideoInfo events.
 */
@BindEventBus
public class VideoFragmentLocalSource extends ABaseFragment implements SwipeRefreshLayout.OnRefreshListener, OnDeleteChooseAllChangeListener {
    private static final String TAG = "VideoFragmentLocalSourc";
    private RecylcerItemVideoFragmentAdapter adapter;
    /**
     * The same list object is handed to the adapter at construction and again through setNewData,
     * and it is filtered in place.
     */
    List<VideoInfo> mDataList = new ArrayList<VideoInfo>();
    public RecyclerView mRecyclerViewVideoFragmentLocalSource;
    private int columnNum = 2;
    SwipeRefreshLayout mSrLayoutVideoFragmentLocalSource;
    /**
     * Rebuilt as a new list on every getChooseData call.
     */
    private ArrayList<VideoInfo> mChooseTvFileList;
    /**
     * Number of folder keys walked when rebuilding the list.
     */
    int mVideoSize;
    /**
     * Starts true and is updated by chooseAll and by both adapter callbacks.
     */
    public boolean mChooseAllVideo = true;
    private String path;
    RelativeLayout tishi;
    TextView mTvHasDownNumber;
    TextView downProgress;
    TextView downName;
    TextView mDownloading;
    ProgressBar mProgressBar;
    private int mLeftToSend;//还剩下多少个文件未传输
    private int mNumberFile;//总共被选中文件数量
    /**
     * Set by casting mFragmentContext in initView. The activity's fromTransmissionFileActivity,
     * videoSendFile, musicSendFile and tranferFileCountFinish fields are read or changed here.
     */
    private LocalSourceActivity mActivity;
    /**
     * Created lazily in initGMDevice, so it stays null until the first sendFileToTV.
     */
    private IGMDeviceProxy mDeviceProxy;
    //文件传输监听事件
    private MsgCallBack.IFileTranserListener mOnFileTransferListener;
    private HttpLoadStateUtilMore mHttpLoadStateUtilMore;
    private final String POSITION = "position";
    RelativeLayout rlone;
    /**
     * Filled in initHardCode once the fragment can read its resources.
     */
    private String noContentChoose = "";
    /**
     * Holds the entries of the last send. Each one is removed when its transfer reports 100.
     */
    private ArrayList<VcontrolCmd.CustomPlay.PlayList> playLists = new ArrayList<>();

    {
        // Built in an instance initializer, before any view exists. It is attached to the proxy
        // only in initGMDevice.
        mOnFileTransferListener = new MsgCallBack.IFileTranserListener() {
            @Override
            public void onRecvTransferProgress(FileTransferProgress progress) {
                // Any exception thrown while handling an event is logged and swallowed, so a bad
                // event never reaches the caller.
                try {
                    if (progress == null || progress.getDownloadInfo() == null) return;
                    // The panel is hidden for every event with download info, even when the name
                    // matches no queued file. Matching in-progress events show it again in the
                    // last branch.
                    tishi.setVisibility(View.GONE);
                    //如果这里的文件名和传输队列的文件名一致就显示传输进度条
                    boolean needSendFile = false;
                    VcontrolCmd.CustomPlay.PlayList currentFile = null;
                    String fileName = progress.getDownloadInfo().getFilename();
                    if (!TextUtils.isEmpty(fileName)&&playLists!=null&&playLists.size()>0){
                        // Progress events are matched by file name against the titles queued in
                        // the last send and not yet finished. Events for any other name return
                        // early and leave the UI alone.
                        for (VcontrolCmd.CustomPlay.PlayList playList :playLists) {
                            if (fileName.equals(playList.title)){
                                needSendFile =true;
                                currentFile = playList;
                                break;
                            }
                            // Runs for each title checked before a match, so it logs only
                            // mismatches.
                            LogUtil.w("上传测试", "fileName： " + fileName + "   playList.title  "+playList.title );
                        }
                    }
                    if (!needSendFile) {
                        return;
                    }
                    if (mProgressBar==null || playLists == null || playLists.size() == 0){
                        return;
                    }
                    if (progress == null || progress.getDownloadInfo() == null || mProgressBar == null) {
                        return;
                    }
                    // A progress of -1 only shows a toast and hides the panel. The entry stays in
                    // playLists and mLeftToSend is unchanged.
                    if (progress.getDownloadInfo().getProgress() == -1) {
                        AllUtils.showToast(mFragmentContext, getString(R.string.chuan_shu_shi_bai_qing_shao_hou_chong_shi));
                        tishi.setVisibility(View.GONE);
                    } else if (progress.getDownloadInfo().getProgress() == 100) {
                        mProgressBar.setProgress(100);
                        //已经发送完成了,TV返回了100
                        // A file counts once: its entry leaves playLists, so a repeated 100 for it
                        // no longer matches.
                        playLists.remove(currentFile);
                        // Example with three files: the counter goes 3, 2, 1, 0 on successive
                        // completions, and at 0 the counter text reads "3/3".
                        if (mLeftToSend > 0) {
                            mLeftToSend--;
                        }
                        if (mLeftToSend == 0) {
                            AllUtils.showToast(mFragmentContext, getString(R.string.shi_pin_chuan_shu_wan_cheng));
                            mTvHasDownNumber.setText(mNumberFile + "/" + mNumberFile);
                            // The activity's finished-batch count is raised once per completed
                            // batch. The activity closes when it reaches 2, or straight away when
                            // its musicSendFile flag is false.
                            mActivity.tranferFileCountFinish++;
                            //关闭当前界面
                            if (mActivity.tranferFileCountFinish==2){
                                mActivity.finish();
                            }else if (!mActivity.musicSendFile){
                                mActivity.finish();
                            }
                        }
                    } else {
                        //显示进度条、进度和文件名
                        int pProgress = progress.getDownloadInfo().getProgress();
                        downProgress.setText(pProgress + "%");
                        mProgressBar.setProgress(pProgress);
                        downName.setText(progress.getDownloadInfo().getFilename());
                        // Shows finished files, not the index of the current file. With 5 files
                        // and 2 done, mLeftToSend is 3, so this reads "2/5".
                        mTvHasDownNumber.setText(mNumberFile - mLeftToSend + "/" + mNumberFile);
                        tishi.setVisibility(View.VISIBLE);

                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "传输进度处理失败: " + e);
                }
            }

            @Override
            public void onRecvTranserDone(InstallAppDone done) {
                // The done event is only logged and changes no state.
                LogUtil.w(new Gson().toJson(done));
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so layout params from the container are not applied to the
        // root.
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.a_fragment_video_local_source, null);
        // findView must run before initView, because each init step uses the view fields.
        findView(inflate);
        initView();
        return inflate;


    }

    private void findView(View view) {
        tishi = view.findViewById(R.id.tishi);
        mTvHasDownNumber = view.findViewById(R.id.tv_has_down_number);
        downProgress = view.findViewById(R.id.downProgress);
        downName = view.findViewById(R.id.downName);
        mDownloading = view.findViewById(R.id.downloading);
        mProgressBar = view.findViewById(R.id.pb_send_file_to_tv);
        rlone = view.findViewById(R.id.rl_one);
        mSrLayoutVideoFragmentLocalSource = view.findViewById(R.id.sr_layout_video_fragment_local_source);
        mRecyclerViewVideoFragmentLocalSource = view.findViewById(R.id.recycler_view_video_fragment_local_source);
    }

    private void initView() {
        initHardCode();
        // Must be set before initRecycler, which reads fromTransmissionFileActivity from the
        // activity.
        mActivity = (LocalSourceActivity) mFragmentContext;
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
        // The proxy and listener are set up once, and later calls reuse them.
        if (mDeviceProxy == null) {
            mDeviceProxy = GMDeviceProxyFactory.createDeviceProxy();
            mDeviceProxy.setFileTranserListener(mOnFileTransferListener);
        }
    }

    private void initRecycler() {

        // The adapter gets the transmission-screen flag, and the item-click handler below is added
        // only when that flag is false.
        adapter = new RecylcerItemVideoFragmentAdapter(R.layout.a_recycler_item_video_fragment_local_source, mDataList, mFragmentContext, mActivity.fromTransmissionFileActivity);
        adapter.setEnableLoadMore(false);
        // Stable ids are requested so the adapter can keep item identity across
        // notifyDataSetChanged calls.
        adapter.setHasStableIds(true);
        mHttpLoadStateUtilMore = new HttpLoadStateUtilMore();
        View view = mHttpLoadStateUtilMore.setContextAndInitView(mFragmentContext);
        // Shown while the list is empty. onEventMainThread switches it to the no-content state
        // when no videos are found.
        adapter.setEmptyView(view);
        adapter.setOnDeleteChooseAllChangeListener(this);
        GridLayoutManager layoutManager = new GridLayoutManager(mFragmentContext, columnNum, LinearLayoutManager.VERTICAL, false);
        mRecyclerViewVideoFragmentLocalSource.setLayoutManager(layoutManager);
        // 设置条目变化动画执行时间为0
        mRecyclerViewVideoFragmentLocalSource.getItemAnimator().setChangeDuration(0);
        // Cells get a white divider whose size comes from pxToDp with 5.
        mRecyclerViewVideoFragmentLocalSource.addItemDecoration(new DividerItemDecorationNew(mFragmentContext, AllUtils.getInstance().pxToDp(mFragmentContext, 5), Color.WHITE));
        mRecyclerViewVideoFragmentLocalSource.setAdapter(adapter);
        if (!mActivity.fromTransmissionFileActivity) {
            adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    // The connection is checked on each click. The tapped position is passed as a
                    // string extra under the key "position".
                    if (GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                        AllUtils.getInstance().startActivityWithParams(mFragmentContext, VideoLocalActivity.class, new String[]{POSITION}, new String[]{String.valueOf(position)});
                    } else {
                        ToosUtil.getInstance().isConnectTv(VideoFragmentLocalSource.this.getActivity());
                    }
                }
            });
        }
    }


    private void initSwip() {
        mSrLayoutVideoFragmentLocalSource.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2, R.color.swiperefresh_color3, R.color.swiperefresh_color4);
        mSrLayoutVideoFragmentLocalSource.setOnRefreshListener(this);
        // Posted so the spinner is set after the layout is attached. The search result arrives
        // later as a VideoInfo event, which stops the spinner.
        mSrLayoutVideoFragmentLocalSource.post(new Runnable() {
            @Override
            public void run() {
                if (mSrLayoutVideoFragmentLocalSource != null) {
                    mSrLayoutVideoFragmentLocalSource.setRefreshing(true);
                    App.findVideo();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VideoInfo event) {

        // When no videos are found, mDataList is not cleared, and only the empty view changes
        // state.
        if (GlobalConsts.videoList != null && GlobalConsts.videoList.size() > 0) {
            mVideoSize = GlobalConsts.videoList.size();
            // When the two global sizes differ, the key count is used. Example: 10 videos in 3
            // folders gives 3 loop passes, one per folder list.
            if (GlobalConsts.videoList != null && GlobalConsts.mVideoKeyList != null && GlobalConsts.videoList.size() != GlobalConsts.mVideoKeyList.size()) {
                mVideoSize = GlobalConsts.mVideoKeyList.size();
            }
            if (mDataList != null) {
                mDataList.clear();
            }
            for (int i = 0; i < mVideoSize; i++) {
                //将不同文件夹下的视频添加到集合中
                if (GlobalConsts.mVideoKeyList != null && GlobalConsts.mVideoKeyList.size() > 0) {
                    path = GlobalConsts.mVideoKeyList.get(i);
                    // Each key looks up that folder's list in mVideoMap, and the whole list is
                    // appended.
                    mDataList.addAll(GlobalConsts.mVideoMap.get(path));
                }


            }
            sortVideoData();
            LogUtil.w(TAG, "执行到这1");
        } else {
            if (mHttpLoadStateUtilMore != null) {
                mHttpLoadStateUtilMore.loadStateChangeNoContentAndPullRefresh();
            }
        }
        if (mSrLayoutVideoFragmentLocalSource != null) {
            // The spinner is stopped 2000 ms after every event, in both branches.
            mSrLayoutVideoFragmentLocalSource.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSrLayoutVideoFragmentLocalSource != null) {
                        mSrLayoutVideoFragmentLocalSource.setRefreshing(false);
                    }
                    LogUtil.w(TAG, "查询完毕111");
                }
            }, 2000);
        }

    }

    private void sortVideoData() {

        LogUtil.w(TAG, "执行到这1.5");
        //改用旧版归并排序
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        if (mDataList != null && mDataList.size() > 0) {
            LogUtil.w(TAG, "执行到这2");
            removeDuplicateVideo(mDataList);
        }

    }

    /**
     * Keeps the first entry for each title without its extension, removing later ones in place. j
     * runs downward so a removal never shifts an index still to be visited. Example: a.mp4, b.mp4,
     * a.mkv loses a.mkv when i is 0 and j is 2, leaving a.mp4, b.mp4. Each of the n entries is
     * compared with every later one.
     */
    private List<VideoInfo> removeDuplicateVideo(List<VideoInfo> myVideoInfo) {
        for (int i = 0; i < myVideoInfo.size(); i++) {
            for (int j = myVideoInfo.size() - 1; j > i; j--) {
                if (FileUtils.getInstance().getFileNameNoEx(myVideoInfo.get(i).title.toString()).equals(FileUtils.getInstance().getFileNameNoEx(myVideoInfo.get(j).title.toString()))) {
                    myVideoInfo.remove(j);
                }
            }
        }
        if (adapter != null) {
            adapter.setNewData(myVideoInfo);
            LogUtil.w(TAG, "执行到这3");
        }
        // SaveData keeps a reference to this same list, not a copy.
        SaveData.getInstance().myVideoInfo = myVideoInfo;

        LogUtil.w(TAG, "执行到这4");
        return myVideoInfo;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


    @Override
    public void onRefresh() {

        // Reruns the search; the spinner is stopped by the resulting event.
        App.findVideo();
    }

    public void sendFileToTV() {
        // The proxy must exist before senFileToTv calls sendNormalMsg on it. An empty selection
        // only shows the noContentChoose toast.
        initGMDevice();
        getChooseData();
        if (mChooseTvFileList != null && mChooseTvFileList.size() > 0) {
            senFileToTv(mChooseTvFileList);
        } else {
            AllUtils.showToast(mFragmentContext, noContentChoose + "");
        }
    }

    public List<VideoInfo> getChooseData() {
        // Returns the items marked isSelcted, in display order. An empty or null data list gives
        // an empty result.
        mChooseTvFileList = new ArrayList<>();
        if (mDataList != null && mDataList.size() > 0) {
            for (int i = 0; i < mDataList.size(); i++) {
                VideoInfo video = mDataList.get(i);
                if (video.isSelcted) {
                    mChooseTvFileList.add(video);
                }
            }
        }
        return mChooseTvFileList;
    }

    public void chooseAll(boolean chooseAll) {
        // Items are updated before the flag is stored.
        dataChooseDeleteAll(chooseAll);
        mChooseAllVideo = chooseAll;
    }

    private void dataChooseDeleteAll(boolean chooseAll) {
        // On an empty list nothing changes, and the adapter is not notified.
        if (mDataList != null && mDataList.size() > 0) {
            adapter.setChooseAll(chooseAll);
            for (VideoInfo videoInfo : mDataList) {
                if (chooseAll) {
                    videoInfo.allChooseTrue = false;
                    videoInfo.isSelcted = true;
                } else {
                    videoInfo.allChooseFalse = false;
                    videoInfo.isSelcted = false;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void senFileToTv(List<VideoInfo> chooseData) {
        if (playLists != null) {
            // Clearing drops unfinished entries from an earlier send, so their late progress
            // events no longer match.
            playLists.clear();
        }
        mActivity.videoSendFile = true;
        ToosUtil.getInstance().addEventUmeng(mFragmentContext, "event_file_send_video");
        ToosUtil.getInstance().addEventUmeng(mFragmentContext, "event_file_send");
        for (int i = 0; i < chooseData.size(); i++) {
            String faId = "video-item-" + chooseData.get(i).getId();
            String filePath = chooseData.get(i).getFilePath();
            String downloadUrl = "http://" + App.mPhoneIP + ":" + HttpServer.PORT + "/" + faId + "#" + filePath;
            // The title comes from getFileName, and it is the name that progress events are
            // matched against. The first argument is the getHouZhui value with a dot in front.
            VcontrolCmd.CustomPlay.PlayList playList = new VcontrolCmd.CustomPlay.PlayList("." + FileUtils.getInstance().getHouZhui(filePath), null, null, downloadUrl, FileUtils.getInstance().getFileName(filePath), null);

            playLists.add(playList);

        }
        // Both counters start at the batch size. The first progress-100 event of each file lowers
        // mLeftToSend, and mLeftToSend never goes below 0.
        mNumberFile = mLeftToSend = playLists.size();

        try {
            // The counters are set before this call. If sending throws, they stay at the batch
            // size and only the failure toast is shown.
            mDeviceProxy.sendNormalMsg(HttpManager.getInstance().getGson().toJson(new VcontrolCmd(30200, "2",
                    null, null, new VcontrolCmd.CustomPlay(20, 0, null, playLists, 0), null, null, null)));
            AllUtils.showToast(AllUtils.WAIT_TV_PROGRESS + "");
        } catch (Exception e) {
            e.printStackTrace();
            AllUtils.showToast(AllUtils.SEND_FILE_FAIL + "");
        }
    }

    @Override
    public void showChooseAllTrueTitle() {
        // Adapter callback: updates the activity's title-bar text and keeps mChooseAllVideo in
        // step with it.
        mActivity.mTvChooseAllTitleBar.setText(getString(R.string.quan_xuan));
        mChooseAllVideo = true;
    }

    @Override
    public void showChooseAllFalseTitle() {
        // Adapter callback: sets the other title-bar label and clears the flag.
        mActivity.mTvChooseAllTitleBar.setText(getString(R.string.quan_bu_xuan));
        mChooseAllVideo = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpLoadStateUtilMore != null) {
            mHttpLoadStateUtilMore.destroyListener();
        }
        if (mDeviceProxy != null) {
            // The listener is detached so the proxy no longer delivers progress to this destroyed
            // fragment.
            mDeviceProxy.setFileTranserListener(null);
        }
    }
}
