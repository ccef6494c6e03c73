/*
 * A non-instantiable holder of the reply listener interfaces. GMDeviceProxy keeps each request
 * listener for one reply of its action, then drops it. An IFileTranserListener stays registered
 * and gets every progress and install-done push until it is replaced.
 */
package com.pelraren.gmsdk.callback;

import com.pelraren.gmsdk.bean.reply.AppListReply;
import com.pelraren.gmsdk.bean.reply.FileSendRecord;
import com.pelraren.gmsdk.bean.reply.FileTransferProgress;
import com.pelraren.gmsdk.bean.reply.InstallAppDone;
import com.pelraren.gmsdk.bean.reply.ReplyCurtainAlignmentPacket;
import com.pelraren.gmsdk.bean.reply.ReplySendCmdDealPacket;

/**
 * 电视端回复消息的回调; 全部在主线程回调
 */
public final class MsgCallBack {
    private MsgCallBack() {
    }

    /** 文件传输进度 / 应用安装完成 */
    public interface IFileTranserListener {
        /**
         * Progress and completion arrive as separate pushes; the decoded value's type picks which
         * method runs.
         */
        void onRecvTransferProgress(FileTransferProgress progress);

        void onRecvTranserDone(InstallAppDone installAppDone);
    }

    /** 电视端接收文件记录 */
    public interface IGMFileRecordListener {
        void onRecvFileRecord(FileSendRecord record);
    }

    /** 幕布对齐指令的结果 */
    public interface CurtainAlignmentListener {
        void onReceive(ReplyCurtainAlignmentPacket.StatusBean statusBean);
    }

    /** 指令执行结果: state 0 失败, 1 成功, 2 连接设备成功 */
    public interface SendCmdDealListener {
        void onReceive(ReplySendCmdDealPacket.SendCmdDealBean sendCmdDealBean);
    }

    /** 电视端应用列表的地址 */
    public interface IOnGetDeviceAppListener {
        void onGetDeviceAppList(AppListReply reply);
    }
}
