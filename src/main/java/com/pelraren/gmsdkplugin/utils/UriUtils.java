package com.pelraren.gmsdkplugin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.zhy.autolayout.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtils {

    /**
     * @param uri uri
     * @return filepath
     */
    public static String[] getFileFromUri(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        String filepath;
        switch (uri.getScheme()) {
            /*file://*/
            case ContentResolver.SCHEME_FILE:
                filepath = uri.getPath();
                // {id, path} like content://; a file has no media row, its path's hash stands for the id
                return new String[]{Integer.toHexString(filepath.hashCode()), filepath};

            /*content://*/
            case ContentResolver.SCHEME_CONTENT:
                return getFileFromContentUri(uri, context);
            default:
                break;
        }
        return null;
    }

    private static String[] getFileFromContentUri(Uri contentUri, Context context) {
        if (null == contentUri)
            return null;

        // Stays empty when the query gives no cursor, so the result is then {"0", ""} and no copy
        // is attempted.
        String filePath = "";
        String displayName = null;
        Cursor cursor = null;
        // The column names come from MediaStore.Images.Media, but the query runs against whatever
        // Uri is passed in.
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media._ID};
        long id = 0;
        cursor =
                context.getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor != null) {
            // An empty cursor or a missing column reads as no value, so the copy below is used.
            boolean hasRow = cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(projection[0]);
            filePath = hasRow && column_index >= 0 ? cursor.getString(column_index) : "";
            int displayNameIndex = cursor.getColumnIndex(projection[1]);
            displayName = hasRow && displayNameIndex >= 0 ? cursor.getString(displayNameIndex) : null;
            int columnID = cursor.getColumnIndex(projection[2]);
            id = hasRow && columnID >= 0 ? cursor.getLong(columnID) : 0;
            Log.e("相册", "相册 uri:------ :id " + id);
            cursor.close();

            File file = null;
            if (!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
            }

            // A DATA path naming an existing file longer than 0 bytes is kept; anything else falls
            // back to copying the stream.
            if (file == null || !file.exists() || file.length() <= 0 || TextUtils.isEmpty(filePath)) {
                //如果获取的路径为空，则根据Uri转一个inputStream写到缓存文件，然后返回缓存文件路径.
                filePath = getPathFromInputStreamUri(context, contentUri, displayName);
            }
        }

        // For example, _ID 42 gives {"42", path}; with no _ID the id part is "0".
        return new String[]{id + "", filePath};
    }


    /**
     * 用流拷贝文件一份到自己APP私有目录下
     */
    public static String getPathFromInputStreamUri(Context context, Uri uri, String fileName) {

        String filePath = null;
        File file;
        InputStream inputStream = null;
        // A Uri without an authority skips the copy and returns null.
        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                // A null fileName or a null stream makes the chain throw, and the catch turns that
                // into a logged message and a null result.
                file = createTemporalFileFrom(context, inputStream, fileName);
                filePath = file.getPath();
            } catch (Exception e) {
                L.e(e.getMessage());
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    L.e(e.getMessage());
                }
            }
        }
        return filePath;
    }


    /**
     * 生成缓存文件
     */
    private static File createTemporalFileFrom(Context context, InputStream inputStream, String fileName) throws IOException {
        File targetFile = null;

        // A null stream returns a null file without creating anything.
        if (inputStream != null) {
            int read;
            byte[] buffer = new byte[8 * 1024];

            // 只取文件名，防止路径穿越到缓存目录之外
            targetFile = new File(context.getCacheDir(), new File(fileName).getName());
            if (targetFile.exists()) {
                // An earlier copy with the same name in the cache directory is replaced.
                targetFile.delete();
            }
            OutputStream outputStream = new FileOutputStream(targetFile);

            try {
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }


                outputStream.flush();
            } finally {
                // The stream is closed in finally so the file handle is released even when reading
                // fails.
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return targetFile;
    }



}
