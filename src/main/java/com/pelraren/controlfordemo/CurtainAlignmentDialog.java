/*
 * Shows a full-screen help dialog built from a layout resource. showDialog(Context) inflates the
 * view, wires the return icon to dismiss the dialog, and then calls the no-argument showDialog.
 * That method shows the dialog only while the activity is alive, and stretches the window to match
 * its parent with the fullscreen flag set. Any exception in either method is swallowed, so nothing
 * appears.
 */
package com.pelraren.controlfordemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

/**
 * 梯形校正 帮助界面
 */
public class CurtainAlignmentDialog {
    public View mView;
    public ImageView mIvReturn;
    private Dialog mDialog;
    Activity mContext;
    /**
     * 显示帮助弹窗
     */
    public void showDialog(final Context context) {
        try {
            // The context must be an Activity; any other type throws here, the catch swallows it,
            // and nothing is shown.
            mContext = (Activity) context;
            mView = View.inflate(context, R.layout.module_curtain_align_help_dialog, null);
            mIvReturn = mView.findViewById(R.id.iv_help_return_curtain_alignment_help_activity);
            mDialog = new Dialog(context, R.style.kdialog);
            mDialog.setContentView(mView);
            if (mDialog.getWindow() != null) {
                mDialog.getWindow().setGravity(Gravity.CENTER);//设置提示框的位置
            }
            mIvReturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            showDialog();
        }catch (Exception e){
            return;
        }
    }
    /**
     * Can be called again to re-show the dialog already built. It does nothing before the first
     * showDialog(Context) call or once the activity is finishing.
     */
    public void showDialog() {
        try{
            if (mDialog != null && mContext != null && !mContext.isFinishing()){
                mDialog.setCanceledOnTouchOutside(true);//设置点击屏幕背景是否消失
                mDialog.show();
                // 设置想要的大小
                WindowManager wm = mContext.getWindowManager();
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                if (mDialog.getWindow() != null) {
                    // The window size is set to match its parent after show(), because the
                    // window's layout params are applied at that point.
                    WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mDialog.getWindow().setAttributes(params);
                }
            }
        }catch (Exception e){
            return;
        }
    }
}
