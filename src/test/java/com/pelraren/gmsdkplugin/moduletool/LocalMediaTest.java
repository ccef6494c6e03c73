package com.pelraren.gmsdkplugin.moduletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelraren.gmsdk.bean.send.VcontrolCmd;
import com.pelraren.gmsdk.connect.GMDeviceProxyFactory;
import com.pelraren.gmsdk.connect.IGMDeviceProxy;
import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.control.HttpServer;
import com.pelraren.gmsdkplugin.moduletool.activity.localsource.FileDetailActivity;
import com.pelraren.gmsdkplugin.moduletool.activity.localsource.LocalImageActivity;
import com.pelraren.gmsdkplugin.moduletool.activity.localsource.LocalSourceActivity;
import com.pelraren.gmsdkplugin.moduletool.activity.localsource.TransmissionFileActivity;
import com.pelraren.start.Screen;
import com.pelraren.start.TestPorts;
import com.pelraren.start.Waits;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.tv.TvStandIn;

/** The local-media screens as the app starts them, against the TV stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    /**
     * Shared by every test in the class. Its counters (such as `records`) carry over between
     * tests, so a test reads a baseline before acting instead of expecting a fixed value.
     */
    private static TvStandIn tv;
    /**
     * A new folder for each test. The `_data` paths stored in the provider point into it, so a
     * test can delete or re-date a file after it has been listed.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The MediaStore's provider: one SQLite table per media kind (video, audio, images, file). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set in `onCreate`. `connect` registers a new provider for each test, so every test
         * starts with empty tables and row ids counting from 1.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String t : new String[]{"video", "audio", "images", "file"}) {
                // All four tables get the same columns, so any projection the app asks for exists
                // in every kind. `is_music` defaults to 1, so only a row that sets it to 0 (the
                // ringtone below) is not music.
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                        + " artist TEXT, duration INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 1)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given URI with the new row id appended; `media()` reads that id back
            // with `getLastPathSegment`.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(1), null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * `delete` and `update` change nothing and report zero rows; the tests only insert and
         * query.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @BeforeClass
    public static void startTv() throws Exception {
        // The play URLs the tests expect all use host 127.0.0.1. This property holds the same
        // address for the whole class and is cleared again in `stopTv`.
        System.setProperty("gmsdkplugin.phoneIp", "127.0.0.1");
        TestPorts.free();
        tv = TvStandIn.start();
    }

    @AfterClass
    public static void stopTv() {
        tv.stop();
        TestPorts.clear();
        System.clearProperty("gmsdkplugin.phoneIp");
    }

    @Before
    public void connect() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IGMDeviceProxy proxy = GMDeviceProxyFactory.createDeviceProxy();
        // -1 means "no answer yet". Both callbacks store a state of 0 or more, which ends the
        // wait.
        AtomicInteger state = new AtomicInteger(-1);
        proxy.showAuthCode(new VcontrolCmd.AuthCode(1, "phone", "uid-media"), "127.0.0.1", b -> state.set(b.state));
        Waits.until(() -> state.get() >= 0);
        if (state.get() == 1) {
            // Reset so the next wait waits for the new answer, not the 1 already stored.
            state.set(-1);
            proxy.sendAuthCode(new VcontrolCmd.AuthCode(tv.shownCode(), "uid-media"), b -> state.set(b.state));
            Waits.until(() -> state.get() >= 0);
        }
        // Every test needs a live connection, so a failed pairing stops the test here.
        assertTrue(proxy.isConnectedToDevice());
    }

    /** a file of size bytes, put into the MediaStore table kind with the given columns */
    private long media(String kind, String path, int size, Object... columns) throws Exception {
        // The path is relative to the temporary root. Parent folders such as `Movies` or `DCIM`
        // are created as needed.
        File f = new File(dir.getRoot(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Only the length matters. For example, the 200000-byte report later shows as "195.3
            // KB" (200000 / 1024 ≈ 195.3).
            out.write(new byte[size]);
        }
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("_display_name", f.getName());
        // Columns come as name/value pairs and are stored as strings. For example, ("duration",
        // 65000) becomes duration="65000", which SQLite's INTEGER affinity stores as a number. An
        // odd count would index past the end.
        for (int i = 0; i < columns.length; i += 2) {
            v.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        Uri uri = Uri.parse("content://media/external/" + kind + (kind.equals("file") ? "" : "/media"));
        // A bare activity supplies the `ContentResolver`. The returned `_id` is the number the
        // tests expect in URLs such as `/audio-item-<id>`.
        return Long.parseLong(Robolectric.setupActivity(Activity.class).getContentResolver().insert(uri, v).getLastPathSegment());
    }

    private static List<String> texts(Activity a) {
        return Screen.texts(a.getWindow().getDecorView());
    }

    /**
     * A holder for a position off screen is null until the list scrolls and lays it out. So the
     * row is scrolled to, waited for, and only then clicked.
     */
    private static void tapRow(Activity a, int list, int position) {
        RecyclerView rv = a.findViewById(list);
        rv.scrollToPosition(position);
        Waits.until(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** the customPlay of the last 30200 message the TV got */
    private static JsonObject lastPlay() {
        // Walks from the newest message back. Messages without "msg" are skipped, and "msg"
        // carries JSON as a string, so it is parsed a second time.
        List<String> got = tv.received();
        for (int i = got.size() - 1; i >= 0; i--) {
            JsonObject o = JsonParser.parseString(got.get(i)).getAsJsonObject();
            if (o.has("msg")) {
                JsonObject cmd = JsonParser.parseString(o.get("msg").getAsString()).getAsJsonObject();
                if (cmd.get("cmd").getAsInt() == 30200) {
                    return cmd.getAsJsonObject("customPlay");
                }
            }
        }
        // Fails the test when no 30200 command arrived at all.
        throw new AssertionError("no 30200 message");
    }

    private static List<String> urls(JsonObject play) {
        List<String> out = new ArrayList<>();
        // URLs are kept in `playList` order, which the first test compares exactly.
        play.getAsJsonArray("playList").forEach(e -> out.add(e.getAsJsonObject().get("url").getAsString()));
        return out;
    }

    private static Activity next(Activity from) {
        // Robolectric removes this intent from the queue of started activities. A later call
        // therefore sees the next activity started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // Builds the started class with the same intent, so its extras reach it, and runs it
            // through setup.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void listsVideosAndMusicAndPlaysThemOnTheTv() throws Exception {
        // The dates 2, 1 and 0 put trip.mp4 on row 0. Its 65000 ms duration should show as "01:05"
        // (65 s is 1 min 5 s).
        long video = media("video", "Movies/trip.mp4", 10, "duration", 65000, "date_modified", 2);
        media("video", "Movies/old.mp4", 10, "duration", 1000, "date_modified", 1);
        media("video", "Movies.2020/clip", 10, "duration", 1000, "date_modified", 0);
        // Non-ASCII title and artist. "Apple" must still list before "北京", and "Ring" (`is_music`
        // 0) must not list at all.
        long beijing = media("audio", "Music/b.mp3", 10, "title", "北京", "artist", "歌手");
        long apple = media("audio", "Music/a.mp3", 10, "title", "Apple", "artist", "Band");
        media("audio", "Ringtones/r.ogg", 10, "title", "Ring", "is_music", 0);

        LocalSourceActivity screen = Robolectric.buildActivity(LocalSourceActivity.class).setup().get();
        Waits.until(() -> texts(screen).contains("trip.mp4"));
        assertTrue(texts(screen).containsAll(Arrays.asList("trip.mp4", "01:05", "old.mp4")));
        tapRow(screen, R.id.recycler_view_video_fragment_local_source, 0);
        // Consumes the activity started by the video tap, so the check at the end sees only the
        // one started later.
        next(screen);
        // What the TV plays ends with `/video-item-<id>#<local path>`.
        Waits.until(() -> String.valueOf(tv.playing()).endsWith("/video-item-" + video + "#" + new File(dir.getRoot(), "Movies/trip.mp4").getPath()));

        screen.findViewById(R.id.tv_tab_music).performClick();
        Waits.until(() -> texts(screen).contains("北京"));
        List<String> shown = texts(screen);
        assertFalse(shown.contains("Ring"));
        assertTrue(shown.indexOf("Apple") < shown.indexOf("北京"));
        // Row 1 is "北京", since "Apple" was just shown to come first.
        tapRow(screen, R.id.recycler_view_music_fragment_local_source, 1);
        Waits.until(() -> String.valueOf(tv.playing()).endsWith("/audio-item-" + beijing));
        // The play list holds both songs in on-screen order: Apple, then 北京.
        assertEquals(Arrays.asList("http://127.0.0.1:" + HttpServer.PORT + "/audio-item-" + apple,
                "http://127.0.0.1:" + HttpServer.PORT + "/audio-item-" + beijing), urls(lastPlay()));
        assertEquals("io.dcloud.PandoraEntry", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapThatLeavesExactly21SongsSendsThemAll() throws Exception {
        for (int i = 0; i < 30; i++) {
            // Thirty songs, song00 to song29, get ids 1 to 30 in a fresh table.
            media("audio", "Music/" + i + ".mp3", 1, "title", String.format("song%02d", i));
        }
        LocalSourceActivity screen = Robolectric.buildActivity(LocalSourceActivity.class, new Intent().putExtra("position", "1")).setup().get();
        Waits.until(() -> texts(screen).contains("song00"));
        // Row 9 is song09, whose id is 10 (the tenth insert). Rows 9 to 29 are 21 songs, the count
        // the last play command must carry.
        tapRow(screen, R.id.recycler_view_music_fragment_local_source, 9);
        Waits.until(() -> String.valueOf(tv.playing()).endsWith("/audio-item-10"));
        assertEquals(21, urls(lastPlay()).size());
    }

    @Test
    public void sendsChosenImagesAndADocumentWithProgressAndCloses() throws Exception {
        // Sizes 3000, 4000 and 5000 bytes. `images[0]` is 1.jpg and `images[2]` is 3.jpg.
        long[] images = {media("images", "DCIM/1.jpg", 3000), media("images", "DCIM/2.jpg", 4000), media("images", "DCIM/3.jpg", 5000)};
        for (int i = 1; i <= 3; i++) {
            // newest first on screen: 3.jpg, 2.jpg, 1.jpg
            assertTrue(new File(dir.getRoot(), "DCIM/" + i + ".jpg").setLastModified(1_600_000_000_000L + i * 60_000L));
        }
        // The document rows give the "PDF (1)" and "TXT (1)" counts waited for below.
        media("file", "Documents/report.pdf", 200000);
        media("file", "Documents/notes.txt", 10);
        TransmissionFileActivity start = Robolectric.buildActivity(TransmissionFileActivity.class).setup().get();
        Waits.until(() -> texts(start).containsAll(Arrays.asList("PDF (1)", "TXT (1)", "图片 (3)")));

        start.findViewById(R.id.tv_transmission_image).performClick();
        Activity pick = next(start);
        TextView all = pick.findViewById(R.id.tv_choose_all_title_bar);
        // Choose-all switches the label to "全不选", and a second click switches it back to "全选".
        all.performClick();
        assertEquals("全不选", all.getText().toString());
        all.performClick();
        assertEquals("全选", all.getText().toString());
        // Rows 0 and 2 are 3.jpg and 1.jpg. Two of three chosen keeps the label at "全选".
        tapRow(pick, R.id.recycler_view_file_local_image_activity, 0);
        tapRow(pick, R.id.recycler_view_file_local_image_activity, 2);
        assertEquals("全选", all.getText().toString());
        int records = (int) tv.state().get("records");
        pick.findViewById(R.id.tv_choose_title_bar).performClick();
        Waits.until(pick::isFinishing);
        JsonObject play = lastPlay();
        assertEquals(22, play.get("type").getAsInt());
        String base = "http://127.0.0.1:" + HttpServer.PORT + "/image-item-";
        List<String> sent = urls(play);
        // Sorted so the comparison does not depend on the order the images were sent.
        Collections.sort(sent);
        assertEquals(Arrays.asList(base + images[0] + "#" + dir.getRoot() + "/DCIM/1.jpg", base + images[2] + "#" + dir.getRoot() + "/DCIM/3.jpg"), sent);
        // One record for each of the two images. The progress view then reads "2/2".
        assertEquals(records + 2, tv.state().get("records"));
        assertEquals("2/2", ((TextView) pick.findViewById(R.id.tv_has_down_number)).getText().toString());

        start.findViewById(R.id.tv_transmission_pdf).performClick();
        Activity docs = next(start);
        assertTrue(texts(docs).containsAll(Arrays.asList("PDF", "report.pdf", "195.3 KB")));
        // The only document row. Choosing it selects all, so the label turns to "全不选".
        tapRow(docs, R.id.recycler_view_file_detail_activity, 0);
        assertEquals("全不选", ((TextView) docs.findViewById(R.id.tv_choose_all_title_bar)).getText().toString());
        docs.findViewById(R.id.tv_choose_title_bar).performClick();
        Waits.until(() -> ((TextView) docs.findViewById(R.id.downName)).getText().length() > 0);
        // The name is shown without its ".pdf" extension.
        assertEquals("report", ((TextView) docs.findViewById(R.id.downName)).getText().toString());
        Waits.until(docs::isFinishing);
        assertEquals(23, lastPlay().get("type").getAsInt());
        // The PDF adds a third record on top of the two images, and the success toast follows.
        assertEquals(records + 3, tv.state().get("records"));
        assertEquals("传输完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsAllVideosAndAChosenSongAndCloses() throws Exception {
        media("video", "Movies/v1.mp4", 2000, "date_modified", 2);
        media("video", "Movies/v2.mp4", 3000, "date_modified", 1);
        long song = media("audio", "Music/m.mp3", 1000, "title", "m");
        // Each screen below gets its own copy of this intent via `new Intent(send)`, adding only
        // its own position extra.
        Intent send = new Intent().putExtra("type", "transmissionFileActivity");
        LocalSourceActivity videos = Robolectric.buildActivity(LocalSourceActivity.class, new Intent(send).putExtra("position", "0")).setup().get();
        Waits.until(() -> texts(videos).contains("v2.mp4"));
        // Choose-all takes both videos, so the send carries two URLs with type 20.
        videos.findViewById(R.id.tv_choose_all_title_bar).performClick();
        assertEquals("全不选", videos.mTvChooseAllTitleBar.getText().toString());
        videos.findViewById(R.id.tv_choose_title_bar).performClick();
        Waits.until(videos::isFinishing);
        assertEquals(20, lastPlay().get("type").getAsInt());
        assertEquals(2, urls(lastPlay()).size());

        LocalSourceActivity music = Robolectric.buildActivity(LocalSourceActivity.class, new Intent(send).putExtra("position", "1")).setup().get();
        Waits.until(() -> texts(music).contains("m"));
        // Tapping the single song selects everything, so the label reads "全不选" as it did for
        // choose-all.
        tapRow(music, R.id.recycler_view_music_fragment_local_source, 0);
        assertEquals("全不选", music.mTvChooseAllTitleBar.getText().toString());
        music.findViewById(R.id.tv_choose_title_bar).performClick();
        Waits.until(music::isFinishing);
        JsonObject play = lastPlay();
        assertEquals(Arrays.asList(22, "com.pelraren.taihe"), Arrays.asList(play.get("type").getAsInt(), play.get("packageName").getAsString()));
        // One URL, ending with `#` and the file's local path.
        assertEquals(Collections.singletonList("http://127.0.0.1:" + HttpServer.PORT + "/audio-item-" + song + "#" + dir.getRoot() + "/Music/m.mp3"), urls(play));
    }

    @Test
    public void aSongReportedDoneTwiceCountsOnceSoTheScreenStaysForTheNextOne() throws Exception {
        media("audio", "Music/a.mp3", 1000, "title", "a");
        media("audio", "Music/b.mp3", 1000, "title", "b");
        LocalSourceActivity music = Robolectric.buildActivity(LocalSourceActivity.class,
                new Intent().putExtra("type", "transmissionFileActivity").putExtra("position", "1")).setup().get();
        Waits.until(() -> texts(music).contains("b"));
        tapRow(music, R.id.recycler_view_music_fragment_local_source, 0);
        tapRow(music, R.id.recycler_view_music_fragment_local_source, 1);
        // the TV reports a done twice, then fails b, which is gone
        assertTrue(new File(dir.getRoot(), "Music/b.mp3").delete());
        System.setProperty("tv.doneReports", "2");
        try {
            music.findViewById(R.id.tv_choose_title_bar).performClick();
            Waits.until(() -> "传输失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("tv.doneReports");
        }
        // Counting a's duplicate done only once leaves b outstanding, so the failure keeps the
        // screen open.
        assertFalse(music.isFinishing());
    }

    @Test
    public void previewOfAFolderShowsTheImageOnTheTvAndBackGoesToTheTv() throws Exception {
        media("images", "Pics/a.jpg", 10);
        long b = media("images", "Pics/b.jpg", 10);
        // a.jpg gets an old date, so b.jpg (just written) is newer and lands on row 0.
        assertTrue(new File(dir.getRoot(), "Pics/a.jpg").setLastModified(1_600_000_000_000L));
        // Opened and waited on before the folder screen, which is then built with an int position
        // 0, unlike the string positions used elsewhere.
        TransmissionFileActivity start = Robolectric.buildActivity(TransmissionFileActivity.class).setup().get();
        Waits.until(() -> texts(start).contains("图片 (2)"));
        LocalImageActivity folder = Robolectric.buildActivity(LocalImageActivity.class, new Intent().putExtra("position", 0)).setup().get();
        assertTrue(texts(folder).contains("Pics"));
        tapRow(folder, R.id.recycler_view_file_local_image_activity, 0);
        Waits.until(() -> String.valueOf(tv.playing()).endsWith("/image-item-" + b + "#" + dir.getRoot() + "/Pics/b.jpg"));
        // A dialog stays up on the phone while the TV shows the image.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Back is sent straight to the activity. The test then waits for a TV message carrying
        // action 40 and key 6.
        folder.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Waits.until(() -> tv.received().stream().anyMatch(m -> m.contains("\"action\":40") && m.contains("\"key\":6")));
    }

    @Test
    public void aFileGoneBeforeTheTvFetchesItFailsWithAToast() throws Exception {
        media("file", "Documents/gone.txt", 10);
        TransmissionFileActivity start = Robolectric.buildActivity(TransmissionFileActivity.class).setup().get();
        Waits.until(() -> texts(start).contains("TXT (1)"));
        // The file is deleted after it was counted, so the listing still has it but the TV cannot
        // fetch it.
        assertTrue(new File(dir.getRoot(), "Documents/gone.txt").delete());
        FileDetailActivity docs = Robolectric.buildActivity(FileDetailActivity.class, new Intent().putExtra("position", "4")).setup().get();
        tapRow(docs, R.id.recycler_view_file_detail_activity, 0);
        docs.findViewById(R.id.tv_choose_title_bar).performClick();
        Waits.until(() -> "传输失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(docs.isFinishing());

        // The same server answers 404 for a path that names no item.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HttpServer.PORT + "/nothing-here").openConnection();
        assertEquals(404, c.getResponseCode());
    }

    @Test
    public void serverAnswersByteRangesForPlayersThatSeek() throws Exception {
        long id = media("audio", "Music/s.mp3", 100, "title", "s");
        // The music screen is opened and listed before the item URL is requested.
        LocalSourceActivity screen = Robolectric.buildActivity(LocalSourceActivity.class, new Intent().putExtra("position", "1")).setup().get();
        Waits.until(() -> texts(screen).contains("s"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HttpServer.PORT + "/audio-item-" + id).openConnection();
        // An open-ended range from byte 90 of a 100-byte file.
        c.setRequestProperty("Range", "bytes=90-");
        assertEquals(206, c.getResponseCode());
        // Bytes 90 to 99 inclusive, out of 100, which is the 10 bytes read below.
        assertEquals("bytes 90-99/100", c.getHeaderField("Content-Range"));
        assertEquals(10, c.getInputStream().readAllBytes().length);
    }
}
