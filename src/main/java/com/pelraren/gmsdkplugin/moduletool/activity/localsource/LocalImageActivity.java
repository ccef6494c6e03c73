/*
 * Lists local images in a four-column grid, either one folder picked by index or all folders
 * combined, sorted newest first by file modification time. When opened with type
 * "transmissionFileActivity" it works as a picker: selected images become PlayList entries
 * pointing at HTTP URLs on the phone's HttpServer, and the batch goes to the connected device as
 * one JSON VcontrolCmd. File-transfer reports from the device proxy are matched to that batch by
 * file name and drive the progress bar and done/total counter, and the activity finishes once
 * every file reports 100. Otherwise a tap either previews the image through PageViewImage (folder
 * mode) or returns its HTTP URL to the caller as an activity result.
 */
package com.pelraren.gmsdkplugin.moduletool.activity.localsource;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.pelraren.gmsdk.bean.reply.FileTransferProgress;
import com.pelraren.gmsdk.bean.reply.InstallAppDone;
import com.pelraren.gmsdk.bean.send.GMKeyCommand;
import com.pelraren.gmsdk.bean.send.VcontrolCmd;
import com.pelraren.gmsdk.callback.MsgCallBack;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdk.connect.IGMDeviceProxy;
import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.control.HttpServer;
import com.pelraren.gmsdkplugin.http.App;
import com.pelraren.gmsdkplugin.http.HttpManager;
import com.pelraren.gmsdkplugin.moduletool.activity.base.ABaseClickActivity;
import com.pelraren.gmsdkplugin.moduletool.adapter.localsource.RecylcerItemImagelAdapter;
import com.pelraren.gmsdkplugin.moduletool.bean.file.ImageInfo;
import com.pelraren.gmsdkplugin.moduletool.constant.GlobalConsts;
import com.pelraren.gmsdkplugin.moduletool.listener.OnDeleteChooseAllChangeListener;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;
import com.pelraren.gmsdkplugin.moduletool.utils.StringUtils;
import com.pelraren.gmsdkplugin.moduletool.utils.ToosUtil;
import com.pelraren.gmsdkplugin.moduletool.view.GridSpacingItemDecoration;
import com.pelraren.gmsdkplugin.moduletool.view.PageViewImage;
import com.pelraren.gmsdkplugin.utils.FileUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Implements OnDeleteChooseAllChangeListener so the image adapter can switch the choose-all label
 * when the user's selections change.
 */
public  class LocalImageActivity extends ABaseClickActivity implements  View.OnClickListener, OnDeleteChooseAllChangeListener {
    private GMKeyCommand gmKeyCommand;
    LinearLayout mATitleBarVideoDetailActivity;

    public  Activity mActivity;
    /*  start  titleBar控件*/
    AppBarLayout mAppBarTitleBar;
    CollapsingToolbarLayout mCollapsingLayoutTitleBar;
    Toolbar mToolbar;

    ImageView mIvReturnTitleBar;
    TextView mTvDeleteTitleBar;
    TextView mTvChooseTitleBar;
    TextView mTvChooseAllTitleBar;
    /*  end  titleBar 控件*/

    ImageView mIvSearchTitleBar;
    TextView mTvTitleCenterNew;
    TextView mTvChooseAllTitleBarTop;


    RecyclerView mRecyclerViewFileLocalImageActivity;
    private RecylcerItemImagelAdapter adapter;


    /**
     * Set once a PageViewImage preview has been shown, so the next back key also sends a back key
     * command to the device.
     */
    private boolean isShow;
    RelativeLayout rlone;
    ProgressBar mProgressBar;
    TextView mDownloading;
    TextView downName;
    TextView downProgress;
    TextView mTvHasDownNumber;
    RelativeLayout tishi;

    private ArrayList<ImageInfo> mChooseTvFileList; //用于传输的选中的list
    private List<ImageInfo> mDataList = new ArrayList<>();

    private boolean fromTransmissionFileActivity;
    private String noContentChoose = "";
    private String transferFile = "";
    /**
     * Index into GlobalConsts.mImgKeyList taken from the intent extra "position"; -1 when absent,
     * which selects combined mode and the return-URL tap path.
     */
    private int mPosition;
    /**
     * Folder key for folder mode; it stays null in combined mode, and the check after write()
     * relies on that.
     */
    private String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // findView must run before the init steps because they all dereference the view fields,
        // and initIntent must run before initTopBar and initView because both read
        // fromTransmissionFileActivity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_activity_locol_image);
        findView();
        mActivity = this;
        hardCodeReplace();
        initGMDevice();

        initIntent();
        initTopBar();
        initView();
        initTransferTiShi();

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
        mRecyclerViewFileLocalImageActivity = findViewById(R.id.recycler_view_file_local_image_activity);
        rlone = findViewById(R.id.rl_one);
        mProgressBar = findViewById(R.id.pb_send_file_to_tv);
        mDownloading = findViewById(R.id.downloading);
        downName = findViewById(R.id.downName);
        downProgress = findViewById(R.id.downProgress);
        mTvHasDownNumber = findViewById(R.id.tv_has_down_number);
        tishi = findViewById(R.id.tishi);
        mTvTitleCenterNew = findViewById(R.id.tv_title_center_new);
        mIvSearchTitleBar = findViewById(R.id.iv_search_title_bar);
        mATitleBarVideoDetailActivity = findViewById(R.id.a_title_bar_video_detail_activity);
    }

    private void hardCodeReplace() {
        // These strings feed the empty-selection toast in sendFileToTV and the transfer button
        // text in initTopBar.
        noContentChoose = getString(R.string.mei_you_xuan_ze_chuan_shu_de_wen_jian);
        transferFile = getString(R.string.chuan_shu);
    }


    private void initTransferTiShi() {
        tishi.setVisibility(View.GONE);
    }

    /**
     * Batch size fixed when senFileToTv runs; together with mLeftToSend it yields the "done/total"
     * counter text.
     */
    private int mNumberFile;
    private int mLeftToSend;     //剩下的数量
    //GMDeviceProxy
    private IGMDeviceProxy mDeviceProxy;
    /**
     * Created only once per activity instance; the listener is registered during onCreate, so
     * reports for any later send reach mOnFileTransferListener.
     */
    private void initGMDevice() {
        if (mDeviceProxy == null) {
            mDeviceProxy = GMDeviceProxyFactory.createDeviceProxy();
            mDeviceProxy.setFileTranserListener(mOnFileTransferListener);
        }
    }

    private void initIntent() {
        String type = getIntent().getStringExtra("type");
        // Any other or missing type leaves the flag false, which is the browse-and-preview mode.
        if ("transmissionFileActivity".equals(type)) {
            fromTransmissionFileActivity = true;
        }
    }

    private void initTopBar() {
        AllUtils.getInstance().setCollapsingLayoutTextViewBold(mCollapsingLayoutTitleBar);
        // Only transfer mode shows the transfer button and wires it and the choose-all label to
        // onClickView; the return button is wired in both modes.
        if (fromTransmissionFileActivity) {
            mTvChooseTitleBar.setText("" + transferFile);
            mTvChooseTitleBar.setVisibility(View.VISIBLE);
            mTvChooseTitleBar.setOnClickListener(this);
            mTvChooseAllTitleBar.setOnClickListener(this);
        }
        mIvReturnTitleBar.setOnClickListener(this);

    }

    private void initView() {
        try {
            gmKeyCommand = new GMKeyCommand();
            mPosition = getIntent().getIntExtra("position", -1);
            // Folder mode needs a non-empty key list and a non-negative position; a position
            // beyond the list size throws inside the try, and the remaining setup steps are
            // skipped.
            if (GlobalConsts.mImgKeyList != null && GlobalConsts.mImgKeyList.size() > 0 && mPosition >= 0) {
                path = GlobalConsts.mImgKeyList.get(mPosition);
                // mDataList is replaced by the list stored for that folder, and that list is what
                // the adapter and the later sort work on.
                mDataList = GlobalConsts.mImgMap.get(path);
                mCollapsingLayoutTitleBar.setTitle("" + new File(path).getName());
                mTvTitleCenterNew.setText("" + new File(path).getName());
                LogUtil.e("path = " + path + ", size = " + mDataList.size());
            } else {
                mCollapsingLayoutTitleBar.setTitle(getString(R.string.xuan_ze_zhao_pian));
                mTvTitleCenterNew.setText(getString(R.string.xuan_ze_zhao_pian));
                if (GlobalConsts.mImgKeyList != null) {
                    // Combined mode appends each folder's images, in key-list order, to the
                    // initially empty ArrayList created with the field.
                    for (int i = 0; i < GlobalConsts.mImgKeyList.size(); i++) {
                        String fileKey = GlobalConsts.mImgKeyList.get(i);
                        mDataList.addAll(GlobalConsts.mImgMap.get(fileKey));
                    }
                }
            }
            // The adapter receives the transfer flag as well as the data, so the same grid serves
            // both the selection mode and the browse mode.
            adapter = new RecylcerItemImagelAdapter(R.layout.a_recycler_view_item_image_activity, mDataList, mActivity, fromTransmissionFileActivity);
            adapter.setOnDeleteChooseAllChangeListener(this);
            //adapter setHasStableIds
            adapter.setHasStableIds(true);
            //GridLayoutManager : 继承于LinearLayoutManager，因此支持LinearLayoutManager的所有属性
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);

            mRecyclerViewFileLocalImageActivity.setLayoutManager(gridLayoutManager);
            //解决列表刷新闪烁问题
            mRecyclerViewFileLocalImageActivity.getItemAnimator().setChangeDuration(0);
            // 添加Recycler之间的间隔线
            mRecyclerViewFileLocalImageActivity.addItemDecoration(new GridSpacingItemDecoration(4, 20, true));
            mRecyclerViewFileLocalImageActivity.setAdapter(adapter);

            //文件排序
            write();

            // without a folder path the combined list built above stays in use
            if (path != null) {
                mDataList = GlobalConsts.mImgMap.get(path);
            }
            if (!fromTransmissionFileActivity) {
                adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                        // Connection is checked on each tap; when no device is connected, only the
                        // ToosUtil prompt is shown and the tap does nothing else.
                        if (!GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                            ToosUtil.getInstance().isConnectTv(LocalImageActivity.this);

                        } else {
                            if (mPosition != -1) {
                                if (mIvReturnTitleBar != null) {
                                    // The preview is posted to the view's message queue and is
                                    // skipped if the activity is already finishing by the time it
                                    // runs.
                                    mIvReturnTitleBar.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mActivity == null || mActivity.isFinishing()) {
                                                return;
                                            }
                                            PageViewImage imgPreview = new PageViewImage(mActivity, path, position);
                                            imgPreview.show();
                                            isShow = true;
                                        }
                                    });
                                }
                            } else {

                                String imagePath = "image-item-" + mDataList.get(position).getId();

                                String url = mDataList.get(position).getUrl();

                                String httpUrl = "http://" + App.mPhoneIP + ":" + HttpServer.PORT + "/" + imagePath + "#" + url;

                                Message message = new Message();
                                message.what = 1;
                                message.obj = httpUrl;
                                // The URL travels through mFinishHandler with what = 1, which sets
                                // it as the result and finishes the activity.
                                mFinishHandler.sendMessage(message);

                            }

                        }

                    }
                });
            }

        } catch (Exception e2) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only while a preview is marked as shown is the back key mirrored to the device, and the
        // flag is cleared so it is mirrored once per preview.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (isShow) {
                gmKeyCommand.setKey(GMKeyCommand.GMKeyEventBack);
                try {
                    GMDeviceProxyFactory.createDeviceProxy().sendKeyCommand(gmKeyCommand);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                isShow = false;
            }

        }

        // The event is still passed to the superclass, so the usual back handling follows the
        // device command.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sorts mDataList in place, newest first, using the time strings set by write(), then hands
     * the sorted list to the adapter.
     */
    private void filePaixu() {
        try {
            Collections.sort(mDataList, new Comparator<ImageInfo>() {

                @Override

                public int compare(ImageInfo o1, ImageInfo o2) {

                    Date time1 = DateUtil.stringToDate(o1.getTime());
                    Date time2 = DateUtil.stringToDate(o2.getTime());

                    // If o1 is earlier than o2 the method returns 1, which puts o2 first; equal
                    // times keep their relative order because Collections.sort is stable.
                    if (time1.before(time2))
                        return 1;
                    else if (time1.after(time2))
                        return -1;
                    else {
                        return 0;
                    }
                }
            });
            // Reached only when the sort completes; an exception during comparison skips this
            // refresh.
            adapter.setNewData(mDataList);
        } catch (Exception e) {

        }
    }

    public static class DateUtil {

        /**
         * @param strTime
         * @return 将yyyy-MM-dd HH:mm:ss字符串转换成Date类型
         */
        public static Date stringToDate(String strTime) {

            // The ParsePosition overload returns null instead of throwing when strTime does not
            // match the pattern.
            ParsePosition pos = new ParsePosition(0);

            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strTime, pos);

        }

    }

    /**
     * Fills each image's time from its file's last-modified value and then sorts; it must run
     * after the adapter is set, because filePaixu calls adapter.setNewData.
     */
    public void write(){
        if (mDataList != null) {
            for (int i = 0; i < mDataList.size(); i++) {
                long lastModifiedTime = 0;
                String url = mDataList.get(i).url;
                //获取文件的最后修改时间
                File f = new File(url);
                // A missing file keeps a modification time of 0, so its time string is built from
                // 0 rather than from the file.
                if(f.exists()) {
                    lastModifiedTime = f.lastModified();
                }
                mDataList.get(i).setTime(StringUtils.getfullTime(lastModifiedTime));

            }
            //文件排序
            filePaixu();
        }
    }

    /**
     * just update UI to show chooseAll state
     */
    @Override
    public void showChooseAllTrueTitle() {
        // Called by the adapter; it changes only the label, and onClickView later reads that label
        // to decide which way to toggle.
        mTvChooseAllTitleBar.setText(getString(R.string.quan_xuan));
    }

    @Override
    public void showChooseAllFalseTitle() {
        mTvChooseAllTitleBar.setText(getString(R.string.quan_bu_xuan));
    }


    @Override
    protected void onClickView(View view) {
        int viewId = view.getId();
        // Dispatches clicks by view id; the transfer and choose-all ids can only arrive in
        // transfer mode, since only that mode registers them.
        if (viewId == R.id.iv_return_title_bar) {
            finish();

        } else if (viewId == R.id.tv_choose_title_bar) {
            sendFileToTV();


        } else if (viewId == R.id.tv_choose_all_title_bar) {
            // The label text itself holds the toggle state: when it reads R.string.quan_xuan, a
            // click selects every image and switches the label, and otherwise it clears every
            // selection.
            if (getString(R.string.quan_xuan).equals(mTvChooseAllTitleBar.getText())) {
                mTvChooseAllTitleBar.setText(getString(R.string.quan_bu_xuan));
                chooseAll(true);
            } else {
                mTvChooseAllTitleBar.setText(getString(R.string.quan_xuan));
                chooseAll(false);
            }



        }
    }


    private void sendFileToTV() {
        // Refreshes mChooseTvFileList first, so the send always uses the selections made up to
        // this click.
        getChooseData();
        if (mChooseTvFileList != null && mChooseTvFileList.size() > 0) {
            senFileToTv(mChooseTvFileList);
        } else {
            AllUtils.showToast(mActivity, noContentChoose + "");
        }
    }

    /**
     * get choose  Item
     *
     * @return ArrayList
     */
    public List<ImageInfo> getChooseData() {
        // A new list is built on each call, in the current sorted order of mDataList; it stays
        // empty when there is no data.
        mChooseTvFileList=new ArrayList<>();
        if(mDataList!=null&&mDataList.size()>0){
            for (int i = 0; i < mDataList.size(); i++) {
                ImageInfo  bean = mDataList.get(i);
                if (bean.isSelcted) {
                    mChooseTvFileList.add(bean);
                }
            }
        }

        return mChooseTvFileList;
    }


    /**
     * data choose all
     *
     * @param isChooseAll true 全选   ,false 全不选
     */
    private void chooseAll(boolean isChooseAll) {
        dataChooseDeleteAll(isChooseAll);
    }


    /**
     * set data state
     *
     * @param isChooseAll true 全选   ,false 全不选
     */
    private void dataChooseDeleteAll(boolean isChooseAll) {
        // With empty or null data nothing changes here, although onClickView has already switched
        // the label.
        if (mDataList != null && mDataList.size() > 0) {
            adapter.setChooseAll(isChooseAll);
            for (ImageInfo imageInfo : mDataList) {
                if (isChooseAll) {
                    imageInfo.allChooseTrue = false;
                    imageInfo.isSelcted = true;
                } else {
                    imageInfo.allChooseFalse = false;
                    imageInfo.isSelcted = false;
                }

            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears every selection once the whole batch has finished, before the activity closes.
     */
    private void recoverPictureNotSelected() {
        if (mDataList != null) {
            for (ImageInfo imageInfo : mDataList) {
                imageInfo.isSelcted = false;

            }
        }
    }

    /**
     * 发送选中的图片到电视端
     *
     * @param selectedFiles
     */
    public void senFileToTv(List<ImageInfo> selectedFiles) {
        // A new send replaces any earlier batch, so progress reports for files from that batch
        // stop matching.
        if (playLists != null) {
            playLists.clear();
        }
        for (int i = 0; i < selectedFiles.size(); i++) {
            String imagePath = "image-item-" + selectedFiles.get(i).getId();
            String url = selectedFiles.get(i).getUrl();
            String httpUrl = "http://" + App.mPhoneIP + ":" + HttpServer.PORT + "/" + imagePath + "#" + url;
            // Each entry gets the extension with a leading dot, the phone URL, and the file name
            // as its title; that title is what progress reports are matched against.
            VcontrolCmd.CustomPlay.PlayList playList = new VcontrolCmd.CustomPlay.PlayList("." + FileUtils.getInstance().getHouZhui(url), null, null,
                    httpUrl, FileUtils.getInstance().getFileName(url), null);
            playLists.add(playList);


        }
        // Both counters start at the batch size; mLeftToSend then falls by one for each file that
        // reports 100.
        mNumberFile = playLists.size();
        mLeftToSend = playLists.size();
        try {
            // The connection check runs on a proxy from the factory, while the command itself is
            // sent through mDeviceProxy as Gson JSON.
            if (GMDeviceProxyFactory.createDeviceProxy().isConnectedToDevice()) {
                VcontrolCmd vf = new VcontrolCmd(30200, "2", null, null,
                        new VcontrolCmd.CustomPlay(22, 0, null, playLists, 0), null, null, null);
                mDeviceProxy.sendNormalMsg(HttpManager.getInstance().getGson().toJson(vf));
                LogUtil.w("传送图片","。。。。。。。。。。。。。。。。。。。。");
                AllUtils.showToast("" + AllUtils.WAIT_TV_PROGRESS);
            } else {
                ToosUtil.getInstance().isConnectTv(LocalImageActivity.this);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.w("传送图片","异常。。。。。。。。。。。。。。。。。。。。");
            AllUtils.showToast("" + AllUtils.SEND_FILE_FAIL);
        }
    }

    /**
     * Built with the default constructor, so messages are handled on the looper of the thread that
     * creates the activity; only what = 1 is acted on.
     */
    private  Handler mFinishHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                String httpurl= (String) msg.obj;
                Intent intent =new Intent();
                intent.putExtra("imgHttpUrl",httpurl);
                mActivity.setResult(1,intent);
                mActivity.finish();
            }
        }
    };

    /**
     * Handles device reports for the batch built in senFileToTv; a report whose file name matches
     * no pending entry is ignored.
     */
    private MsgCallBack.IFileTranserListener mOnFileTransferListener = new MsgCallBack.IFileTranserListener() {
        @Override
        public void onRecvTransferProgress(FileTransferProgress inDownloadProgress) {
            try {
                LogUtil.w("传送图片","监听回调。。。。。。。。。。。。。。。。。。。。");
                boolean isMyStatus = false;
                VcontrolCmd.CustomPlay.PlayList currentFile = null;
                if (inDownloadProgress != null && inDownloadProgress.getDownloadInfo() != null) {
                    // The tip panel is hidden on every report that has download info, and only the
                    // in-progress branch below shows it again.
                    tishi.setVisibility(View.GONE);

                    String fileName = inDownloadProgress.getDownloadInfo().getFilename();
                    if (!TextUtils.isEmpty(fileName) && playLists != null && playLists.size() > 0) {
                        for (VcontrolCmd.CustomPlay.PlayList playList : playLists) {
                            // Progress reports are matched to this batch only by file name (the
                            // PlayList title set in senFileToTv) while the file is unfinished.
                            // Reports for any other file return early.
                            if (fileName.equals(playList.title)) {
                                isMyStatus = true;       //说明分享的这些文件
                                currentFile = playList;
                                break;
                            }else {
                                LogUtil.w("上传测试","fileName： "+fileName+"   playList.title  "+playList.title);
                            }
                        }
                    }

                }
                // Also covers reports without download info, which leave isMyStatus false.
                if (!isMyStatus) {
                    return;           //不是自己分享的文件
                }
                if (mProgressBar == null) {
                    return;
                }
                if(playLists==null||playLists.size()==0){
                    return;
                }
                LogUtil.w(new Gson().toJson(inDownloadProgress));
                if (inDownloadProgress != null && inDownloadProgress.getDownloadInfo() != null) {
                    // The bar is reset first, so a failure report leaves it at 0.
                    mProgressBar.setProgress(0);
                    // A -1 report only shows a toast; that file stays in playLists and is not
                    // counted, so it keeps mLeftToSend above 0 and the batch does not finish.
                    if (inDownloadProgress.getDownloadInfo().getProgress() == -1) {
                        AllUtils.showToast(mActivity, getString(R.string.chuan_shu_shi_bai_qing_shao_hou_chong_shi));
                        tishi.setVisibility(View.GONE);
                    } else if (inDownloadProgress.getDownloadInfo().getProgress() == 100) {// 文件传输完成
                        mProgressBar.setProgress(100);
                        // mLeftToSend only drops on a 100% report and never goes below 0. The
                        // file's entry leaves playLists, so a second 100% report for it no longer
                        // matches.
                        playLists.remove(currentFile);
                        if (mLeftToSend > 0) {
                            mLeftToSend--;
                        }



                        // With three files, the third 100 report takes mLeftToSend from 1 to 0,
                        // shows "3/3", clears selections and finishes.
                        if (mLeftToSend == 0) {//所有文件传输完成
                            AllUtils.showToast(mActivity, getString(R.string.chuan_shu_wan_cheng));
                            mTvHasDownNumber.setText(mNumberFile+"/"+mNumberFile);
                            recoverPictureNotSelected();
                            finish();
                        }

                    } else {
                        int progress = inDownloadProgress.getDownloadInfo().getProgress();
                        downProgress.setText(progress + "%");
                        mProgressBar.setProgress(progress);
                        downName.setText(inDownloadProgress.getDownloadInfo().getFilename());
                        // With three files and one done, mLeftToSend is 2, so the counter reads
                        // "1/3".
                        mTvHasDownNumber.setText(mNumberFile-mLeftToSend + "/" + mNumberFile);
                        tishi.setVisibility(View.VISIBLE);

                    }


                }


            } catch (Exception e) {
                LogUtil.e("传送图片", "传输进度处理失败: " + e);
            }

        }


        // The completion callback only logs; finishing is driven by the 100 progress reports
        // above.
        @Override
        public void onRecvTranserDone(InstallAppDone installAppDone) {
            LogUtil.w("传送图片","监听回调完成。。。。。。。。。。。。。。。。。。。。");
        }
    };

    /**
     * Pending entries of the current batch; entries leave on a 100 report or when the next send
     * clears the list.
     */
    private ArrayList<VcontrolCmd.CustomPlay.PlayList> playLists = new ArrayList<>();
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing queued messages keeps a pending result message from calling finish after
        // destroy, and detaching the listener stops progress reports from touching this activity's
        // views.
        if(mFinishHandler!=null){
            mFinishHandler.removeCallbacksAndMessages(null);
        }
        if(mDeviceProxy!=null){
            mDeviceProxy.setFileTranserListener(null);
        }
    }
}
