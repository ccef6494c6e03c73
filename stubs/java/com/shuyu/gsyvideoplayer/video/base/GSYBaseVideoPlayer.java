/*
 * Stand-in for the GSYVideoPlayer library's base player view (the library and its IJK decoder are
 * not served here). It plays nothing on screen: it opens the stream URL on a thread and reads it
 * while playing, and shows the URL, its state and the bytes read as text.
 */
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GSYBaseVideoPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_ERROR = 7;

    private final TextView stateView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String url;
    private String title;
    private volatile int state = CURRENT_STATE_NORMAL;
    private volatile long bytesRead;
    private volatile InputStream stream;
    private volatile int generation;

    public GSYBaseVideoPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        stateView = new TextView(context);
        stateView.setTextColor(Color.WHITE);
        addView(stateView);
    }

    /**
     * cacheWithPlay is ignored in this stub; the library caches the stream to disk while playing
     * when it is true.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        this.title = title;
        show();
        return true;
    }

    /** (re)opens the URL and reads it until paused or released */
    public void startPlayLogic() {
        stop();
        final String target = url;
        final int run = generation;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(target, run);
            }
        }, "gsy-player");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(String target, int run) {
        int end;
        try {
            URLConnection c = new URL(target).openConnection();
            c.setConnectTimeout(5000);
            InputStream in = c.getInputStream();
            synchronized (this) {
                if (run != generation) {
                    in.close();
                    return;
                }
                stream = in;
                state = CURRENT_STATE_PLAYING;
            }
            post();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytesRead += n;
            }
            end = CURRENT_STATE_NORMAL;
        } catch (IOException | RuntimeException e) {
            end = CURRENT_STATE_ERROR;
        }
        synchronized (this) {
            if (run == generation) {
                state = end;
            }
        }
        post();
    }

    /** ends the current reading; its thread then leaves the state alone */
    private synchronized void stop() {
        generation++;
        InputStream in = stream;
        stream = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void post() {
        main.post(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    private void show() {
        stateView.setText((title == null ? "" : title) + "\n" + url + "\nstate " + state + ", " + bytesRead + " bytes");
    }

    public GSYBaseVideoPlayer getCurrentPlayer() {
        return this;
    }

    public int getCurrentState() {
        return state;
    }

    public void onVideoPause() {
        state = CURRENT_STATE_PAUSE;
        stop();
        show();
    }

    /**
     * Empty in this stub, so playback stopped by onVideoPause never restarts; the library resumes
     * a paused video here.
     */
    public void onVideoResume() {
    }

    /**
     * Here release only stops the reading; the library's release also frees its decoder and player
     * resources.
     */
    public void release() {
        onVideoPause();
    }
}
