package com.pelraren.gmsdkplugin.moduletool.utils;

import android.app.Activity;
import android.content.Context;

import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.utils.LogUtil;

/** Small helpers of the moduletool screens. */
public class ToosUtil {
    private static final ToosUtil INSTANCE = new ToosUtil();

    public static ToosUtil getInstance() {
        return INSTANCE;
    }

    /** Tells the user to connect a TV first. */
    public void isConnectTv(Activity activity) {
        if (activity != null) {
            AllUtils.showToast(activity, activity.getString(R.string.qing_xian_lian_jie_dian_shi));
        }
    }

    /** Usage event; no analytics service is part of this app, so it is logged. */
    public void addEventUmeng(Context context, String eventId) {
        LogUtil.i("event", eventId);
    }
}
