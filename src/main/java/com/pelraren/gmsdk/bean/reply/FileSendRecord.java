/*
 * A Gson model of the TV's file-receive record reply, where filespath holds one FilespathBean per
 * file.
 */
package com.pelraren.gmsdk.bean.reply;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 电视端接收文件的记录
 */
public class FileSendRecord extends Packet {
    public int action;
    private List<FilespathBean> filespath;

    public List<FilespathBean> getFilespath() {
        return filespath;
    }

    public static class FilespathBean {
        /**
         * SerializedName maps the capitalised JSON keys "Filepath", "Type" and "Imagepath"; time
         * is read from the lowercase key "time".
         */
        @SerializedName("Filepath")
        private String filepath;
        @SerializedName("Type")
        private String type;
        private String time;
        @SerializedName("Imagepath")
        private String imagepath;
        /**
         * These four public flags are plain mutable fields that default to false when the reply
         * does not carry them.
         */
        public boolean checkType;
        public boolean isSelcted;
        public boolean allChooseTrue;
        public boolean allChooseFalse;

        public String getFilepath() {
            return filepath;
        }

        public String getType() {
            return type;
        }

        public String getTime() {
            return time;
        }

        public String getImagepath() {
            return imagepath;
        }
    }
}
