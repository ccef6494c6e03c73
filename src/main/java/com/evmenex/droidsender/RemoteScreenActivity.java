package com.evmenex.droidsender;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

/**
 * Screen that shows the remote screen; while it plays, the mark (doodle) commands that arrive as
 * broadcasts go through its view to the mark handler ("cmd,param" as message 24597).
 */
public class RemoteScreenActivity extends Activity {
    public SDNativeView sDNativeView;
    public boolean CURSOR_DIRECT_MODE = false;
    public boolean CURSOR_DIRECT_MODE_SAVED = false;
    public boolean mMarkScreenMode = false;
    private boolean playing = false;

    public static class SDNativeView extends View {
        public Handler mReceiver;

        public SDNativeView(Context ctx) {
            super(ctx);
            setBackgroundColor(Color.BLACK);
            mReceiver = SenderApplication.getInstance().mainHandler;
        }

        /** Posts the command "cmd,param" to the receiver. */
        public void pc(Handler receiver, String cmd, String param) {
            if (receiver != null) receiver.obtainMessage(24597, cmd + "," + param).sendToTarget();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sDNativeView = new SDNativeView(this);
        setContentView(sDNativeView);
        SenderApplication.RemoteScreenCtx = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        playing = true;
    }

    @Override
    protected void onPause() {
        playing = false;
        super.onPause();
    }

    public boolean is_Playing2() {
        return playing;
    }

    @Override
    protected void onDestroy() {
        if (SenderApplication.RemoteScreenCtx == this) SenderApplication.RemoteScreenCtx = null;
        super.onDestroy();
    }
}
