/*
 * Entry screen of the demo. It asks for the TV's IP in a dialog, reconnects automatically to a
 * saved IP, and offers a grid of six function tiles. The TV's reply to connect is a model name;
 * handleConnect accepts two models, saves the model under "modal" and closes the dialog. The
 * main-thread handler shows the "info" text of any message with what = 1. Utils.toastInfo is
 * called with type 1 both here and in CmdHandler.
 */
package com.pelraren.controlfordemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {
    Dialog dialog;
    TextView hint;
    Handler handler;
    private static String TAG = "controlfordemo debug --- ";

    String serverip;
    int modal;
    /**
     * gridimg and gridtext are parallel arrays. The loop length comes from gridimg, so gridtext
     * must have at least as many entries.
     */
    private int[] gridimg = new int[]{R.drawable.func0, R.drawable.func1, R.drawable.func2,
            R.drawable.func3, R.drawable.func4, R.drawable.func5};
    private String[] gridtext = new String[]{"有形幕布模式", "未定义", "未定义", "未定义", "梯形校正复位", "清除连接"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The handler is created on the UI thread, so handleMessage runs there and background
        // threads can show toasts through it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Toast.makeText(MainActivity.this.getApplicationContext(), msg.getData().getString("info"), Toast.LENGTH_SHORT).show();
                }
                super.handleMessage(msg);
            }
        };
        // 连接对话框
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.ip_dialog);
        // The dialog cannot be cancelled; only handleConnect closes it, after a supported model
        // replies.
        dialog.setCancelable(false);
        hint = dialog.findViewById(R.id.dialog_tv_title);
        hint.setText("请输入IP进行连接:");
        final EditText edit = dialog.findViewById(R.id.dialog_tv_content);
        edit.setText("192.168.");
        // Places the cursor after the 8-character prefilled prefix.
        edit.setSelection(8);
        Button okbutton = dialog.findViewById(R.id.dialog_button_ok);
        okbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 判断输入的IP是否合法
                String ip = edit.getText().toString();
                // An invalid IP only updates the hint, and no request is sent.
                if(!Utils.ipCheck(ip)){
                    hint.setText("IP地址不合法, 请重新输入:");
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
                else{
                    // serverip is set before the reply arrives so the success toast can name the
                    // IP.
                    serverip = ip;
                    CmdHandler.connect(getApplicationContext(), ip, new Callback() {
                        @Override
                        public void handle(String response) {
                            handleConnect(0, response);
                        }
                    });
                }
            }
        });

        dialog.show();

        // 读取缓存地址
        serverip = Utils.getSharedPref(getApplicationContext(),"serverip");
        // The dialog is already showing at this point; if the saved IP answers with a supported
        // model, handleConnect with type 1 closes it.
        if(serverip.length() > 0 && Utils.ipCheck(serverip)){
            CmdHandler.connect(getApplicationContext(), serverip, new Callback() {
                @Override
                public void handle(String response) {
                    handleConnect(1, response);
                }
            });
        }

        // 建立功能列表
        GridView gview = this.findViewById(R.id.toolsgrid);
        int size = gridimg.length;
        ArrayList<HashMap<String, Object>> gridlists = new ArrayList<HashMap<String, Object>>();
        for(int i = 0; i < size; i++){
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("ItemImage", gridimg[i]);
            item.put("ItemText", gridtext[i]);
            gridlists.add(item);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, gridlists, R.layout.grid_item,
                new String[]{
                        "ItemImage", "ItemText"
                },
                new int[]{
                        R.id.gridimg, R.id.gridtext
                });
        gview.setAdapter(simpleAdapter);
        gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tile 0 opens the camera in "visible" mode, tile 4 sends the reset command, and
                // tile 5 clears the saved preferences (including the IP) and reopens the dialog.
                // Tiles 1 to 3 do nothing.
                if(position == 0){
                    Intent it = new Intent(MainActivity.this, CameraActivity.class);
                    it.putExtra("funcType", "visible");     // 有形幕布
                    startActivity(it);
                } else if(position == 4) {
                    CmdHandler.resetKST();
                } else if(position == 5){
                    Utils.clearSharedPref(MainActivity.this.getApplicationContext());
                    dialog.show();
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
    }

    /**
     * type 0 means a manual connect and type 1 an automatic one; mode is the raw response text. An
     * unsupported model shows a toast and leaves the dialog open.
     */
    void handleConnect(int type, String mode){
        Log.d(TAG, "response: "+mode);
        if (mode.equals("synsepalum_Y")) {
            Utils.setSharedPref(MainActivity.this, "modal", "synsepalum_Y");
        }else if (mode.equals("mangosteen_W1")) {
            Utils.setSharedPref(MainActivity.this, "modal", "mangosteen_W1");
        }else{
            Utils.toastInfo(handler, 1, "不支持此机型");

            return;
        }
        if (type == 0) {
            dialog.dismiss();
            Utils.toastInfo(handler, 1, "已连接到"+serverip);
        } else if (type == 1){
            dialog.dismiss();
            Utils.toastInfo(handler, 1, "已自动连接"+serverip);
        }
    }

    static {
        // Loads the library that provides CmdHandler.calcImageInJNI; this runs when MainActivity's
        // class is initialized.
        System.loadLibrary("native-lib");
    }
}
