/*
 * A Gson model of a transfer-progress push. GMDeviceProxy hands it to the registered file-transfer
 * listener rather than to a one-shot request listener.
 */
package com.pelraren.gmsdk.bean.reply;

/**
 * 电视端下载推送文件的进度: progress 0~100, -1 为失败
 */
public class FileTransferProgress extends Packet {
    public int action;
    private DownloadInfoBean downloadInfo;

    public DownloadInfoBean getDownloadInfo() {
        return downloadInfo;
    }

    /**
     * Holds one file's state. Values are read through getters, except packagename, which is a
     * public field.
     */
    public static class DownloadInfoBean {
        /** 队列中还未传完的文件数 */
        private int queueCount;
        /** 文件名, 即推送时 PlayList 的 title */
        private String filename;
        private int progress;
        private String savepath;
        public String packagename;

        public int getQueueCount() {
            return queueCount;
        }

        public String getFilename() {
            return filename;
        }

        public int getProgress() {
            return progress;
        }

        public String getSavepath() {
            return savepath;
        }
    }
}
