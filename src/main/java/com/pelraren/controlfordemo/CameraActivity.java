/*
 * Shows a live camera preview under a fixed frame view. The shutter button captures a JPEG and
 * hands it, with the frame's geometry, to CmdHandler.calcKST. The camera is opened in onResume,
 * bound to the preview surface in surfaceCreated and released in onPause. The Handler built in
 * onCreate is published as CmdHandler.sHandler, so code outside the activity can post toasts or
 * close the screen. With funcType "visible", CmdHandler.startKSTVisible runs once at creation.
 */
package com.pelraren.controlfordemo;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

/**
 * 相机界面 (有形幕布梯形校正): 预览上画绿色取景框, 拍照后计算梯形并发送到TV
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
    private Camera mCamera;
    private View mFrame;
    private String mFuncType;
    private String mDeviceMode;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        CmdHandler.initHardCode(this);
        mFuncType = getIntent().getStringExtra("funcType");
        mDeviceMode = getIntent().getStringExtra("productName");
        // The productName extra wins. Without it the value saved under "modal" is used, which is
        // an empty string when nothing was saved.
        if (mDeviceMode == null) {
            mDeviceMode = Utils.getSharedPref(this, "modal");
        }
        // what 1: 提示 "info"; what 2: 关闭相机界面
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Toast.makeText(getApplicationContext(), msg.getData().getString("info"), Toast.LENGTH_SHORT).show();
                } else if (msg.what == 2) {
                    finish();
                }
            }
        };
        // A static slot, so each new camera screen replaces whatever handler an earlier one left
        // there.
        CmdHandler.sHandler = handler;
        mFrame = findViewById(R.id.camera_frame);
        ((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
        findViewById(R.id.camera_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        findViewById(R.id.camera_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CurtainAlignmentDialog().showDialog(CameraActivity.this);
            }
        });
        findViewById(R.id.camera_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a finish listener is registered, as CurtainAlignmentManager does, this
                // button only sends "end_curtain_alignment" to it and does not call finish() here.
                // Without a listener it ends the session through CmdHandler.finishKST and closes
                // the screen itself.
                Callback listener = CmdHandler.sFinishCurtainAlignmentListener;
                if (listener != null) {
                    listener.handle("end_curtain_alignment");
                } else {
                    CmdHandler.finishKST();
                    finish();
                }
            }
        });
        if ("visible".equals(mFuncType)) {
            CmdHandler.startKSTVisible();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() takes the first back-facing camera; onPause gives it back while the screen
        // is hidden.
        mCamera = Camera.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    void takePicture() {
        // 取景框在预览中的位置: 左, 上, 右, 下, 预览宽, 预览高
        View preview = findViewById(R.id.camera_preview);
        // The edges are the frame's position within its parent. With the frame at 100,300,980,1500
        // over a 1080x1920 preview, the array is {100, 300, 980, 1500, 1080, 1920}. It is captured
        // at press time, before the picture arrives.
        final float[] capinfo = {mFrame.getLeft(), mFrame.getTop(), mFrame.getRight(), mFrame.getBottom(),
                preview.getWidth(), preview.getHeight()};
        // The third argument is the JPEG callback; the shutter and raw callbacks are null.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Utils.toastInfo(handler, 1, CmdHandler.startSKInfo);
                CmdHandler.calcKST(CameraActivity.this, handler, data, capinfo, mFuncType, mDeviceMode);
            }
        });
    }
}
