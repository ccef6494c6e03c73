package com.pelraren.gmsdkplugin.moduletool.activity.localsource;

import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** Local videos and music: browse and play them on the TV, or send them to it. */
public class LocalSourceActivity extends AppCompatActivity {
    /** Opened to send files (rows get check boxes) rather than to play. */
    public boolean fromTransmissionFileActivity;
    /** Batches (video, music) whose transfer has finished. */
    public int tranferFileCountFinish;
    public boolean musicSendFile;
    public boolean videoSendFile;
    public TextView mTvChooseAllTitleBar;
}
