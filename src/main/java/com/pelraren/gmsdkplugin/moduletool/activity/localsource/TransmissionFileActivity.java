/*
 * Shows the file-transfer menu: six document categories plus images, videos and music, each row
 * labelled with a count. Counts are first drawn from whatever GlobalConsts already holds. A pool
 * thread then rescans the MediaStore and posts new lists to the main thread, where they replace
 * GlobalConsts.files, mImgMap and mImgKeyList and the counts are redrawn. Image, video and music
 * rows open their screens with the "type" extra for sending; a document row passes only its
 * category index as "position".
 */
package com.pelraren.gmsdkplugin.moduletool.activity.localsource;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelraren.gmsdkplugin.R;
import com.pelraren.gmsdkplugin.moduletool.bean.file.ImageInfo;
import com.pelraren.gmsdkplugin.moduletool.constant.GlobalConsts;
import com.pelraren.gmsdkplugin.moduletool.utils.StringUtils;
import com.pelraren.gmsdkplugin.utils.LogUtil;
import com.pelraren.gmsdkplugin.utils.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * File transmission: the phone's documents (by type), images, videos and music, each opening the
 * screen that sends them to the TV. Scans documents and images into GlobalConsts on start.
 */
public class TransmissionFileActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "TransmissionFileActivity";
    private static final String TRANSMISSION = "transmissionFileActivity";
    /** Extensions of the categories 0 ppt, 1 pdf, 2 doc, 3 xls, 4 txt, 5 apk (FileDetailActivity's "position"). */
    private static final String[][] EXTENSIONS = {{"ppt", "pptx"}, {"pdf"}, {"doc", "docx"}, {"xls", "xlsx"}, {"txt"}, {"apk"}};
    /**
     * NAMES and ROWS line up with EXTENSIONS by index, so each index i gives one category's
     * extensions, label and row.
     */
    private static final int[] NAMES = {R.string.file_ppt_name, R.string.file_pdf_name, R.string.file_doc_name,
            R.string.file_xls_name, R.string.file_txt_name, R.string.file_apk_name};
    private static final int[] ROWS = {R.id.tv_transmission_ppt, R.id.tv_transmission_pdf, R.id.tv_transmission_doc,
            R.id.tv_transmission_xls, R.id.tv_transmission_txt, R.id.tv_transmission_apk};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_activity_transmission_file);
        ((TextView) findViewById(R.id.tv_title_center_new)).setText(R.string.wen_jian_chuan_shu);
        for (int id : new int[]{R.id.iv_return_title_bar, R.id.tv_transmission_image, R.id.tv_transmission_video, R.id.tv_transmission_music}) {
            findViewById(id).setOnClickListener(this);
        }
        for (int row : ROWS) {
            findViewById(row).setOnClickListener(this);
        }
        showCounts();
        // The scan runs off the main thread; its results reach GlobalConsts only through the
        // Handler post at the end of scan.
        ThreadPoolManager.getThreadPollProxy().execute(this::scan);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_return_title_bar) {
            finish();
        } else if (id == R.id.tv_transmission_image) {
            startActivity(new Intent(this, LocalImageActivity.class).putExtra("type", TRANSMISSION));
        } else if (id == R.id.tv_transmission_video || id == R.id.tv_transmission_music) {
            startActivity(new Intent(this, LocalSourceActivity.class).putExtra("type", TRANSMISSION)
                    .putExtra("position", id == R.id.tv_transmission_music ? "1" : "0"));
        } else {
            // A row's index in ROWS is the category number FileDetailActivity gets, so the pdf row
            // at index 1 sends "1".
            for (int i = 0; i < ROWS.length; i++) {
                if (ROWS[i] == id) {
                    startActivity(new Intent(this, FileDetailActivity.class).putExtra("position", String.valueOf(i)));
                }
            }
        }
    }

    private void showCounts() {
        for (int i = 0; i < ROWS.length; i++) {
            // GlobalConsts.files may hold fewer lists than there are categories, for example none
            // before any scan, and a missing list counts as 0.
            int count = GlobalConsts.files.size() > i ? GlobalConsts.files.get(i).size() : 0;
            ((TextView) findViewById(ROWS[i])).setText(getString(NAMES[i]) + " (" + count + ")");
        }
        int images = 0;
        for (List<ImageInfo> folder : GlobalConsts.mImgMap.values()) {
            images += folder.size();
        }
        ((TextView) findViewById(R.id.tv_transmission_image)).setText(getString(R.string.tu_pian) + " (" + images + ")");
    }

    /** Reads the documents and images from the MediaStore, then publishes them on the main thread. */
    private void scan() {
        // One list per category, each at the same index as its entry in EXTENSIONS.
        List<List<Map<String, Object>>> files = new ArrayList<>();
        for (int i = 0; i < EXTENSIONS.length; i++) {
            files.add(new ArrayList<Map<String, Object>>());
        }
        // LinkedHashMap keeps folders in the order the cursor first meets them, and that order
        // becomes mImgKeyList.
        Map<String, List<ImageInfo>> images = new LinkedHashMap<>();
        PackageManager pm = getPackageManager();
        try (Cursor c = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA}, null, null, null)) {
            // A null cursor ends the loop at once, and the empty results are still published.
            while (c != null && c.moveToNext()) {
                String path = c.getString(1);
                int category = category(path);
                // Files whose extension matches no category are skipped.
                if (category < 0) {
                    continue;
                }
                File file = new File(path);
                Map<String, Object> entry = new HashMap<>();
                // The id is "doc-item-" plus the MediaStore row id, such as doc-item-42.
                entry.put("id", "doc-item-" + c.getLong(0));
                entry.put("filepath", path);
                entry.put("name", file.getName());
                entry.put("size", file.length());
                // Only apks get a package name and icon, read from the archive. Pointing sourceDir
                // and publicSourceDir at the file lets loadIcon read the icon from an apk that is
                // not installed. If the archive can't be parsed, the entry has neither key.
                if (category == 5) {
                    PackageInfo info = pm.getPackageArchiveInfo(path, 0);
                    if (info != null && info.applicationInfo != null) {
                        info.applicationInfo.sourceDir = path;
                        info.applicationInfo.publicSourceDir = path;
                        entry.put("package", info.packageName);
                        entry.put("icon", info.applicationInfo.loadIcon(pm));
                    }
                }
                files.get(category).add(entry);
            }
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "documents: " + e);
        }
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String path = c.getString(1);
                String folder = new File(path).getParent();
                // Images are grouped by parent folder, and the first image found in a folder
                // creates that folder's list.
                if (!images.containsKey(folder)) {
                    images.put(folder, new ArrayList<ImageInfo>());
                }
                images.get(folder).add(new ImageInfo(c.getLong(0), path, StringUtils.getfullTime(new File(path).lastModified())));
            }
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "images: " + e);
        }
        // The shared GlobalConsts fields are replaced on the main thread, where showCounts may
        // touch views; the count refresh is skipped once the screen is finishing.
        new Handler(Looper.getMainLooper()).post(() -> {
            GlobalConsts.files = files;
            GlobalConsts.mImgMap = images;
            GlobalConsts.mImgKeyList = new ArrayList<>(images.keySet());
            if (!isFinishing()) {
                showCounts();
            }
        });
    }

    /** The category of path by its extension, -1 for none. */
    private static int category(String path) {
        // Lower-casing with Locale.US lets ".PDF" match "pdf", and a null path becomes "" and
        // returns -1. Categories are tried in order and the first match wins: "a.pptx" fails
        // ".ppt", then matches ".pptx" and gets 0.
        String name = path == null ? "" : path.toLowerCase(Locale.US);
        for (int i = 0; i < EXTENSIONS.length; i++) {
            for (String extension : EXTENSIONS[i]) {
                if (name.endsWith("." + extension)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
