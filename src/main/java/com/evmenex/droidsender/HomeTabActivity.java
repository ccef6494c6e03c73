/*
 * Hosts the sender as its own app and wires the UI thread to the service and application. onCreate
 * restores any saved capture consent and publishes this activity and mHandler through
 * SenderApplication statics. mHandler turns message 24592 into the system consent screen.
 * onActivityResult hands that screen's result to SenderService.confirm_ScreenCapture. Message
 * 24581 starts a shutdown. onSaveInstanceState and preset_ScreenCapture together carry the consent
 * across recreation of the activity.
 */
package com.evmenex.droidsender;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.evmenex.droidsender.delegate.DelegateUPnP;
import com.evmenex.droidsender.delegate.Global;

/**
 * Main screen of the sender when it runs as its own app: it registers itself as the home tab,
 * starts UPnP and the service, asks for capture consent when the service needs it (24592) and
 * ends the sender on 24581.
 */
public class HomeTabActivity extends Activity {
    private static final int REQUEST_MEDIA_PROJECTION = 3;

    /**
     * Bound to the main looper, so messages posted from worker threads, such as the service's
     * restart thread, are handled on the UI thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 24592) {
                RequestScreenCapture();
            } else if (msg.what == 24581) {
                // Set before the worker starts, so a concurrent requestRestartMirrorService
                // returns without starting a new server; SelfRestart clears it again later.
                SenderService.serviceExiting = true;
                // The shutdown runs off the UI thread in this order: stop UPnP, stop the mirror
                // server, stop the service, then reset the shared state after 500 ms.
                new Thread() {
                    public void run() {
                        DelegateUPnP upnp = SenderApplication.getInstance().getDMRUpnp(HomeTabActivity.this);
                        if (upnp != null) upnp.StopService();
                        SenderService.msp(1);
                        stopService(new Intent(HomeTabActivity.this, SenderService.class));
                        SenderService.SelfRestart(500);
                    }
                }.start();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first, so a consent saved in the bundle is restored before anything asks for
        // capture.
        SenderService.preset_ScreenCapture(this, savedInstanceState);
        SenderApplication.HomeTabActivityCtx = this;
        SenderApplication.HomeTabActivityHandler = mHandler;
        SenderService.mainActivityDestroyed = false;
        String msg = getIntent().getStringExtra("displaymsg");
        if (msg != null && msg.length() > 0) Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        SenderApplication app = SenderApplication.getInstance();
        app.getDMRUpnp(this);
        app.mainHandler.sendEmptyMessage(20483);
        // Sent 100 ms after 20483, so the application's handler receives the two in that order.
        app.mainHandler.sendEmptyMessageDelayed(20486, 100);
    }

    public void RequestScreenCapture() {
        try {
            startActivityForResult(((MediaProjectionManager) SenderService.mMediaProjectionManager).createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        } catch (Exception e) {
            android.util.Log.i(Global.LOGTAG, "RequestScreenCapture: " + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused or cancelled consent is ignored, so captureGranted stays false and a mirror
        // restart that is waiting for consent keeps waiting.
        if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == RESULT_OK) {
            SenderService.confirm_ScreenCapture(resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SenderService.save_ScreenCapture(outState);
    }

    /** Tells the controlling app whether the mirror server is ready (RCMIRROR builds only). */
    public void SendMirrorReadyBroadcast(boolean ready) {
        SenderApplication.send_BroadcastWithValue("com.evmenex.airplaydmr.action.REMOTEMIRROR_READY", "ready", String.valueOf(ready));
    }

    @Override
    protected void onDestroy() {
        // Clears the statics only while they still point here, so a newer instance that has
        // already registered itself keeps its entries.
        if (SenderApplication.HomeTabActivityCtx == this) {
            SenderApplication.HomeTabActivityCtx = null;
            SenderApplication.HomeTabActivityHandler = null;
        }
        SenderService.mainActivityDestroyed = true;
        super.onDestroy();
    }
}
