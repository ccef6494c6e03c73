/*
 * Holds process-wide state for the sender app and routes messages between the background
 * delegates, the sender service and the registered screens. Screens store a context and a Handler
 * in the static fields, and each send_ method posts its code to the tab screen's handler only when
 * both are set, first removing any pending message with that code. mainHandler takes device-list,
 * volume, mirroring, screen-capture and mark events, updates the shared lists and static flags,
 * and forwards results to whichever screens are registered. The play-list methods share
 * currMeidaList and its positions under mediaMutex, and step through the list by posting play
 * requests.
 */
package com.evmenex.droidsender;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.lxj.matisse.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.evmenex.droidsender.delegate.DelegateSmb;
import com.evmenex.droidsender.delegate.DelegateStorage;
import com.evmenex.droidsender.delegate.DelegateUPnP;
import com.evmenex.droidsender.delegate.Global;
import com.evmenex.droidsender.delegate.SortManager;
import com.evmenex.droidsender.utils.Config;
import com.evmenex.video.DoodleWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.evdelix.dmc.DLNA_DeviceData;

/**
 * Most state is static, so every instance, including one made by getInstance, sees the same
 * contexts, handlers, delegates and volume values. The device lists, the media list, its positions
 * and mainHandler belong to each instance.
 */
public class SenderApplication extends Application {
    /**
     * Nothing in this class assigns these Ctx/Handler pairs. Every send_ method and most
     * forwarding cases in mainHandler check both members of a pair for null, so a screen that is
     * not registered simply receives nothing.
     */
    public static Object HomeTabActivityCtx = null;
    public static Handler HomeTabActivityHandler = null;
    /**
     * send_updateNewVersionRequest sleeps in 100 ms steps until this becomes true, with no
     * timeout. Its calling thread stays blocked until some other code sets the flag.
     */
    public static boolean loadwelcome_finish = false;
    /**
     * Set to true by send_updateNewVersionRequest before it starts waiting, so the flag is already
     * visible while the post is still pending.
     */
    public static boolean newVersionFound = false;

    public static Object HomeCtx = null;
    public static Handler HomeHandler = null;

    public static Object Home1Ctx = null;
    public static Handler Home1Handler = null;

    public static Object Home2Ctx = null;
    public static Handler Home2Handler = null;

    public static Object SettingActivityCtx = null;
    public static Handler SettingActivityHandler = null;

    public static Object SenderServiceCtx = null;
    public static Object RemoteScreenCtx = null;
    public static Object RemoteControlCtx = null;
    public static Object DoodleViewCtx = null;

    public static String brc_package;
    public static String brc_class;

    /**
     * Read by mainHandler case 28673 to put the file name into the play-failure toast; when it is
     * null, that case shows nothing.
     */
    public static Global.DirentObj cur_play_obj = null;
    /**
     * After the Samba service starts (case 20484), each address here is handed to
     * smb.addManualIpAddr on a separate thread.
     */
    public static ArrayList<String> SambaIpList = new ArrayList<>();
    public static HashMap<String, String> DmrPasswdMap = new HashMap<String, String>();

    public static HashMap<String, String> SmbUnameMap = new HashMap<String, String>();
    public static HashMap<String, String> SmbPasswdMap = new HashMap<String, String>();
    public static HashMap<String, Integer> PlayHistoryMap = new HashMap<String, Integer>();
    public static int PlayHistoryCount = 30;

    /**
     * Current volume and range. Case 4100 replaces the current value unless arg1 is 0, and case
     * 4101 replaces the maximum and step and recentres the current value.
     */
    public static int dev_Volume = 50;
    public static int dev_VolumeMax = 100;
    public static int dev_VolumeMin = 0;
    public static int dev_VolumeStep = 1;

    public static final int START_BTPERM = 21;
    public static final int START_LOCPERM = 22;

    public static final int START_AUDIOPERM = 23;
    public static final int START_MDSHOW = 24;

    /**
     * These loop-mode values equal the device-list codes 4097 to 4099 in mainHandler. That switch
     * uses literal numbers, so the two sets of codes are unrelated.
     */
    public static final int LOOP_NONE = 4097;
    public static final int LOOP_DIRECTORY = 4098;
    public static final int LOOP_SINGLE = 4099;
    public static int LOOP_MODE = LOOP_NONE;

    public static final int LOADING_FINISH = 14;
    public static final int LOADING_FINISH2 = 15;
    /**
     * Posted to the tab handler by case 4098 when the remembered renderer is missing from a new
     * list while play_State is not 0.
     */
    public static final int GOTO_STOPPED = 16;

    /**
     * Set in onCreate to the instance the platform creates. getInstance constructs a plain
     * instance only if it is still null.
     */
    public static SenderApplication app = null;
    /**
     * Holds the last non-null context given to any get...Serv method. Toasts, the debug dialog,
     * broadcasts and the service start in case 20486 all use it.
     */
    public static Context mContext;
    /**
     * Case 24591 decrements this each time it runs, whether or not the service context is set.
     * Nothing in this class increments it.
     */
    public static int pendingRequest = 0;

    /**
     * The delegates are created lazily by the getters and shared through these statics. Cases
     * 4098, 20483 and 28680 dereference upnp, and 20484 dereferences smb, without a null check, so
     * the matching getter must run before those messages arrive.
     */
    static DelegateSmb smb = null;
    static DelegateStorage storage = null;
    static DelegateUPnP upnp = null;

    /**
     * These are the what codes that the send_ methods post to the tab handler. Codes 14 to 16 are
     * used by the loading and stop constants above.
     */
    public static final int PLAYER_SHOW = 1;
    public static final int PLAYER_PLAY = 2;
    public static final int PLAYER_SEEK = 3;
    public static final int PLAYER_PAUSE = 4;
    public static final int PLAYER_RESUME = 5;
    public static final int PLAYER_STOP = 6;
    public static final int PLAYER_UPDATE_STATE = 7;
    public static final int PLAYER_UPDATE_TIME = 8;
    public static final int PLAYER_UPDATE_VOLUME = 9;
    public static final int PLAYER_UPDATE_PASSWORD = 10;
    public static final int PLAYER_LOOPPLAY = 11;
    public static final int PLAYER_UI_SHOW = 12;
    public static final int PLAYER_UI_HIDE = 13;
    public static final int PLAYER_WIFI_NOTCONNECT = 17;
    public static final int PLAYER_WIFI_CONNECTED = 18;
    public static final int PLAYER_PKG_UPDATE = 19;
    public static final int PLAYER_OPEN_DOC = 20;

    /**
     * Gates Samba list notifications to Home2. Case 8193 forwards only while the count is 0, and
     * case 8197 forwards only when it is above 0 and then increments it. The first 8197 therefore
     * forwards nothing and ends the forwarding from 8193.
     */
    private int smb_RefreshCount = 0;
    /**
     * The getters return these lists themselves, not copies, so callers see them being cleared and
     * refilled by mainHandler. dmrList may start with a header entry that dmsList and smbList
     * never have.
     */
    List<Global.DeviceObj> dmrList = new ArrayList<>();
    List<Global.DeviceObj> dmsList = new ArrayList<>();
    List<Global.DeviceObj> smbList = new ArrayList<>();
    List<Global.DirentObj> currMeidaList = new ArrayList<>();

    /**
     * The hostname of the renderer chosen in case 4098, or "" when there is none. It is also used
     * in the play-failure toast.
     */
    private String currDMRname = "";
    /**
     * Index into currMeidaList of the item now playing, and the index where the list was entered.
     * Both are -1 when the chosen item was filtered out or absent.
     */
    private int currMediaPos = 0;
    private int startMediaPos = 0;
    /**
     * Guards currMeidaList and both positions in addPlayList, playNext and playPrevious.
     */
    private Object mediaMutex = new Object();
    /**
     * Holds the debug dialog now on screen, so that a new call or the YES button can close it and
     * clear the reference.
     */
    private static AlertDialog dialogDebug = null;

    /**
     * Creates the UPnP delegate only when a context is supplied. A call with null either returns
     * the existing instance or returns null. Any non-null context also replaces mContext, so the
     * latest caller's context wins.
     */
    public synchronized DelegateUPnP getDMRUpnp(Context ctx) {
        if (ctx != null) mContext = ctx;
        if(upnp == null) {
            if(ctx != null) {
                upnp = new DelegateUPnP();
            }
        }
        return upnp;
    }

    /**
     * Unlike getDMRUpnp, this creates the Samba delegate even when ctx is null. A null context
     * leaves mContext unchanged.
     */
    public synchronized DelegateSmb getSmbServ(Context ctx) {
        if (ctx != null) mContext = ctx;
        if(smb == null) {
            smb = new DelegateSmb();
        }
        return smb;
    }

    /**
     * Creates the storage delegate on first call whatever ctx is. A non-null ctx replaces
     * mContext.
     */
    public synchronized DelegateStorage getStorageServ(Context ctx) {
        if (ctx != null) mContext = ctx;
        if(storage == null) {
            storage = new DelegateStorage();
        }
        return storage;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes getInstance return this platform-created instance instead of building its own.
        app = this;
    }

    public List<Global.DeviceObj> getSmbList() {
        return smbList;
    }

    public List<Global.DeviceObj> getDmrList() {
        return dmrList;
    }

    public List<Global.DeviceObj> getDmsList() {
        return dmsList;
    }

    /**
     * Returns the instance recorded in onCreate. If none has been recorded yet, it constructs one
     * directly; that object never runs onCreate and gets its own empty lists.
     */
    public static SenderApplication getInstance() {
        if (app == null) {
            app = new SenderApplication();
        }
        return app;
    }

    public List<Global.DirentObj> getCurrMediaList() {
        return currMeidaList;
    }

    /**
     * These three helpers read the shared Global.play_State: 2 counts as playing, 3 as paused and
     * 0 as stopped.
     */
    public static boolean is_State_Playing() {
        return Global.play_State == 2;
    }

    public static boolean is_State_Paused() {
        return Global.play_State == 3;
    }

    public static boolean is_State_Stopped() {
        return Global.play_State == 0;
    }

    /**
     * The new password travels in msg.obj. Removing earlier PLAYER_UPDATE_PASSWORD messages first
     * means only the latest pending password reaches the screen.
     */
    public static void send_updatePasswordRequest(String new_password) {
        Message msg = Message.obtain();
        msg.obj = new_password;
        msg.what = PLAYER_UPDATE_PASSWORD;
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_UPDATE_PASSWORD);
            HomeTabActivityHandler.sendMessage(msg);
        }
    }

    /**
     * Sets the flag first, then waits for the welcome load to finish before telling the tab
     * screen. The sleep loop runs on the caller's thread.
     */
    public static void send_updateNewVersionRequest() {
        newVersionFound = true;
        while(!loadwelcome_finish) Global.do_sleep(100);
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_PKG_UPDATE);
            HomeTabActivityHandler.sendEmptyMessage(PLAYER_PKG_UPDATE);
        }
    }

    public static void send_showRequest() {
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_SHOW);
            HomeTabActivityHandler.sendEmptyMessage(PLAYER_SHOW);
        }
    }

    public static void send_updateStateRequest() {
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_UPDATE_STATE);
            HomeTabActivityHandler.sendEmptyMessage(PLAYER_UPDATE_STATE);
        }
    }

    /**
     * arg1 carries the current time and arg2 the total. A burst of updates collapses to the newest
     * because any pending one is removed first.
     */
    public static void send_updateTimeRequest(int cur_t, int tot_t) {
        Message msg = Message.obtain();
        msg.arg1 = cur_t;
        msg.arg2 = tot_t;
        msg.what = PLAYER_UPDATE_TIME;
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_UPDATE_TIME);
            HomeTabActivityHandler.sendMessage(msg);
        }
    }

    /**
     * An empty pathName is what the download thread in send_playRequest2 sends when fetching the
     * document failed.
     */
    public static void send_openDoc(String pathName) {
        Message msg = Message.obtain();
        msg.obj = pathName;
        msg.what = PLAYER_OPEN_DOC;
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_OPEN_DOC);
            HomeTabActivityHandler.sendMessage(msg);
        }
    }

    /**
     * Posts a play request for one entry, or for a built-in mirroring entry when dir_obj is null.
     * It does nothing unless the native library is loaded and SenderService.isa() is nonzero.
     */
    public static void send_playRequest(Context ctx, Global.DirentObj dir_obj, int rot) {
        if (!Global.jni2Loaded) return;
        if (SenderService.isa() == 0) return;
        Message msg = Message.obtain();
        msg.what = PLAYER_PLAY;
        // The mirroring entry uses a fixed URI and a label that is "Mirroring" in exported-lib
        // mode and a string resource otherwise. This is the only path here where ctx is used, so
        // ctx must be non-null when dir_obj is null.
        if (dir_obj == null) {
            dir_obj = (new Global()).new DirentObj(4, 2
                    , Global.EXPORTED_LIB_MODE ? "Mirroring" : ctx.getString(R.string.ds_mirroring)
                    , "http://droidsender/AirPinMirroring"
                    , -1L, false, 0L, "", null);
            msg.obj = dir_obj;
        } else {
            // The handler gets a clone, so later changes to the caller's object do not reach the
            // queued message.
            msg.obj = dir_obj.clone2();
        }
        // The rotation is stored globally even when no tab handler is registered and nothing is
        // posted.
        Global.imageRotation = rot;

        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_PLAY);
            HomeTabActivityHandler.sendMessage(msg);
        }
    }

    /**
     * Opens an entry on this device instead of sending it to a renderer. Format 16 entries go to
     * the document viewer path; any other format is handed to an external app through an
     * ACTION_VIEW intent. Every exception is swallowed, so a failure simply does nothing.
     */
    public static void send_playRequest2(Context ctx, Global.DirentObj dir_obj, int rot) {
        // Unlike send_playRequest, this proceeds when the native library is not loaded at all, and
        // stops only when it is loaded and isa() returns 0.
        if (Global.jni2Loaded && SenderService.isa() == 0) return;
        if (dir_obj == null) return;
        if (upnp == null) return;
        // Both branches need the resolved URI and MIME text, so a null result from the UPnP
        // delegate ends the call.
        Global.PlaybackObj playbackObj = upnp.getContentUriInfo(dir_obj, true);
        if (playbackObj == null) return;
        Log.i(Global.LOGTAG, "LocalPlay: " + playbackObj.res_uri + " | " +
                playbackObj.res_meta + "\n");
        try {
            if (dir_obj.fmt == 16) {
                String weburi = playbackObj.res_uri;
                int pos = weburi.lastIndexOf(".");
                // A URI with no dot at all is ignored here, before the tab screen is notified.
                if (pos < 0) return;
                // Message 24576 goes out before the document is opened or downloaded. Unlike the
                // send_ methods, this line has no null check, so a null handler throws, and the
                // outer catch ends the call.
                HomeTabActivityHandler.sendEmptyMessage(24576);
                // Type 3 entries are opened from their own path; the others are downloaded first.
                if (dir_obj.type == 3) {
                    send_openDoc(dir_obj.pathname);
                } else {
                    final String url = weburi;
                    final int dot = pos > url.lastIndexOf('/') ? pos : url.length();
                    final String filename = dir_obj.filename;
                    // Download the remote document to the sdcard and open the local copy
                    new Thread() {
                        public void run() {
                            String respname = "";
                            long res;
                            try {
                                // The local name is the current milliseconds plus everything from
                                // the last dot, lowercased. Example: ".../Report.PDF" at 12345 ms
                                // becomes sdcardPath + "/12345.pdf". Any text after the last dot,
                                // including a query, is kept as part of the name; a dot before the
                                // last '/' (one of the host's) gives no extension.
                                respname = Global.sdcardPath + "/"
                                        + System.currentTimeMillis()
                                        + url.substring(dot).toLowerCase();
                                // The result is treated as success only when positive. The chmod
                                // makes the saved file readable; its failure is ignored, so a
                                // download that succeeds is still opened.
                                res = Global.doHttpRequest(null, "GET", "", url, "", null, null, "", 0, 0L, 1, respname);
                                try {
                                    Global.do_chmod(respname);
                                } catch (Exception ignored) {}
                            } catch (Exception ignored) {
                                res = 0L;
                            }
                            // An empty name is sent when the request failed, threw, or left no
                            // file behind. send_openDoc is still called, so the screen always
                            // hears back.
                            if(res <= 0 || !(new File(respname)).exists()) respname = "";
                            send_openDoc(respname);
                        }
                    }.start();
                    // Returns at once; the download thread posts its own PLAYER_OPEN_DOC when
                    // done.
                    return;
                }
            } else {
                String weburi = playbackObj.res_uri;
                String mime = playbackObj.res_meta;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(weburi);
                // Local files are shared through the app's FileProvider, with authority package
                // name plus ".myfilesProvider", instead of a raw file URI. The provider must be
                // declared with that authority.
                if (dir_obj.type == 3) {
                    File file = new File(dir_obj.pathname);
                    data = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".myfilesProvider", file);
                }
                intent.setDataAndType(data, mime);
                // On Android N and later, when the target SDK is O or above, read permission is
                // granted to every activity that can handle the intent, not only to the one the
                // user picks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && ctx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    List<ResolveInfo> resInfoList = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        ctx.grantUriPermission(packageName, data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                // If no app can handle the intent, the exception is caught and nothing is shown.
                ctx.startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts with a one-second delay after removing any pending seek, so rapid seeks collapse. For
     * example, seeks to 10, 20 and 30 within a second leave only 30, delivered one second after
     * the last call.
     */
    public static void send_seekRequest(int seek_t) {
        Message msg = Message.obtain();
        msg.arg1 = seek_t;
        msg.what = PLAYER_SEEK;
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_SEEK);
            HomeTabActivityHandler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * The new volume goes in arg1. A pending volume update is dropped first, so only the latest
     * value reaches the screen.
     */
    public static void send_updateVolumeRequest(int cur_vol) {
        Message msg = Message.obtain();
        msg.arg1 = cur_vol;
        msg.what = PLAYER_UPDATE_VOLUME;
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_UPDATE_VOLUME);
            HomeTabActivityHandler.sendMessage(msg);
        }
    }

    public static void send_pauseRequest() {
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_PAUSE);
            HomeTabActivityHandler.sendEmptyMessage(PLAYER_PAUSE);
        }
    }

    public static void send_resumeRequest() {
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_RESUME);
            HomeTabActivityHandler.sendEmptyMessage(PLAYER_RESUME);
        }
    }

    /**
     * Like the other argument-free requests below, this replaces any pending message with the same
     * code by a single fresh one.
     */
    public static void send_stopRequest() {
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_STOP);
            HomeTabActivityHandler.sendEmptyMessage(PLAYER_STOP);
        }
    }

    public static void send_loopPlayRequest() {
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_LOOPPLAY);
            HomeTabActivityHandler.sendEmptyMessage(PLAYER_LOOPPLAY);
        }
    }

    public static void send_showPlayerRequest() {
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_UI_SHOW);
            HomeTabActivityHandler.sendEmptyMessage(PLAYER_UI_SHOW);
        }
    }

    public static void send_hidePlayerRequest() {
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_UI_HIDE);
            HomeTabActivityHandler.sendEmptyMessage(PLAYER_UI_HIDE);
        }
    }

    public static void send_wifiNotConnect() {
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_WIFI_NOTCONNECT);
            HomeTabActivityHandler.sendEmptyMessage(PLAYER_WIFI_NOTCONNECT);
        }
    }

    public static void send_wifiConnected() {
        if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
            HomeTabActivityHandler.removeMessages(PLAYER_WIFI_CONNECTED);
            HomeTabActivityHandler.sendEmptyMessage(PLAYER_WIFI_CONNECTED);
        }
    }

    /**
     * Replaces the play list with only the entries of format 8, 4 or 2 from list, then marks
     * dir_obj as both current and start. The old list is cleared even when list is null; in that
     * case the positions keep their previous values.
     */
    public void addPlayList(List<Global.DirentObj> list, Global.DirentObj dir_obj) {
        synchronized (mediaMutex) {
            currMeidaList.clear();
            if (list == null) return;
            for (Global.DirentObj obj : list) {
                if (obj.fmt != 8 && obj.fmt != 4
                        && obj.fmt != 2)
                    continue;
                currMeidaList.add(obj);
            }
            // indexOf relies on the entries' equality. If dir_obj was filtered out or is absent,
            // both positions become -1.
            currMediaPos = currMeidaList.indexOf(dir_obj);
            startMediaPos = currMediaPos;
        }
    }

    /**
     * Advances one step with wrap-around and posts that entry. Example with 3 items and start 1:
     * calls move to 2, then 0, then 1. With looplock the third call returns false, because the
     * position is back at the start. A start of -1 is never reached again, so looplock never stops
     * that list.
     */
    public boolean playNext(Context ctx, boolean looplock) {
        synchronized (mediaMutex) {
            if (currMeidaList.size() == 0) return false;
            currMediaPos++;
            if (currMediaPos > currMeidaList.size() - 1) {
                currMediaPos = 0;
            }
            if (currMediaPos == startMediaPos && looplock) {
                return false;
            }
            // The position moves and true is returned even when no tab screen is registered and
            // nothing is posted.
            if (HomeTabActivityCtx != null)
                send_playRequest(ctx, currMeidaList.get(currMediaPos), 0);
            return true;
        }
    }

    /**
     * Mirrors playNext backwards: below 0 wraps to the last index. Example with 3 items and start
     * 1: calls move to 0, then 2, then 1, and with looplock the third returns false. From -1 the
     * first step also wraps to the last index.
     */
    public boolean playPrevious(Context ctx, boolean looplock) {
        synchronized (mediaMutex) {
            if (currMeidaList.size() == 0) return false;
            currMediaPos--;
            if (currMediaPos < 0) {
                currMediaPos = currMeidaList.size() - 1;
            }
            if (currMediaPos == startMediaPos && looplock) {
                return false;
            }
            if (HomeTabActivityCtx != null)
                send_playRequest(ctx, currMeidaList.get(currMediaPos), 0);
            return true;
        }
    }


    public String getCurrDMRname() {
        return currDMRname;
    }

    public void setCurrDMRname(String currDMRname) {
        this.currDMRname = currDMRname;
    }

    /**
     * Created with the no-argument constructor during construction, so it uses the Looper of the
     * thread that builds this instance. All list and flag updates below therefore run on that
     * thread.
     */
    public Handler mainHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            // While the service is exiting, every message goes to the base handler and none of the
            // cases below runs.
            if (SenderService.serviceExiting) {
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case 4097:
                    // DMS device list update
                    dmsList.clear();
                    // The list arrives in msg.obj. It is copied into dmsList and sorted there, and
                    // an empty or null list leaves dmsList empty.
                    List<Global.DeviceObj> dmslist = (List<Global.DeviceObj>) msg.obj;
                    if(dmslist != null && dmslist.size() > 0) {
                        dmsList.addAll(dmslist);
                        SortManager.Sort(dmsList);
                    }
                    // A message being dispatched cannot be sent again, so a fresh copy is
                    // forwarded. The copy keeps the original what and obj, so Home1 receives the
                    // sender's list, not the sorted one.
                    Message tmp0 = new Message();
                    tmp0.copyFrom(msg);
                    if (Home1Ctx != null && Home1Handler != null) {
                        Home1Handler.sendMessage(tmp0);
                    }
                    break;
                case 4099:
                    if (Home1Ctx != null && Home1Handler != null) {
                        Message tmp = new Message();
                        tmp.copyFrom(msg);
                        Home1Handler.sendMessage(tmp);
                    }
                    break;
                case 4098:
                    // DMR device list update, merged with the manually known AirPin addresses
                    Message tmp1 = new Message();
                    tmp1.obj = "";
                    dmrList.clear();
                    List<Global.DeviceObj> dmrlist = (List<Global.DeviceObj>) msg.obj;
                    // Every address in the delegate's DmrIPAddrList becomes an extra device named
                    // "ATV[address]". Entries are appended to the list object carried in msg.obj,
                    // which is created when that was null.
                    for(int i=0;i<upnp.DmrIPAddrList.size();i++) {
                        String ip1 = upnp.DmrIPAddrList.get(i);
                        String dmr_name2 = "ATV[" + ip1 + "]";
                        String ip2 = ip1;
                        // An entry without a dot is treated as a code and converted with the value
                        // from SenderService.ia(). An empty or null result skips that entry.
                        if(ip1.lastIndexOf('.') < 0) {
                            ip2 = Global.getIpAddrFromIpCode(ip1, SenderService.ia());
                        }
                        if(ip2 != null && ip2.length() > 0) {
                            Log.i(Global.LOGTAG, "DLNA found DMR2: " + ip2 + "("+ dmr_name2 + ")");
                            DLNA_DeviceData dev2 = new DLNA_DeviceData(dmr_name2
                                    , DelegateUPnP.UUID_AirPin + "-beefdeadbeef"
                                    , ""
                                    , null
                                    , ip2
                                    , 1);
                            Global.DeviceObj dmrdevice2 = (new Global()).new DeviceObj(2
                                    , 2
                                    , dmr_name2
                                    , ip2
                                    , ""
                                    , false
                                    , dev2
                                    , "", "");
                            if(dmrlist == null) dmrlist = new ArrayList<>();
                            dmrlist.add(dmrdevice2);
                        }
                    }
                    if(dmrlist != null && dmrlist.size() > 0) {
                        // The header entry goes first in dmrList, except in exported-lib mode. It
                        // is not in dmrlist, so the search and indices below see only real
                        // devices.
                        Global.DeviceObj header = (new Global()).new DeviceObj(2
                                , 1
                                , Global.EXPORTED_LIB_MODE ? "" : getString(R.string.ds_dmr_header)
                                , ""
                                , ""
                                , false
                                , null
                                , "", "");
                        SortManager.Sort(dmrlist);
                        if(!Global.EXPORTED_LIB_MODE) {
                            dmrList.add(header);
                        }
                        dmrList.addAll(dmrlist);

                        // Looks up the remembered device by hostname. The first match wins, and an
                        // empty Config._LAST_DEVICE always counts as not found.
                        String lastDmr = Config._LAST_DEVICE;
                        boolean bLastdmrFound = false;
                        int iLastDmr = -1;
                        if(!lastDmr.equals("")) {
                            for(int j = 0; j < dmrlist.size(); j++) {
                                Global.DeviceObj dmrdev = dmrlist.get(j);
                                if(dmrdev != null && lastDmr.equals(dmrdev.hostname)) {
                                    iLastDmr = j;
                                    break;
                                }
                            }
                        }

                        bLastdmrFound = (iLastDmr >= 0);
                        // When the remembered device is gone, the tab screen is told to stop
                        // unless play_State is 0, and the current renderer is cleared in this
                        // class, the UPnP delegate and, when loaded, the native side.
                        if(!bLastdmrFound) {
                            if(Global.play_State != 0
                                    && HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
                                HomeTabActivityHandler.sendEmptyMessage(GOTO_STOPPED);
                            }
                            setCurrDMRname("");
                            upnp.SetCurrentDMR(null);
                            if(Global.jni2Loaded)
                            SenderService.smr("", "", 0);
                        }
                        else {
                            // When it is found, the same three places are pointed at it. The
                            // native call also gets its local IP and a 1 or 0 for the
                            // DeviceIsAirPin check.
                            int is_airpin_dmr = DelegateUPnP.DeviceIsAirPin(dmrlist.get(iLastDmr)) ? 1:0;
                            setCurrDMRname(dmrlist.get(iLastDmr).hostname);
                            upnp.SetCurrentDMR(dmrlist.get(iLastDmr));
                            if(Global.jni2Loaded)
                            SenderService.smr(dmrlist.get(iLastDmr).hostname, dmrlist.get(iLastDmr).localip, is_airpin_dmr);
                            tmp1.obj = dmrlist.get(iLastDmr).hostname;
                        }
                        // Reply 20481 carries the size of dmrList in arg1, which counts the header
                        // when one was added. For example, 2 devices give arg1 3 normally and 2 in
                        // exported-lib mode.
                        tmp1.what = 20481;
                        tmp1.arg1 = dmrList.size();
                    }
                    else {
                        setCurrDMRname("");
                        upnp.SetCurrentDMR(null);
                        if(Global.jni2Loaded)
                        SenderService.smr("", "", 0);
                        // With no devices at all, the current renderer is cleared and the reply is
                        // 20480 with arg1 0.
                        tmp1.what = 20480;
                        tmp1.arg1 = 0;
                    }

                    if (HomeTabActivityCtx != null && HomeTabActivityHandler != null) {
                        HomeTabActivityHandler.sendMessage(tmp1);
                    }
                    break;
                case 4100:
                    // A reported volume of 0 is ignored, so the last nonzero value is kept.
                    if (msg.arg1 != 0) dev_Volume = msg.arg1;
                    break;
                case 4101:
                    // arg1 is the maximum and arg2 the step. A maximum of 0 or less becomes 100,
                    // and the step is raised to at least a sixteenth of the range. Example: max
                    // 100, step 1 gives 100/16 = 6, so the step becomes 6 and the volume is reset
                    // to 50.
                    dev_VolumeMax = msg.arg1;
                    dev_VolumeStep = msg.arg2;
                    if (dev_VolumeMax <= 0) dev_VolumeMax = 100;
                    if (dev_VolumeStep < (dev_VolumeMax - dev_VolumeMin) / 16)
                        dev_VolumeStep = (dev_VolumeMax - dev_VolumeMin) / 16;
                    dev_Volume = dev_VolumeMax / 2;
                    break;
                case 20483:
                    // Starts UPnP with mContext and this handler, so the delegate's events come
                    // back into this switch.
                    upnp.StartService(mContext, mainHandler);
                    break;
                case 20484:
                    smb.StartService(mContext, mainHandler);
                    // The manual Samba addresses are added on a new thread, so those calls do not
                    // run on this handler's thread.
                    new Thread(){
                        public void run(){
                            if(SambaIpList != null && SambaIpList.size() > 0) {
                                for(int i=0;i<SambaIpList.size();i++) {
                                    smb.addManualIpAddr(SambaIpList.get(i));
                                }
                            }
                        }
                    }.start();
                    break;
                case 20486:
                    // Starts the service only when it is neither running nor exiting. On Android O
                    // and later with target O or above it must be a foreground-service start; any
                    // failure is ignored.
                    if (!SenderService.serviceExiting && !SenderService.servStarted) {
                        Intent servIntent = new Intent();
                        servIntent.setAction("com.evmenex.droidsender.SenderService");
                        servIntent.setPackage(mContext.getPackageName());
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                    && mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                                mContext.startForegroundService(servIntent);
                            } else {
                                mContext.startService(servIntent);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                case 8193:
                    // Samba device list update
                    TreeMap<String, Global.DeviceObj> newsholds = (TreeMap<String, Global.DeviceObj>) msg.obj;
                    smbList.clear();
                    if(newsholds != null && newsholds.size() > 0) {
                        Iterator<String> it = newsholds.keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            Global.DeviceObj obj = newsholds.get(key);
                            smbList.add(obj);
                        }
                        SortManager.Sort(smbList);
                    }
                    if (Home2Ctx != null && Home2Handler != null && smb_RefreshCount == 0)
                        Home2Handler.sendEmptyMessage(8193);
                    break;
                case 8195:
                case 8196:
                    if (Home2Ctx != null && Home2Handler != null) {
                        Message tmp = new Message();
                        tmp.copyFrom(msg);
                        Home2Handler.sendMessage(tmp);
                    }
                    break;
                case 8197:
                    // See smb_RefreshCount: this forwards 8193 to Home2 only after the first 8197,
                    // and then counts up.
                    if (Home2Ctx != null && Home2Handler != null && smb_RefreshCount > 0)
                        Home2Handler.sendEmptyMessage(8193);
                    smb_RefreshCount++;
                    break;
                case 8198:
                    // Asks the Samba delegate to rescan with an empty argument. Unlike the other
                    // delegate uses, this one checks for null.
                    if (smb != null) smb.RefreshServers("");
                    break;
                case 24597:
                    // Remote mark (doodle) commands: "cmd,value"
                    try {
                        // The text is split on commas into a command and a value. Example:
                        // "marksetpen,col=255" gives the command "marksetpen" and the value
                        // "col=255". Text after a second comma is dropped, and any failure, such
                        // as a null obj, is only logged.
                        String progressStr2 = (String) msg.obj;
                        String[] paraStrings2 = progressStr2.split(",");
                        String cmd = paraStrings2[0];
                        String val = "";
                        if (paraStrings2.length > 1) val = paraStrings2[1];
                        if (cmd.toLowerCase().equals("markstart")) {
                            // Creates the drawing window if absent, switches the service into mark
                            // event mode when the native side is loaded, and sets the flag that
                            // every later mark command except markend requires.
                            if(DoodleViewCtx == null) DoodleViewCtx = new DoodleWindow(mContext);
                            if(SenderServiceCtx != null && Global.jni2Loaded) {
                                ((SenderService)SenderServiceCtx).gie(0, SenderService.BUILD_FOR_RCMIRROR ? 1 : 0
                                        , SenderService.jni_dbgProxyMode, SenderService.jni_dbgLevel
                                        , SenderService.ServEventModeMark);
                            }
                            SenderService.remoteEventMarkMode = true;
                        }
                        else if (cmd.toLowerCase().equals("marksetpen")) {
                            if(SenderService.remoteEventMarkMode && DoodleViewCtx != null) {
                                int oldPaintColor = ((DoodleWindow)DoodleViewCtx).mDoodleView.mPaintColor;
                                int oldPaintWidth = ((DoodleWindow)DoodleViewCtx).mDoodleView.mPaintWidth;
                                int newPaintColor = oldPaintColor;
                                int newPaintWidth = oldPaintWidth;
                                // Everything after "col=" or "wid=" is parsed with the old color
                                // or width as the fallback, and both setters are then called, even
                                // when neither key is present.
                                if(val.indexOf("col=") >= 0) {
                                    String colorstr = val.substring(val.indexOf("col=") + 4);
                                    newPaintColor = Global.J_aoti(colorstr, oldPaintColor);
                                }
                                if(val.indexOf("wid=") >= 0) {
                                    String widthstr = val.substring(val.indexOf("wid=") + 4);
                                    newPaintWidth = Global.J_aoti(widthstr, oldPaintWidth);
                                }
                                ((DoodleWindow)DoodleViewCtx).setDrawColor(newPaintColor);
                                ((DoodleWindow)DoodleViewCtx).setDrawWidth(newPaintWidth);
                            }
                        }
                        else if (cmd.toLowerCase().equals("marksettype")) {
                            if(SenderService.remoteEventMarkMode && DoodleViewCtx != null) {
                                DoodleWindow.DoodleView.MODE oldType = ((DoodleWindow)DoodleViewCtx).mDoodleView.mMode;
                                DoodleWindow.DoodleView.GRAPH_TYPE oldGraph = ((DoodleWindow)DoodleViewCtx).mDoodleView.mCurrentGraphType;
                                DoodleWindow.DoodleView.MODE newType = oldType;
                                DoodleWindow.DoodleView.GRAPH_TYPE newGraph = oldGraph;

                                if(val.indexOf("type=") >= 0) {
                                    String typestr = val.substring(val.indexOf("type=") + 5);
                                    // Matching is by lowercase prefix in this order, so
                                    // "rectangle" selects RECT. "doodle" changes only the mode and
                                    // keeps the current graph type, and an unknown type changes
                                    // nothing.
                                    if(typestr.toLowerCase().startsWith("rect")) {
                                        newType = DoodleWindow.DoodleView.MODE.GRAPH_MODE;
                                        newGraph = DoodleWindow.DoodleView.GRAPH_TYPE.RECT;
                                    }
                                    else if(typestr.toLowerCase().startsWith("oval")) {
                                        newType = DoodleWindow.DoodleView.MODE.GRAPH_MODE;
                                        newGraph = DoodleWindow.DoodleView.GRAPH_TYPE.OVAL;
                                    }
                                    else if(typestr.toLowerCase().startsWith("arrow")) {
                                        newType = DoodleWindow.DoodleView.MODE.GRAPH_MODE;
                                        newGraph = DoodleWindow.DoodleView.GRAPH_TYPE.ARROW;
                                    }
                                    else if(typestr.toLowerCase().startsWith("line")) {
                                        newType = DoodleWindow.DoodleView.MODE.GRAPH_MODE;
                                        newGraph = DoodleWindow.DoodleView.GRAPH_TYPE.LINE;
                                    }
                                    else if(typestr.toLowerCase().startsWith("direct_line")) {
                                        newType = DoodleWindow.DoodleView.MODE.GRAPH_MODE;
                                        newGraph = DoodleWindow.DoodleView.GRAPH_TYPE.DIRECT_LINE;
                                    }
                                    else if(typestr.toLowerCase().startsWith("doodle")) {
                                        newType = DoodleWindow.DoodleView.MODE.DOODLE_MODE;
                                    }
                                }
                                // The setters run only for values that actually changed.
                                if(newType != oldType) {
                                    ((DoodleWindow)DoodleViewCtx).mDoodleView.setMode(newType);
                                }
                                if(newGraph != oldGraph) {
                                    ((DoodleWindow)DoodleViewCtx).mDoodleView.setGraphType(newGraph);
                                }
                            }
                        }
                        else if (cmd.toLowerCase().equals("markback")) {
                            if(SenderService.remoteEventMarkMode && DoodleViewCtx != null)
                            ((DoodleWindow)DoodleViewCtx).revertPath();
                        }
                        else if (cmd.toLowerCase().equals("markclear")) {
                            if(SenderService.remoteEventMarkMode && DoodleViewCtx != null)
                            ((DoodleWindow)DoodleViewCtx).clearPath();
                        }
                        else if (cmd.toLowerCase().equals("markend")) {
                            // Destroys the window whether or not mark mode was on, then restores
                            // the normal event mode and clears the flag.
                            if(DoodleViewCtx != null) {
                                ((DoodleWindow)DoodleViewCtx).destroyView();
                                DoodleViewCtx = null;
                            }
                            if(SenderServiceCtx != null && Global.jni2Loaded) {
                                ((SenderService)SenderServiceCtx).gie(0, SenderService.BUILD_FOR_RCMIRROR ? 1 : 0
                                        , SenderService.jni_dbgProxyMode, SenderService.jni_dbgLevel
                                        , SenderService.ServEventMode);
                            }
                            SenderService.remoteEventMarkMode = false;
                        }
                    } catch (Exception e) {
                        Log.i(Global.LOGTAG, "[DDVW]ex=" + e.toString());
                    }
                    break;
                case 24596:
                    try {
                        // Draw events in msg.obj are applied only while mark mode is on and the
                        // window exists; a wrong object type is silently ignored.
                        if(SenderService.remoteEventMarkMode && DoodleViewCtx != null) {
                            ((DoodleWindow)DoodleViewCtx).draw((DoodleWindow.DrawEvent) msg.obj);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 20487:
                    // Each arg1/arg2 pair selects a toast. In exported-lib mode the text is empty,
                    // and displayToast2 shows nothing anyway. Pairs not listed here do nothing.
                    if (msg.arg1 == 101 && msg.arg2 == -10) {
                        displayToast2(2, Global.EXPORTED_LIB_MODE ? "" : getString(com.pelraren.superapp.R.string.ds_mirror_err_10));
                    } else if (msg.arg1 == 101 && msg.arg2 == -13) {
                        if(!SenderService.BUILD_FOR_RCMIRROR)
                        displayToast2(2, Global.EXPORTED_LIB_MODE ? "" : getString(R.string.ds_mirror_err_13));
                    } else if (msg.arg1 == 101 && msg.arg2 == -14) {
                        displayToast2(2, Global.EXPORTED_LIB_MODE ? "" : getString(com.pelraren.superapp.R.string.ds_mirror_err_14));
                    } else if (msg.arg1 == 101 && msg.arg2 == -15) {
                        displayToast2(2, Global.EXPORTED_LIB_MODE ? "" : getString(com.pelraren.superapp.R.string.ds_mirror_err_15));
                        // After this error the audio capability is probed again on
                        // ICE_CREAM_SANDWICH and later when Global.checkSU() is true, and the
                        // settings screen is told to refresh with 24580.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Global.checkSU()) {
                            SenderService.isMirrorAudioSupport = SenderService.as(Global.checkSU() ? 1:0, Build.VERSION.SDK_INT, SenderService.AUDIO_DETECTFN);
                        }
                        if (SettingActivityCtx != null && SettingActivityHandler != null)
                            SettingActivityHandler.sendEmptyMessage(24580);
                    } else if (msg.arg1 == 101 && msg.arg2 == -16) {
                        displayToast2(2, Global.EXPORTED_LIB_MODE ? "" : getString(R.string.ds_mirror_err_16));
                        // The flinger capability is probed again only from GINGERBREAD_MR1 up to,
                        // but not including, LOLLIPOP, followed by the same settings refresh.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            SenderService.isMirrorFlingerSupport = SenderService.fs(Global.checkSU() ? 1 : 0, Build.VERSION.SDK_INT, SenderService.FLINGER_DETECTFN);
                        }
                        if (SettingActivityCtx != null && SettingActivityHandler != null)
                            SettingActivityHandler.sendEmptyMessage(24580);
                    } else if (msg.arg1 == 102) {
                        send_BroadcastWithValue("com.evmenex.airplaydmr.action.REMOTEMIRROR_START", null, null);
                        if(SenderService.mainActivityDestroyed) {
                            Context c = (Context)msg.obj;
                            Intent itStartApp = new Intent(c, HomeTabActivity.class);
                            itStartApp.putExtra("displaymsg", Global.EXPORTED_LIB_MODE ? "" : getString(R.string.ds_remote_mirror_start));
                            c.startActivity(itStartApp);
                        }
                    } else if (msg.arg1 == 103 && msg.arg2 == -12) {
                        send_BroadcastWithValue("com.evmenex.airplaydmr.action.REMOTEMIRROR_END", null, null);
                        displayToast2(2, Global.EXPORTED_LIB_MODE ? "" : getString(R.string.ds_remote_mirror_end));
                    }
                    break;
                case 24591:
                    if (SenderServiceCtx != null) {
                        SenderService serv = (SenderService) SenderServiceCtx;
                        serv.start_ScreenCapture(msg.arg1, msg.arg2);
                    }
                    // The capture start gets arg1 and arg2, and the counter drops even when no
                    // service context is set.
                    pendingRequest--;
                    break;
                case 24592:
                    if (SenderApplication.HomeTabActivityCtx != null) {
                        // In exported-lib mode the request is handed to the tab handler as message
                        // 24592; otherwise the activity's RequestScreenCapture is called directly.
                        if(Global.EXPORTED_LIB_MODE) {
                            if(HomeTabActivityHandler != null) {
                                HomeTabActivityHandler.removeMessages(24592);
                                HomeTabActivityHandler.sendEmptyMessage(24592);
                            }
                        }
                        else {
                            ((HomeTabActivity) SenderApplication.HomeTabActivityCtx).RequestScreenCapture();
                        }
                    }
                    break;
                case 24593:
                    if (SenderServiceCtx != null) {
                        SenderService serv = (SenderService) SenderServiceCtx;
                        serv.stop_ScreenCapture(true);
                    }
                    break;
                case 28673:
                    // The toast reads filename, a resource string, the current renderer name, then
                    // a closing resource string.
                    if(cur_play_obj != null) {
                        displayToast2(2, cur_play_obj.filename
                                + (Global.EXPORTED_LIB_MODE ? "" : getString(com.pelraren.superapp.R.string.ds_play_failed_on))
                                + currDMRname
                                + (Global.EXPORTED_LIB_MODE ? "" : getString(com.pelraren.superapp.R.string.ds_play_failed_end)));
                    }
                    break;
                case 24582:
                    // For this and the similar status toasts below, arg1 of 0 suppresses the
                    // toast, except for 24584, which always shows.
                    if(msg.arg1 != 0) displayToast2(8, Global.EXPORTED_LIB_MODE ? "" : getString(R.string.ds_upnp_init));
                    break;
                case 24583:
                    if(msg.arg1 != 0) displayToast2(8, Global.EXPORTED_LIB_MODE ? "" : getString(R.string.ds_upnp_ready));
                    break;
                case 24586:
                    if(msg.arg1 != 0) displayToast2(8, Global.EXPORTED_LIB_MODE ? "" : getString(R.string.ds_mirror_started));
                    // On mirror start both capabilities are probed again under the same SDK
                    // conditions as case 20487, and the settings screen is refreshed.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Global.checkSU()) {
                        SenderService.isMirrorAudioSupport = SenderService.as(Global.checkSU() ? 1:0, Build.VERSION.SDK_INT, SenderService.AUDIO_DETECTFN);
                    }
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        SenderService.isMirrorFlingerSupport = SenderService.fs(Global.checkSU() ? 1 : 0, Build.VERSION.SDK_INT, SenderService.FLINGER_DETECTFN);
                    }
                    if (SettingActivityCtx != null && SettingActivityHandler != null) {
                        SettingActivityHandler.sendEmptyMessage(24580);
                        // mirrorServFirstStarted is static, so 24590 reaches the settings screen
                        // only on the first mirror start while that screen is registered.
                        if(!SenderService.mirrorServFirstStarted) {
                            SenderService.mirrorServFirstStarted = true;
                            SettingActivityHandler.sendEmptyMessage(24590);
                        }
                    }
                    break;
                case 24584:
                    displayToast2(8, Global.EXPORTED_LIB_MODE ? "" : getString(R.string.ds_upnp_failed));
                    break;
                case 24585:
                    if(msg.arg1 != 0) displayToast2(8, Global.EXPORTED_LIB_MODE ? "" : getString(R.string.ds_mirror_stopped));
                    break;
                case 24587:
                    if(msg.arg1 != 0) displayToast2(8, Global.EXPORTED_LIB_MODE ? "" : getString(R.string.ds_mirror_restarted));
                    // Unlike case 24586, the audio probe also runs on Android Q and later with
                    // target Q or above, even when Global.checkSU() is false.
                    if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q)
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Global.checkSU())) {
                        SenderService.isMirrorAudioSupport = SenderService.as(Global.checkSU() ? 1:0, Build.VERSION.SDK_INT, SenderService.AUDIO_DETECTFN);
                    }
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        SenderService.isMirrorFlingerSupport = SenderService.fs(Global.checkSU() ? 1 : 0, Build.VERSION.SDK_INT, SenderService.FLINGER_DETECTFN);
                    }

                    if (SettingActivityCtx != null && SettingActivityHandler != null)
                        SettingActivityHandler.sendEmptyMessage(24580);
                    break;
                // Codes 28674 to 28677 relay to the matching send_ methods, which only post when
                // the tab screen is registered.
                case 28674:
                    send_showRequest();
                    break;
                case 28675:
                    send_updateStateRequest();
                    break;
                case 28676:
                    send_updateTimeRequest(msg.arg1, msg.arg2);
                    break;
                case 28677:
                    send_updatePasswordRequest((String) msg.obj);
                    break;
                case 28678:
                    if (SettingActivityCtx != null && SettingActivityHandler != null)
                        SettingActivityHandler.sendEmptyMessage(24580);
                    break;
                case 28679:
                    // A new name that differs from a non-null previous one first destroys the
                    // existing Bluetooth service with false. A null obj leaves everything
                    // unchanged.
                    if (msg.obj != null) {
                        if (SenderService.BT_ServName != null && !SenderService.BT_ServName.equals((String) msg.obj))
                            SenderService.BT_DoDestroyService(false);
                        SenderService.BT_ServName = (String) msg.obj;
                    }
                    break;
                case 28680:
                    // Starts UPnP playback only while not exiting and play_State is 1.
                    if (!SenderService.serviceExiting && Global.play_State == 1)
                        upnp.DoUpnpPlay();
                    break;
            }
        }
    };

    /**
     * Nothing is shown without a context or in exported-lib mode. Otherwise the text is shown with
     * the given type and Global.durationNormal.
     */
    public static void displayToast2(int type, String text) {
        if(mContext == null) return;

        if(Global.EXPORTED_LIB_MODE) return;
        SenderToast.Show(mContext, type, false, text, Global.durationNormal);
    }

    public static void debugOutByDialog(final String dbgmsg) {
        // Closes any dialog still open, so at most one debug dialog is shown at a time.
        if(dialogDebug != null) {
            dialogDebug.cancel();
            dialogDebug.dismiss();
            dialogDebug = null;
        }
        if(mContext != null && dbgmsg != null) {
            // The dialog is built on mContext. Its YES button closes it and clears the static
            // reference, so the next call does not try to close it again.
            dialogDebug = new AlertDialog.Builder(mContext).setTitle("DEBUG")
                    .setMessage(dbgmsg)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogDebug.cancel();
                            dialogDebug.dismiss();
                            dialogDebug = null;
                            SensorsDataAutoTrackHelper.trackDialog(dialogInterface, i);
                        }
                    }).create();
            dialogDebug.show();
        }
    }

    /**
     * Returns 1 once the broadcast is sent, and 0 when this is not the RCMIRROR build or when
     * sending throws, for example with a null mContext.
     */
    public static int send_BroadcastWithValue(String action, String value_key, String str_value) {
        if (!SenderService.BUILD_FOR_RCMIRROR) return 0;

        try {
            Intent intent = new Intent(action);
            // The extra is added only for a non-empty key. The intent is sent to a specific
            // component only when both brc_package and brc_class are set; otherwise it goes to any
            // registered receiver.
            if (value_key != null && value_key.length() > 0) {
                intent.putExtra(value_key, str_value);
            }
            if(brc_package != null && brc_class != null)
            intent.setClassName(brc_package, brc_class);
            mContext.sendBroadcast(intent);
            return 1;
        } catch (Exception ignored) {
        }

        return 0;
    }
}
