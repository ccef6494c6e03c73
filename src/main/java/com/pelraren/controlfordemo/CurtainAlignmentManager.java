/*
 * A lazily created singleton that starts the visible-curtain camera flow. It registers the
 * caller's callback with CmdHandler, then launches CameraActivity in a new task with funcType
 * "visible" and the product name. The static block loads native-lib on first use of this class.
 */
package com.pelraren.controlfordemo;

import android.content.Context;
import android.content.Intent;

/**
 * 幕布对齐: 打开相机界面, 计算结果交给回调, 用户关闭时回调 "end_curtain_alignment"
 */
public class CurtainAlignmentManager {
    private static CurtainAlignmentManager sInstance;

    static {
        // 此流程不经过 MainActivity, 自行加载梯形计算库
        System.loadLibrary("native-lib");
    }

    public static synchronized CurtainAlignmentManager getInstance() {
        if (sInstance == null) {
            sInstance = new CurtainAlignmentManager();
        }
        return sInstance;
    }

    public void StartCurtainAlignment(Context context, Callback callback, String productName) {
        CmdHandler.setFinishCurtainAlignmentListener(callback);
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra("funcType", "visible");
        intent.putExtra("productName", productName);
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as an application context,
        // start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void destroyCurtainAlignmentListener() {
        CmdHandler.destroyCurtainAlignmentListener();
    }
}
