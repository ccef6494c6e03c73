package com.pelraren.uttils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /**
     * OSS object key of a local file: the MD5 of its path plus its extension, so the same path
     * always gives the same key (upload and public URL agree).
     */
    public static String getObjectKey(String localPath) {
        String suffix = "";
        int dot = localPath.lastIndexOf('.');
        if (dot > localPath.lastIndexOf('/')) {
            suffix = localPath.substring(dot);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(localPath.getBytes("UTF-8"));
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                key.append(String.format("%02x", b & 0xff));
            }
            return key.append(suffix).toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
