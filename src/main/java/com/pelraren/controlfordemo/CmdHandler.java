/*
 * Sends named commands to a TV over HTTP and runs a native keystone calculation on a captured
 * image, passing the result to a registered listener. connect stores the TV's IP in a static field
 * and in shared preferences. The later reset, start and finish commands reuse that stored IP, so
 * connect has to run first. calcKST saves the image, calls the native method on a worker thread
 * and reads a status code from the result. A negative code produces an error toast through the
 * given handler; otherwise nine values are picked out and handed to the listener as JSON. The
 * handler, the listener and the sNewDevice flag are static and shared by every caller.
 */
package com.pelraren.controlfordemo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Random;

import org.json.JSONObject;

public class CmdHandler {
    /**
     * These messages stay empty until initHardCode loads them from resources, so any toast sent
     * before that call shows blank text.
     */
    public static String INFO_FAILED = "";      //校正失败
    public static String INFO_IMAGE_UNREADABLE = "";     //图片读取失败。
    public static String INFO_TOO_DARK = "";     //拍摄环境暗。
    public static String INFO_TOP_LEFT_OUT = "";     //左上角超范围。
    public static String INFO_TOP_RIGHT_OUT = "";     //右上角超范围。
    public static String INFO_BOTTOM_LEFT_OUT = "";     //左下角超范围。
    public static String INFO_BOTTOM_RIGHT_OUT = "";     //右下角超范围。
    public static String INFO_MODEL_UNSUPPORTED = "";     //机型不支持此功能
    public static String END_SK = "";    //图片计算完成
    public static String startSKInfo = "";    //正在校正, 请稍后...
    private static String TAG = "controlfordemo debug --- ";

    private static final String PRODUCT_MS = "Product_ms";
    private static final String SYNSEPALUM_F4K = "synsepalum_F4K";
    private static final String SYNSEPALUM_W2 = "synsepalum_W2";
    private static final String MANGOSTEEN_W1 = "mangosteen_W1";

    /**
     * Holds the handler given to the latest calcKST call; destroyCurtainAlignmentListener uses it
     * to send the close message.
     */
    public static Handler sHandler;
    /**
     * Set to false at the start of each calcKST call, and to true only when a non-dynamic result
     * has more than 9 values.
     */
    public static boolean sNewDevice;
    /**
     * Holds the IP from the latest connect call; postData builds its URL from this field, not from
     * the cmdIP argument.
     */
    private static String serverip;
    /**
     * 监听梯形校正
     */
    public static Callback sFinishCurtainAlignmentListener;

    /**
     * Call this before calcKST so the error toasts carry the localized text.
     */
    public static void initHardCode(Context mContext){
        INFO_FAILED=mContext.getString(R.string.module_curtain_alignment_jiao_zheng_shi_bai_guan_xian);
        INFO_IMAGE_UNREADABLE=mContext.getString(R.string.module_curtain_alignment_tu_pian_du_qu_shi_bai);
        INFO_TOO_DARK=mContext.getString(R.string.module_curtain_alignment_pai_she_huan_jing_an);
        INFO_TOP_LEFT_OUT=mContext.getString(R.string.module_curtain_alignment_zuo_shang_jiao_chao_fan_wei);
        INFO_TOP_RIGHT_OUT=mContext.getString(R.string.module_curtain_alignment_you_shang_jiao_chao_fan_wei);
        INFO_BOTTOM_LEFT_OUT=mContext.getString(R.string.module_curtain_alignment_zuo_xiao_jiao_chao_fan_wei);
        INFO_BOTTOM_RIGHT_OUT=mContext.getString(R.string.module_curtain_alignment_you_xia_jiao_chao_fan_wei);
        INFO_MODEL_UNSUPPORTED=mContext.getString(R.string.module_curtain_alignment_ji_xing_bu_zhi_chi_ci_gong_neng);
        END_SK=mContext.getString(R.string.module_curtain_alignment_tu_pian_ji_suan_wan_cheng);
        startSKInfo=mContext.getString(R.string.module_curtain_alignment_zheng_zai_jiao_zheng_qing_shao_hou);
    }

    // 连接TV, 命令: connect
    public static void connect(Context ctx, String ip, Callback callback){
        sendCmd(ctx, "connect", ip, callback);
    }

    /**
     * Uses the IP saved by the latest connect and passes no callback.
     */
    public static void resetKST(){
        sendCmd("kst_reset", serverip, null);
    }

    public static void startKSTVisible(){
        sendCmd("screenkst_start_visible", serverip, null);
    }

    public static void finishKST(){
        sendCmd("screenkst_finish", serverip, null);
    }

    /**
     * Saves the IP in memory and under the "serverip" preference key, which MainActivity reads at
     * startup to reconnect automatically.
     */
    private static void sendCmd(Context ctx, final String cmd, final String cmdIP, final Callback callback){
        serverip = cmdIP;
        Utils.setSharedPref(ctx, "serverip", cmdIP);
        sendCmd(cmd, cmdIP, callback);
    }

    /**
     * The body is a JSON object with one "cmd" field, and postData also uses the same command
     * string as the URL path.
     */
    private static void sendCmd(final String cmd, final String cmdIP, final Callback callback){
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        postData(cmd, json.toString(), callback);
    }

    /**
     * Runs on a new thread because Android does not allow network calls on the main thread.
     * Exceptions are only printed, so the caller gets no failure signal.
     */
    private static void postData(final String cmd, final String jsondata, final Callback callback){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpRequest.httpPost("http://" + serverip + ":9988/" + cmd, jsondata, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
    }

    /**
     * 梯形计算
     * @param capinfo 梯形计算需要的参数
     */
    public static void calcKST(Context ctx, final Handler handler, byte[] data, float[] capinfo, final String funcType, final String deviceMode){
        // A one-element array holder lets the anonymous Runnable replace the result array, because
        // locals captured by an inner class must be effectively final.
        final double[][] returnVal = { new double[19] };
        sNewDevice = false;
        //-----存储梯形校正操作生成的梯形校正图像to file-------
        final String filename = "capturepic_" + Math.abs(new Random().nextInt()) + ".jpg";
        CmdHandler.sHandler = handler;
        final String filepath = ctx.getExternalCacheDir() + "/" + filename;
        Utils.saveToFile(data, filepath);
        Log.e(TAG, "path: "+filepath);
        //----通过JNI接口计算梯形----
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    returnVal[0] = calcImageInJNI(deviceMode, funcType, filepath, capinfo);

                    // Element 8 carries the status, and any negative value means failure. Each
                    // failure code is matched inside a half-unit window; for example, -3.0 falls
                    // in (-3.5, -2.5) and shows the "too dark" toast. In "dynamic" mode no toast
                    // is shown.
                    if(returnVal[0][8] < 0) {
                        // 校正失败
                        if(!funcType.equals("dynamic") && (returnVal[0][8] > -1.5  && returnVal[0][8] < 0)) {
                            Utils.toastInfo(handler, 1, INFO_FAILED);
                        } else {
                            // This log line runs for every dynamic failure, and also for any
                            // non-dynamic code outside (-1.5, 0).
                            Log.e(TAG, "校正失败，请在明亮光线环境下，调整拍照距离，将绿色取景框尽量贴近幕布外边沿后重试");
                        }
                        // 图片读取失败
                        if(!funcType.equals("dynamic") && (returnVal[0][8] > -2.5  && returnVal[0][8] < -1.5)) {
                            Utils.toastInfo(handler, 1, INFO_IMAGE_UNREADABLE);
                        }
                        // 拍摄环境暗
                        if(!funcType.equals("dynamic") && (returnVal[0][8] > -3.5  && returnVal[0][8] < -2.5)) {
                            Utils.toastInfo(handler, 1, INFO_TOO_DARK);
                        }
                        // 左上角超出范围
                        if(!funcType.equals("dynamic") && (returnVal[0][8] > -4.5  && returnVal[0][8] < -3.5)) {
                            Utils.toastInfo(handler, 1, INFO_TOP_LEFT_OUT);
                        }
                        // 右上角超出范围
                        if(!funcType.equals("dynamic") && (returnVal[0][8] > -5.5  && returnVal[0][8] < -4.5)) {
                            Utils.toastInfo(handler, 1, INFO_TOP_RIGHT_OUT);
                        }
                        // 左下角超出范围
                        if(!funcType.equals("dynamic") && (returnVal[0][8] > -6.5  && returnVal[0][8] < -5.5)) {
                            Utils.toastInfo(handler, 1, INFO_BOTTOM_LEFT_OUT);
                        }
                        // 右下角超出范围
                        if(!funcType.equals("dynamic") && (returnVal[0][8] > -7.5  && returnVal[0][8] < -6.5)) {
                            Utils.toastInfo(handler, 1, INFO_BOTTOM_RIGHT_OUT);
                        }
                        // On failure, no reset command is sent and the listener is not called.
                        return;
                    }
                    //============================================================================
                    if(!funcType.equals("dynamic")) {
                        // If a non-dynamic result has more than 9 values, sNewDevice is set;
                        // otherwise the "calculation finished" toast is shown. In both cases a
                        // reset command then goes to the TV.
                        if (returnVal[0] != null && returnVal[0].length > 9) {
                            sNewDevice = true;

                        } else {
                            Utils.toastInfo(handler, 1, END_SK); // 图片计算完成
                            sNewDevice = false;
                        }
                    // 复位梯形校正
                    resetKST();
                    } else {
                        Log.e(TAG, "图像计算完成, 正在校正...");
                    }
                    Log.e(TAG, "梯形校正发送数据到TV.......................................");
                    JSONObject response = new JSONObject();
                    // The four listed models send indices 0 to 8 under keys "0" to "8". Any other
                    // model sends indices 9 to 17 under keys "9" to "17", so its result must hold
                    // at least 18 values. A shorter array throws here, the catch below handles it,
                    // and the listener is not called.
                    if (PRODUCT_MS.equals(deviceMode) || SYNSEPALUM_F4K.equals(deviceMode) || SYNSEPALUM_W2.equals(deviceMode) || MANGOSTEEN_W1.equals(deviceMode)){
                        for (int i = 0; i < 9; i++) {
                            response.put(""+i,returnVal[0][i]);
                        }
                    } else {
                        for (int i = 9; i < 18; i++) {
                            response.put(""+i,returnVal[0][i]);
                        }
                    }

                    // The listener runs on this worker thread, not on the UI thread.
                    if(sFinishCurtainAlignmentListener != null){
                        sFinishCurtainAlignmentListener.handle(response.toString());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The implementation comes from the "native-lib" library, which MainActivity's static block
     * loads.
     */
    private static native double[] calcImageInJNI(String deviceMode, String funcType, String filepath, float[] imageinfo);

    /**
     * 退出 相机界面
     */
    private static void finish_camera_activity(Handler hand) {
        // Sends a message with what = 2 and an empty bundle; how it is handled depends on the
        // handler that receives it.
        Message msg = new Message();
        Bundle b = new Bundle();
        msg.what = 2;
        msg.setData(b);
        hand.sendMessage(msg);
    }

    /**
     * 设置监听 梯形校正完成 （电视端校正完成数据接收监听）
     *
     * @param finishCurtainAlignmentListener 监听
     */
    public static void setFinishCurtainAlignmentListener(Callback finishCurtainAlignmentListener) {
        sFinishCurtainAlignmentListener = finishCurtainAlignmentListener;
    }

    /**
     * 销毁 梯形校正完成 监听
     */
    public static void destroyCurtainAlignmentListener() {
        // After this, later calculation results are not delivered. The close message is sent only
        // if calcKST has run at least once and so set sHandler.
        sFinishCurtainAlignmentListener = null;
        if (sHandler != null) {
            finish_camera_activity(sHandler);
        }
    }
}
