package com.pelraren.gmsdkplugin.moduletool.bean.video;

/** Gson target of a video source's "gm intent" (the TV-side player's launch parameters). */
public class VideoDetailBean {
    public static class DataBean {
        public static class SourceBean {
            public static class GmIntentBean {
                public String n;
                public String o;
                public String u;
                public String p;
                public GmIsBean gm_is;

                public static class GmIsBean {
                    public String i;
                    public String m;
                }
            }
        }
    }
}
