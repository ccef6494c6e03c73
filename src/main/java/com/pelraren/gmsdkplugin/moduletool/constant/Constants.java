package com.pelraren.gmsdkplugin.moduletool.constant;

import android.app.Application;

import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils;

/** Texts of the moduletool screens in the phone's language, and shared settings. */
public class Constants {
    /** Title of the local media screens (本地资源). */
    public static String LOCAL_SOURCE = "";
    /** Name of the Wi-Fi over which the TV was connected. */
    public static String CONNECT_TV_WIFI_NAME = "";

    public static void initHardCode(Application application) {
        AllUtils.mContext = application;
        LOCAL_SOURCE = application.getString(R.string.ben_di_zi_yuan);
        AllUtils.PLEASE_CLOSE_MIRROR = application.getString(R.string.qing_xian_guan_bi_tou_ping);
        AllUtils.SEND_FILE_FAIL = application.getString(R.string.fa_song_shi_bai);
        AllUtils.TV_NEED_UPDATE = application.getString(R.string.dian_shi_xu_yao_sheng_ji);
        AllUtils.WAIT_TV_PROGRESS = application.getString(R.string.deng_dai_dian_shi_jie_shou);
    }
}
