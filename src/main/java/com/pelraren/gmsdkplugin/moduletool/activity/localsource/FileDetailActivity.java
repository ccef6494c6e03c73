/*
 * Shows the files of one category, chosen by the "position" intent extra, as a selectable list and
 * sends the chosen ones to a connected device. onCreate binds the views, then initView registers a
 * transfer listener on a device proxy, reads the category index, sets up the title bar, builds the
 * adapter and fills mDataList from GlobalConsts.files for that index. On the send action, each
 * selected row becomes a PlayList entry whose URL points at the phone's HTTP server, and one
 * command carrying the whole batch goes through the proxy. Progress reports come back to
 * mOnFileTransferListener, which matches them to playLists by file name, updates the progress
 * panel and closes the screen when mLeftToSend reaches zero.
 */
package com.pelraren.gmsdkplugin.moduletool.activity.localsource;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelraren.gmsdk.bean.reply.FileTransferProgress;
import com.pelraren.gmsdk.bean.reply.InstallAppDone;
import com.pelraren.gmsdk.bean.send.VcontrolCmd;
import com.pelraren.gmsdk.callback.MsgCallBack;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdk.connect.IGMDeviceProxy;
import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.control.HttpServer;
import com.pelraren.gmsdkplugin.http.App;
import com.pelraren.gmsdkplugin.http.HttpManager;
import com.pelraren.gmsdkplugin.moduletool.activity.base.ABaseClickActivity;
import com.pelraren.gmsdkplugin.moduletool.adapter.localsource.RecylcerItemFileDetailAdapter;
import com.pelraren.gmsdkplugin.moduletool.bean.file.FileInfo;
import com.pelraren.gmsdkplugin.moduletool.constant.Constants;
import com.pelraren.gmsdkplugin.moduletool.constant.GlobalConsts;
import com.pelraren.gmsdkplugin.moduletool.listener.OnDeleteChooseAllChangeListener;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;
import com.pelraren.gmsdkplugin.moduletool.utils.FileUtils;
import com.pelraren.gmsdkplugin.moduletool.utils.StringUtils;
import com.pelraren.gmsdkplugin.moduletool.utils.ToosUtil;
import com.pelraren.gmsdkplugin.moduletool.view.WrapContentLinearLayoutManager;
import com.pelraren.gmsdkplugin.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registers itself with the adapter as the OnDeleteChooseAllChangeListener, and the two callbacks
 * at the end of the class set the choose-all label.
 */
public class FileDetailActivity extends ABaseClickActivity implements SwipeRefreshLayout.OnRefreshListener, OnDeleteChooseAllChangeListener {

    //Title_Bar
    Toolbar mToolbar;
    TextView mTvChooseAllTitleBarTop;
    ImageView mIvReturnTitleBar;
    TextView mTvDeleteTitleBar;
    TextView mTvChooseTitleBar;
    CollapsingToolbarLayout mCollapsingLayoutTitleBar;
    AppBarLayout mAppBarTitleBar;
    RecyclerView mRecyclerViewFileDetailActivity;
    //传输文件
    RelativeLayout rlone;
    ProgressBar mProgressBar;
    TextView mDownloading;
    TextView downName;
    TextView downProgress;
    TextView mTvHasDownNumber;

    /**
     * Progress panel: initTip makes it invisible, every report carrying download info hides it,
     * and the in-progress branch shows it again.
     */
    RelativeLayout tishi;
    private ArrayList<FileInfo> mChooseTvFileList;
    public FileInfo myFileInfo;

    /**
     * Gates the transfer action and the category title in initTopBar; it starts true and this
     * class does not reassign it.
     */
    public boolean fromTransmissionFileActivity = true;
    private String transferFile = "";
    private String noContentChoose = "";
    private String LOCAL_SOURCE_CONTROL = "";//文件管理

    private RecylcerItemFileDetailAdapter adapter;
    TextView mTvChooseAllTitleBar;
    private String type_Title;
    TextView mTvTitleCenterNew;
    private String mTitle;
    /**
     * Category index from the position extra, which stays -1 when the extra is absent or not a
     * number; it picks both the fileName entry and the GlobalConsts.files list.
     */
    private int item = -1;
    List<FileInfo> mDataList = new ArrayList<>();
    ImageView mIvSearchTitleBar;
    private String POSITION = "position";
   /**
    * Title strings indexed by item, so the valid indices are 0 to 5; index 5, the apk entry, is
    * also the only one whose rows get an icon in write.
    */
   private int[] fileName ={R.string.file_ppt_name , R.string.file_pdf_name,R.string.file_doc_name,
           R.string.file_xls_name,R.string.file_txt_name,R.string.file_apk_name,};

    /**
     * Reused by write to hold each entry's map from GlobalConsts.files while that entry's fields
     * are read out.
     */
    public Map<String, Object> map = new ArrayMap<>();
    /**
     * Batch size, set by senFileToTv and used as the total in the done/total label.
     */
    private int mNumberFile;
    private IGMDeviceProxy mDeviceProxy;
    /**
     * Files not yet reported at 100; senFileToTv sets it to the batch size and the listener counts
     * it down.
     */
    private int mLeftToSend;

    /**
     * Registered once in initGMDevice. A report is handled only while playLists holds an entry
     * whose title equals the reported file name, so the title built in senFileToTv must match what
     * the device reports.
     */
    private  MsgCallBack.IFileTranserListener mOnFileTransferListener = new MsgCallBack.IFileTranserListener() {

        @Override
        public void onRecvTransferProgress(FileTransferProgress fileTransRes) {

            try {
                // only react to progress of files this screen has sent
                boolean isOkFile = false;
                VcontrolCmd.CustomPlay.PlayList currentFile = null;
                if (fileTransRes != null && fileTransRes.getDownloadInfo() != null) {
                    // Hidden on every report with download info, before any matching is done; only
                    // the in-progress branch shows it again.
                    tishi.setVisibility(View.GONE);
                    String fileName = fileTransRes.getDownloadInfo().getFilename();

                    if (!TextUtils.isEmpty(fileName) && playLists != null && playLists.size() > 0) {
                        for (VcontrolCmd.CustomPlay.PlayList playList : playLists) {
                            if (fileName.equals(playList.title)) {
                                isOkFile = true;
                                currentFile = playList;
                                break;
                            }
                            // Logged for each entry checked before the match, so a run of these
                            // lines that never stops means the name matched nothing.
                            LogUtil.w("上传测试","fileName： "+fileName+"   playList.title  "+playList.title);
                        }
                    }
                }
                if(!isOkFile){
                    return;
                }
                if (mProgressBar != null && playLists != null && playLists.size() != 0) {
                    if (fileTransRes != null && fileTransRes.getDownloadInfo() != null) {
                        // A progress of -1 reports a failed transfer; the entry stays in playLists
                        // and the counters stay unchanged, so later reports for that file are
                        // still handled.
                        if (fileTransRes.getDownloadInfo().getProgress() == -1) {
                            AllUtils.showToast(FileDetailActivity.this, getString(R.string.chuan_shu_shi_bai_qing_shou_hou_chong_shi));
                            tishi.setVisibility(View.GONE);
                        } else {
                            // Each file's first report of 100 marks it as finished: its entry
                            // leaves playLists, so a repeated 100 for it no longer matches. The
                            // counter never drops below zero, and when it reaches zero the whole
                            // batch is done and the screen closes.
                            if (fileTransRes.getDownloadInfo().getProgress() == 100) {

                                mProgressBar.setProgress(100);
                                playLists.remove(currentFile);
                                if (mLeftToSend > 0) {
                                    mLeftToSend--;
                                }
                                if (mLeftToSend == 0) {
                                    AllUtils.showToast(FileDetailActivity.this, getString(R.string.chuan_shu_wan_cheng));
                                    mTvHasDownNumber.setText(mNumberFile + "/" + mNumberFile);
                                    FileDetailActivity.this.finish();
                                }
                            } else {
                                int progress = fileTransRes.getDownloadInfo().getProgress();
                                downProgress.setText(progress + "%");
                                mProgressBar.setProgress(progress);
                                downName.setText(fileTransRes.getDownloadInfo().getFilename());
                                // The completed count is total minus remaining: with 3 files and
                                // one finished, mLeftToSend is 2 and the label reads 1/3.
                                mTvHasDownNumber.setText(mNumberFile - mLeftToSend + "/" + mNumberFile);
                                tishi.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are caught and logged here, so they do not propagate into the SDK code
                // that delivers the report.
                LogUtil.e("上传测试", "传输进度处理失败: " + e);
            }
        }

        // Completion is detected from the progress report of 100 instead, so this callback does
        // nothing.
        @Override
        public void onRecvTranserDone(InstallAppDone installAppDone) {

        }
    };

    /**
     * Entries of the batch in flight: senFileToTv clears and rebuilds it, and the listener removes
     * each file once it reaches 100.
     */
    private ArrayList<VcontrolCmd.CustomPlay.PlayList> playLists = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_activity_file_detail);
        findView();
        initView();

    }

    private void findView() {
        mTvChooseAllTitleBar = findViewById(R.id.tv_choose_all_title_bar);
        mToolbar = findViewById(R.id.toolbar);
        mIvReturnTitleBar = findViewById(R.id.iv_return_title_bar);
        mTvChooseAllTitleBarTop = findViewById(R.id.tv_choose_all_title_bar_top);
        mTvDeleteTitleBar = findViewById(R.id.tv_delete_title_bar);
        mTvChooseTitleBar = findViewById(R.id.tv_choose_title_bar);
        mCollapsingLayoutTitleBar = findViewById(R.id.collapsingLayout_title_bar);
        mAppBarTitleBar = findViewById(R.id.app_bar_title_bar);
        mRecyclerViewFileDetailActivity = findViewById(R.id.recycler_view_file_detail_activity);
        rlone = findViewById(R.id.rl_one);
        mProgressBar = findViewById(R.id.pb_send_file_to_tv);
        mDownloading = findViewById(R.id.downloading);
        downName = findViewById(R.id.downName);
        downProgress = findViewById(R.id.downProgress);
        mTvHasDownNumber = findViewById(R.id.tv_has_down_number);
        tishi = findViewById(R.id.tishi);
        mTvTitleCenterNew = findViewById(R.id.tv_title_center_new);
        mIvSearchTitleBar = findViewById(R.id.iv_search_title_bar);
    }

    /**
     * Order matters: item must be parsed before initTopBar, initRecycler and write use it, and
     * write needs the adapter from initRecycler for setNewData.
     */
    private void initView() {
        initHardCode();
        isShowFloatActionButton(false);
        initGMDevice();
        initIntent();
        initTopBar();
        initRecycler();
        write();
        initTip();

    }

    private void initHardCode() {
        transferFile = getString(R.string.chuan_shu)/*"传输"*/;
        noContentChoose = getString(R.string.mei_you_xuan_ze_chuan_shu_de_wen_jian)/*"没有选择传输的文件"*/;
        LOCAL_SOURCE_CONTROL = getString(R.string.wen_jian_guan_li)/*"文件管理"*/;
    }

    private void initTip() {
        // Stays invisible until the first progress report arrives for a file in the batch.
        tishi.setVisibility(View.INVISIBLE);
    }

    private void initIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String stringExtra = intent.getStringExtra(POSITION);
            try {
                // Integer.valueOf throws on a null or non-numeric extra; the empty catch then
                // leaves item at -1 and mTitle unset.
                item = Integer.valueOf(stringExtra);
                if (getItemConditaion()) {
                    mTitle = getString(fileName[item]);
                }
            } catch (Exception e) {
            }

        }
    }

    private void initRecycler() {
        // The adapter gets item and shares mDataList, so the rows added by write and the isSelcted
        // flags set by dataChooseDeleteAll are the same objects it draws.
        adapter = new RecylcerItemFileDetailAdapter(R.layout.a_recycler_item_local_detailfile_item, mDataList, this, true, item);
        adapter.setEnableLoadMore(false);
        adapter.setHasStableIds(true);
        adapter.setOnDeleteChooseAllChangeListener(this);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerViewFileDetailActivity.setLayoutManager(layoutManager);
        // A zero change duration makes row updates redraw at once, with no change animation.
        mRecyclerViewFileDetailActivity.getItemAnimator().setChangeDuration(0);
        mRecyclerViewFileDetailActivity.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {
    }

    private void initGMDevice() {
        // The null guard keeps a single proxy, with its listener, for the life of the screen;
        // onDestroy clears that listener.
        if (mDeviceProxy == null) {
            mDeviceProxy = GMDeviceProxyFactory.createDeviceProxy();
            mDeviceProxy.setFileTranserListener(mOnFileTransferListener);
        }
    }

    private void initTopBar() {
        mIvReturnTitleBar.setOnClickListener(this);
        AllUtils.getInstance().setCollapsingLayoutTextViewBold(mCollapsingLayoutTitleBar);
        mCollapsingLayoutTitleBar.setTitle("" + Constants.LOCAL_SOURCE);
        mTvTitleCenterNew.setText("" + Constants.LOCAL_SOURCE);
        // The collapsing title switches to the category name only when item is from 0 to 5;
        // otherwise it keeps Constants.LOCAL_SOURCE.
        if (fromTransmissionFileActivity && getItemConditaion()) {
            mCollapsingLayoutTitleBar.setTitle("" + getString(fileName[item]));

        }

        if (fromTransmissionFileActivity) {
            mTvChooseTitleBar.setText("" + transferFile);
            mTvTitleCenterNew.setText("" + mTitle);
            mTvChooseTitleBar.setVisibility(View.VISIBLE);
            mTvChooseTitleBar.setOnClickListener(this);
            //多选
            mTvChooseAllTitleBar.setOnClickListener(this);
        }
    }

    private boolean getItemConditaion() {
        // -1 is the unparsed default, and the upper bound of 6 is the length of fileName.
        return (item != -1 && item < 6);
    }

    public synchronized void write() {

        try {

            if (GlobalConsts.files != null && GlobalConsts.files.size() > 0) {
                // The check compares item with the last valid position: with 6 lists, item 0 to 5
                // passes. An item of -1 also passes here, and get(-1) then throws into the empty
                // catch, so no rows are loaded.
                if (GlobalConsts.files.size() - 1 >= item) {

                    for (int index = 0; index < GlobalConsts.files.get(item).size(); index++) {
                        map = (GlobalConsts.files.get(item).get(index));
                        String id = (String) map.get("id");
                        String filepath = (String) map.get("filepath");
                        String name = (String) map.get("name");
                        // The size entry must be stored as a boxed Long for this cast; the
                        // displayed size comes from the file on disk, while this raw value goes
                        // into FileInfo.
                        long size = (long) map.get("size");
                        String version_code = (String) map.get("package");
                        File file = new File(filepath);
                        String f_name = "";
                        long f_length = 0;
                        long f_last_time = 0;
                        Drawable drawable = null;
                        // A path that no longer exists still yields a row, with an empty name, a
                        // length of 0 and a last-modified time of 0.
                        if (file != null && file.exists()){
                            f_name = file.getName();
                            f_length = file.length();
                            f_last_time = file.lastModified();
                            // Only index 5 reads an icon from its map.
                            if (item == 5) {
                                drawable = (Drawable) map.get("icon");
                            }

                        }
                        myFileInfo = new FileInfo(f_name, FileUtils.formatFileSize(f_length), StringUtils.getfullTime(f_last_time), drawable, id, filepath, size, version_code);
                        mDataList.add(myFileInfo);
                    }
                    adapter.setNewData(mDataList);
                }

            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onClickView(View view) {
        int id = view.getId();
        if (id == R.id.iv_return_title_bar) {
            finish();
        } else if (id == R.id.tv_choose_title_bar) {//发送文件到tv开始传输
            sendFileToTV();
        } else if (id == R.id.tv_choose_all_title_bar) {
            // The label itself holds the toggle state: if it reads quan_xuan, the tap selects
            // every row and flips the label to quan_bu_xuan; otherwise the tap clears every row
            // and sets the label back.
            if (getString(R.string.quan_xuan).equals(mTvChooseAllTitleBar.getText())) {
                mTvChooseAllTitleBar.setText(getString(R.string.quan_bu_xuan));
                chooseAll(true);
            } else {
                mTvChooseAllTitleBar.setText(getString(R.string.quan_xuan));
                chooseAll(false);
            }
        }
    }

    public void sendFileToTV() {
        // Rebuilds mChooseTvFileList from the current isSelcted flags, so each send uses the
        // selection as it is at tap time.
        getChooseData();

        if (mChooseTvFileList != null && mChooseTvFileList.size() > 0) {
            senFileToTv(mChooseTvFileList);
        } else {

            AllUtils.showToast(this, ""+noContentChoose);
        }
    }

    public List<FileInfo> getChooseData() {
        // A fresh list on each call, with rows kept in their mDataList order.
        mChooseTvFileList = new ArrayList<>();
        if (mDataList != null && mDataList.size() > 0) {
            for (int i = 0; i < mDataList.size(); i++) {
                FileInfo dataListBean = mDataList.get(i);
                if (dataListBean.isSelcted) {
                    mChooseTvFileList.add(dataListBean);
                }
            }
        }
        return mChooseTvFileList;
    }

    // 全选
    public void chooseAll(boolean flg) {
        dataChooseDeleteAll(flg);

    }

    private void dataChooseDeleteAll(boolean flg) {
        if (mDataList != null && mDataList.size() > 0) {
            // The adapter's own choose-all flag is set first; each row's isSelcted then follows
            // flg, with allChooseTrue cleared when selecting and allChooseFalse cleared when
            // deselecting.
            adapter.setChooseAll(flg);
            for (FileInfo item : mDataList) {
                if (flg) {
                    item.allChooseTrue = false;
                    item.isSelcted = true;
                } else {
                    item.allChooseFalse = false;
                    item.isSelcted = false;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void senFileToTv(List<FileInfo> mChooseTvFileList) {
        // Without a connection nothing is built, and ToosUtil handles the not-connected case for
        // this activity.
        if (mDeviceProxy.isConnectedToDevice()) {
            if (playLists != null) {
                // Clearing drops entries left over from an earlier batch, so the listener matches
                // only the new files.
                playLists.clear();
            }

            for (FileInfo fileInfo : mChooseTvFileList) {
                String id = fileInfo.id;
                String filepath = fileInfo.filepath;
                String url = "http://" + App.mPhoneIP + ":" + HttpServer.PORT + "/" + id + "#" + filepath;

                // The first argument is a dot plus the path's extension; the fifth, the file name
                // taken from the path, becomes the title the progress listener compares against.
                VcontrolCmd.CustomPlay.PlayList playList = new VcontrolCmd.CustomPlay.PlayList("." + com.pelraren.gmsdkplugin.utils.FileUtils.getInstance().getHouZhui(filepath),
                        null, null, url, com.pelraren.gmsdkplugin.utils.FileUtils.getInstance().getFileName(filepath), null);
                playLists.add(playList);
            }
            // Both counters start at the batch size, so for 3 files the label reads 0/3 until the
            // first file finishes.
            mNumberFile = playLists.size();
            mLeftToSend = playLists.size();

            try {
                // One command carries the whole batch; it is serialized with the shared Gson
                // instance and sent as a single message.
                final VcontrolCmd mVcontrolCmd = new VcontrolCmd(30200, "2", null, null,
                        new VcontrolCmd.CustomPlay(23, 0, null, playLists, 0), null, null, null);
                mDeviceProxy.sendNormalMsg(HttpManager.getInstance().getGson().toJson(mVcontrolCmd));
                AllUtils.showToast(""+AllUtils.WAIT_TV_PROGRESS);
            } catch (Exception e) {
                e.printStackTrace();
                // If building or sending the command fails, playLists and the counters keep the
                // values just set.
                AllUtils.showToast(""+AllUtils.SEND_FILE_FAIL);
            }

        } else {
            ToosUtil.getInstance().isConnectTv(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detached as the other screens do, so later reports no longer reach a closed screen.
        if (mDeviceProxy != null) {
            mDeviceProxy.setFileTranserListener(null);
        }
    }

    @Override
    public void showChooseAllTrueTitle() {
        // Called by the adapter through the listener registered in initRecycler; the label reads
        // quan_xuan, so the next tap in onClickView selects all rows.
        mTvChooseAllTitleBar.setText(getString(R.string.quan_xuan));
    }

    @Override
    public void showChooseAllFalseTitle() {
        // Called by the adapter through the same listener; the label reads quan_bu_xuan, so the
        // next tap in onClickView clears all rows.
        mTvChooseAllTitleBar.setText(getString(R.string.quan_bu_xuan));
    }
}
