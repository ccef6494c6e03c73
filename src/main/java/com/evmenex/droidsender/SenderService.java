/*
 * Holds the screen capture and the HTTP server that streams it to renderers. The consent result
 * reaches confirm_ScreenCapture, which obtains the MediaProjection and replays any mirror restart
 * that was waiting for consent. start_ScreenCapture feeds a virtual display into an ImageReader
 * whose listener keeps only the newest frame in lastFrame. requestRestartMirrorService and msp
 * create and stop the MirrorServer under servLock. Each client connection gets its own thread,
 * which sends lastFrame, scaled and JPEG-encoded, as FLV video tags about five times a second.
 * Most state is static and shared by the activity, the service instance and these threads;
 * progress reaches the application's handler through post.
 */
package com.evmenex.droidsender;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.evmenex.droidsender.delegate.Global;
import com.evmenex.droidsender.utils.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The sender's service: it holds the screen capture (MediaProjection, given through the consent
 * screen) and the mirror stream server that renderers pull the screen from. The encoder of the
 * original is native; here the server is a plain stand-in that sends the captured frames as JPEG
 * video tags of an FLV stream, guarded by the password that cd() sets.
 */
public class SenderService extends Service {
    /**
     * While true, requestRestartMirrorService stops any running server but does not start another;
     * SelfRestart sets it back to false.
     */
    public static boolean serviceExiting = false;
    public static boolean servStarted = false;
    public static boolean mainActivityDestroyed = false;
    public static boolean mirrorServStarted = false;
    public static boolean mirrorServFirstStarted = false;
    public static boolean remoteEventMarkMode = false;
    /** Build that is remote-controlled by another app through broadcasts. */
    public static boolean BUILD_FOR_RCMIRROR = false;
    public static int jni_dbgProxyMode = 0;
    public static int jni_dbgLevel = 0;
    public static final int ServEventMode = 1;
    public static final int ServEventModeMark = 2;
    public static final String AUDIO_DETECTFN = "audio_capture";
    public static final String FLINGER_DETECTFN = "flinger_capture";
    public static boolean isMirrorAudioSupport = false;
    public static boolean isMirrorFlingerSupport = false;
    public static String BT_ServName = null;

    /**
     * Defaults until something else sets them; confirm_ScreenCapture reports them with 24591, and
     * encodeFrame uses them for the frame it sends before any capture arrives.
     */
    public static int mScreenWidth = 720;
    public static int mScreenHeight = 1280;
    public static int mDensityDPI = 320;
    public static int mScreenRotation = 0;
    public static boolean mUsbEnabled = false;
    public static boolean mUsbDataRunning = false;
    public static boolean mUsbInitDone = false;

    /**
     * Typed as Object and cast to MediaProjectionManager where used; preset_ScreenCapture fills it
     * and must run before confirm_ScreenCapture or RequestScreenCapture.
     */
    public static Object mMediaProjectionManager = null;
    public static MediaProjection mMediaProjection = null;
    public static Object mVirtualDisplay = null;
    public static Config _config = new Config(null);

    /** Token that control broadcasts (SenderReceiver) must carry as "accessid". */
    public static class UpdateInfo {
        /**
         * A random token made once per process, when _update is first created.
         */
        public String ID = UUID.randomUUID().toString();
    }

    public static UpdateInfo _update = new UpdateInfo();

    // Capture consent and the stream server
    private static int mResultCode = 0;
    /**
     * Kept together with mResultCode so save_ScreenCapture can write the consent into the saved
     * state and preset_ScreenCapture can replay it.
     */
    private static Intent mResultData = null;
    private static boolean captureGranted = false;
    /**
     * Set when a restart found no consent; confirm_ScreenCapture then repeats the restart with
     * pendingStartId.
     */
    private static boolean restartPending = false;
    private static int pendingStartId = 0;
    /**
     * Serialises creating and stopping the server between restart threads and msp, so at most one
     * MirrorServer is stored at a time.
     */
    private static final Object servLock = new Object();
    private static MirrorServer mirrorServer = null;
    /**
     * Checked per connection by MirrorServer.stream; an empty value lets every request through.
     */
    private static String mirrorPassword = "";
    /** Encoder mode: 1 high, 2 normal, 3 low picture quality. */
    public static int encMode = 2;
    /** Input event mode set by gie: ServEventMode, or ServEventModeMark while marking. */
    public static int eventMode = ServEventMode;
    private static String dmrHost = "", dmrIp = "";
    /**
     * Written by the ImageReader listener and read by every stream thread; volatile makes each new
     * bitmap visible to them.
     */
    private static volatile Bitmap lastFrame = null;
    private ImageReader imageReader = null;

    /**
     * Sends a message to the application's main handler; when the application is not yet set, the
     * message is silently dropped.
     */
    private static void post(int what, int arg1, int arg2, Object obj) {
        SenderApplication app = SenderApplication.app;
        if (app == null) return;
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        app.mainHandler.sendMessage(msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SenderApplication.SenderServiceCtx = this;
        servStarted = true;
        Global.jni2Loaded = true;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder b;
            // Android 8.0 and later need a notification channel before a foreground notification
            // can be posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel("droidsender", Global.RES_service_notify_name, NotificationManager.IMPORTANCE_LOW));
                b = new Notification.Builder(this, "droidsender");
            } else {
                b = new Notification.Builder(this);
            }
            b.setContentTitle(Global.RES_app_name).setContentText(Global.RES_service_notify_info)
                    .setSmallIcon(Global.RES_app_icon != 0 ? Global.RES_app_icon : android.R.drawable.ic_media_play);
            // A failure here is only logged, and the service then keeps running without a
            // foreground notification.
            startForeground(1, b.build());
        } catch (Exception e) {
            Log.i(Global.LOGTAG, "startForeground: " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it; the app has to start it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passes false, so the display and reader are released but the projection and its consent
        // survive the service.
        stop_ScreenCapture(false);
        if (SenderApplication.SenderServiceCtx == this) SenderApplication.SenderServiceCtx = null;
        servStarted = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The sender library's activation state (send_playRequest needs it non-zero). No activation
     * exists in this build, so it answers 0: not activated. The mirror path does not pass here.
     */
    public static int isa() {
        return 0;
    }

    /** Local address the stream is served on. */
    public static String ia() {
        return Global.getLocalIpAddr(dmrIp);
    }

    /** The renderer the mirror stream goes to. */
    public static void smr(String host, String ip, int isAirPin) {
        dmrHost = host == null ? "" : host;
        dmrIp = ip == null ? "" : ip;
        Log.i(Global.LOGTAG, "mirror renderer: " + dmrHost + " " + dmrIp + " airpin=" + isAirPin);
    }

    /** Playback capture of app audio exists from Android 10; with root, from 4.0. */
    public static boolean as(int su, int sdk, String fn) {
        // Example: su 0 with sdk 28 gives false, su 1 with sdk 19 gives true, and sdk 29 gives
        // true whatever su is; fn is not used.
        return sdk >= 29 || (su == 1 && sdk >= 14);
    }

    /** SurfaceFlinger capture needs root on Android 2.3 to 4.4. */
    public static boolean fs(int su, int sdk, String fn) {
        // Example: su 1 with sdk 19 gives true, but sdk 21 or any sdk without root gives false.
        return su == 1 && sdk >= 10 && sdk < 21;
    }

    public static void BT_DoDestroyService(boolean b) {
        Log.i(Global.LOGTAG, "BT service " + BT_ServName + " ended");
    }

    /** Input event mode of the remote side: normal or mark (doodle). */
    public void gie(int a, int rcMirror, int proxyMode, int dbgLevel, int mode) {
        eventMode = mode;
    }

    public static void preset_ScreenCapture(Context ctx, Bundle saved) {
        mMediaProjectionManager = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        _config = new Config(ctx);
        encMode = Config._ENC_MODE;
        // Restores the saved consent only when no projection exists yet, so a live projection is
        // not replaced on recreation.
        if (saved != null && mMediaProjection == null && saved.getParcelable("mp_data") != null) {
            confirm_ScreenCapture(saved.getInt("mp_code"), (Intent) saved.getParcelable("mp_data"));
        }
    }

    public static void save_ScreenCapture(Bundle out) {
        if (out != null && mResultData != null) {
            out.putInt("mp_code", mResultCode);
            out.putParcelable("mp_data", mResultData);
        }
    }

    /** The consent screen's result: the projection is taken and capture starts. */
    public static void confirm_ScreenCapture(int resultCode, Intent data) {
        mResultCode = resultCode;
        mResultData = data;
        try {
            mMediaProjection = ((MediaProjectionManager) mMediaProjectionManager).getMediaProjection(resultCode, data);
        } catch (Exception e) {
            Log.i(Global.LOGTAG, "getMediaProjection: " + e);
        }
        // Opens the path in requestRestartMirrorService that creates a server instead of asking
        // for consent again.
        captureGranted = true;
        SenderApplication.pendingRequest++;
        // Reports the current capture size to the application's handler in arg1 and arg2.
        post(24591, mScreenWidth, mScreenHeight, null);
        // Cleared before the replay, so a second consent result does not start a second restart.
        if (restartPending) {
            restartPending = false;
            requestRestartMirrorService(0, pendingStartId);
        }
    }

    public void start_ScreenCapture(int w, int h) {
        // Does nothing until a projection exists or when either size is zero or negative.
        if (mMediaProjection == null || w <= 0 || h <= 0) return;
        try {
            // Releases any earlier display and reader first, so repeated calls do not leave an old
            // virtual display writing into a stale surface.
            stop_ScreenCapture(false);
            imageReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                public void onImageAvailable(ImageReader r) {
                    Image img = r.acquireLatestImage();
                    if (img == null) return;
                    Image.Plane p = img.getPlanes()[0];
                    ByteBuffer buf = p.getBuffer();
                    // The width comes from rowStride / pixelStride because rows may be padded.
                    // Example: with rowStride 2944 and pixelStride 4 the bitmap is 736 wide for a
                    // 720-pixel frame, and copyPixelsFromBuffer then fills it exactly.
                    Bitmap b = Bitmap.createBitmap(p.getRowStride() / p.getPixelStride(), img.getHeight(), Bitmap.Config.ARGB_8888);
                    b.copyPixelsFromBuffer(buf);
                    img.close();
                    // Only the newest frame is kept; acquireLatestImage has already dropped older
                    // ones.
                    lastFrame = b;
                }
            }, new Handler());
            // The virtual display renders into the reader's surface at the capture size and
            // mDensityDPI, so every new screen image ends up in the listener above.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("droidsender", w, h, mDensityDPI,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        } catch (Exception e) {
            Log.i(Global.LOGTAG, "start_ScreenCapture: " + e);
        }
    }

    public void stop_ScreenCapture(boolean release) {
        try {
            if (mVirtualDisplay != null) ((android.hardware.display.VirtualDisplay) mVirtualDisplay).release();
            if (imageReader != null) imageReader.close();
            // Only with release true is the projection stopped and the consent forgotten; after
            // that a new consent is needed before the server can start.
            if (release && mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
                captureGranted = false;
            }
        } catch (Exception ignored) {
        }
        mVirtualDisplay = null;
        imageReader = null;
    }

    /**
     * Restarts the mirror server on a worker thread (24585 when stopped, 24586 when started, each
     * with its string id). Without capture consent it asks for it first (24592) and starts once
     * confirm_ScreenCapture has it.
     */
    public static void requestRestartMirrorService(final int stopStrId, final int startStrId) {
        // The work runs on its own thread, so callers on the UI thread never block on servLock or
        // socket creation.
        new Thread("mirror-restart") {
            public void run() {
                synchronized (servLock) {
                    if (mirrorServer != null) {
                        mirrorServer.stop();
                        mirrorServer = null;
                        mirrorServStarted = false;
                        // 24585 is posted only when a server was actually stopped.
                        post(24585, stopStrId, 0, null);
                    }
                    // Checked after the old server is stopped, so a shutdown still stops it but
                    // starts nothing new.
                    if (serviceExiting) return;
                    if (!captureGranted) {
                        restartPending = true;
                        pendingStartId = startStrId;
                        // Asks the activity's handler path for consent with 24592;
                        // confirm_ScreenCapture later resumes with pendingStartId.
                        post(24592, 0, 0, null);
                        return;
                    }
                    try {
                        mirrorServer = new MirrorServer();
                        Global.jni2Loaded = true;
                        mirrorServStarted = true;
                        post(24586, startStrId, 0, null);
                    } catch (Exception e) {
                        // Creating the server socket failed; the failure is reported as 20487 with
                        // 101 and -10, and mirrorServStarted stays false.
                        post(20487, 101, -10, null);
                    }
                }
            }
        }.start();
    }

    /** Stops the mirror server. */
    public static void msp(int how) {
        // how is not used; unlike a restart, stopping here posts no message.
        synchronized (servLock) {
            if (mirrorServer != null) mirrorServer.stop();
            mirrorServer = null;
            mirrorServStarted = false;
        }
    }

    /** Encoder mode (picture quality) of the stream: 1 high, 2 normal, 3 low. */
    public static void sem(int mode) {
        encMode = mode;
    }

    /** URI of the mirror stream as served on siteIP. */
    public static String gsa(String siteIP) {
        MirrorServer s = mirrorServer;
        return s == null ? "" : "http://" + siteIP + ":" + s.port + "/AirPinMirroring.flv";
    }

    /** Protects the stream with the password (empty: none) and returns it for the renderer. */
    public static String cd(String password, int type) {
        // type is not used; null is stored as an empty password, which turns the check off.
        mirrorPassword = password == null ? "" : password;
        return mirrorPassword;
    }

    /** After an exit, puts the sender back to its first state after ms, so it can start again. */
    public static void SelfRestart(final int ms) {
        new Thread() {
            public void run() {
                // The reset waits ms first, so the shutdown steps queued before it can finish.
                Global.do_sleep(ms);
                msp(1);
                Global.play_State = 0;
                Global.user_Playing = 0;
                captureGranted = false;
                restartPending = false;
                try {
                    if (mMediaProjection != null) mMediaProjection.stop();
                } catch (Exception ignored) {
                }
                mMediaProjection = null;
                mVirtualDisplay = null;
                // Cleared last, so a restart request that sees serviceExiting false also sees the
                // reset state.
                serviceExiting = false;
            }
        }.start();
    }

    /** Wired mode: a USB accessory (the TV) is attached; its serial carries "btName@btMac". */
    public static void detectUsbDevice(Context ctx) {
        try {
            UsbAccessory[] acc = ((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).getAccessoryList();
            mUsbInitDone = true;
            // Reacts only to the first check that finds an accessory; mUsbDataRunning stays true
            // afterwards, so later calls do nothing.
            if (acc != null && acc.length > 0 && !mUsbDataRunning) {
                mUsbDataRunning = true;
                if (SenderApplication.HomeTabActivityHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = SenderApplication.START_BTPERM;
                    // Only the first accessory's serial is sent, and only if the activity's
                    // handler is registered.
                    msg.obj = acc[0].getSerial();
                    SenderApplication.HomeTabActivityHandler.sendMessage(msg);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** The frame sent next: the last captured one, else a black screen. */
    private static byte[] encodeFrame() {
        try {
            // Mode 1 keeps full size at JPEG quality 90, mode 3 quarters each side at quality 50,
            // and any other mode halves them at quality 70. Example: mode 2 turns a 720x1280 frame
            // into 360x640.
            int scale = encMode == 1 ? 1 : encMode == 3 ? 4 : 2;
            Bitmap src = lastFrame;
            if (src == null) src = Bitmap.createBitmap(Math.max(1, mScreenWidth), Math.max(1, mScreenHeight), Bitmap.Config.ARGB_8888);
            // Math.max keeps both sides at least 1, so a tiny source never asks for a zero-sized
            // bitmap.
            Bitmap b = Bitmap.createScaledBitmap(src, Math.max(1, src.getWidth() / scale), Math.max(1, src.getHeight() / scale), true);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, encMode == 1 ? 90 : encMode == 3 ? 50 : 70, bo);
            return bo.toByteArray();
        } catch (Exception e) {
            // On failure the frame is empty, and the stream loop still sends a tag that carries
            // only its one-byte video header.
            return new byte[0];
        }
    }

    /** HTTP server of the FLV mirror stream; one stream per renderer connection. */
    static class MirrorServer {
        final ServerSocket ss;
        final int port;

        MirrorServer() throws java.io.IOException {
            // Port 0 lets the system pick a free port; gsa reads it back from port.
            ss = new ServerSocket(0);
            port = ss.getLocalPort();
            Thread t = new Thread("mirror-server") {
                public void run() {
                    // accept fails once stop() closes the socket, and the loop then ends on the
                    // isClosed check.
                    while (!ss.isClosed()) {
                        try {
                            final Socket s = ss.accept();
                            new Thread() {
                                public void run() {
                                    stream(s);
                                }
                            }.start();
                        } catch (Exception ignored) {
                        }
                    }
                }
            };
            // A daemon thread does not keep the process alive.
            t.setDaemon(true);
            t.start();
        }

        void stop() {
            try {
                // Closing the socket also ends every streaming loop, because they all check
                // ss.isClosed().
                ss.close();
            } catch (Exception ignored) {
            }
        }

        private void stream(Socket s) {
            boolean started = false;
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                String req = r.readLine();
                String pwd = "";
                // Reads headers up to the blank line that ends them; the header name is matched
                // without regard to case, and substring(18) drops exactly "x-mirror-password:".
                for (String h; (h = r.readLine()) != null && h.length() > 0; ) {
                    if (h.toLowerCase().startsWith("x-mirror-password:")) pwd = h.substring(18).trim();
                }
                OutputStream out = s.getOutputStream();
                // Any request line that does not name the stream path gets 404 and the connection
                // is closed.
                if (req == null || !req.contains("/AirPinMirroring.flv")) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                    return;
                }
                if (mirrorPassword.length() > 0 && !mirrorPassword.equals(pwd)) {
                    out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                    return;
                }
                out.write("HTTP/1.1 200 OK\r\nContent-Type: video/x-flv\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                // FLV header (video only) and PreviousTagSize0
                out.write(new byte[]{'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0});
                out.flush();
                started = true;
                // 20487 with 102 tells the application a renderer is now pulling the stream.
                if (SenderApplication.mContext != null) post(20487, 102, 0, SenderApplication.mContext);
                // Timestamps count milliseconds from the first tag of this connection, so every
                // client starts at 0.
                long t0 = System.currentTimeMillis();
                while (!ss.isClosed()) {
                    byte[] jpg = encodeFrame();
                    // One extra byte for the FLV video header that precedes the JPEG data.
                    int size = jpg.length + 1;
                    int ts = (int) (System.currentTimeMillis() - t0);
                    ByteArrayOutputStream tag = new ByteArrayOutputStream();
                    // An 11-byte FLV tag header: type 9 (video), 24-bit data size, the low 24
                    // timestamp bits and then bits 24 to 31, and a stream id of 0. The final 0x11
                    // is the video header byte, marking a key frame with codec id 1 (JPEG).
                    tag.write(new byte[]{9, (byte) (size >> 16), (byte) (size >> 8), (byte) size,
                            (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, (byte) (ts >> 24), 0, 0, 0, 0x11});
                    tag.write(jpg);
                    // PreviousTagSize counts the 11-byte header plus the data. Example: a
                    // 20000-byte JPEG gives size 20001 and prev 20012.
                    int prev = size + 11;
                    tag.write(new byte[]{(byte) (prev >> 24), (byte) (prev >> 16), (byte) (prev >> 8), (byte) prev});
                    out.write(tag.toByteArray());
                    out.flush();
                    // Pauses 200 ms between tags, which gives about five frames a second per
                    // client.
                    Global.do_sleep(200);
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    s.close();
                } catch (Exception ignored) {
                }
                // The end is reported, as 20487 with 103 and -12, only for connections that got as
                // far as the stream headers.
                if (started) post(20487, 103, -12, null);
            }
        }
    }
}
