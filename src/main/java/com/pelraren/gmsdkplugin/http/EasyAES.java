/*
 * Encrypts and decrypts request parameters with a key and IV held as constants. encrypt turns
 * UTF-8 text into cipher bytes and then into Base64 text. decrypt reverses both steps with the
 * same flags, which must match or decoding fails. HttpManager.encodeAndUrlEncode adds URL encoding
 * on top.
 */
package com.pelraren.gmsdkplugin.http;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 与服务器交互的参数加解密: AES/CBC/PKCS5Padding, 结果为 URL 安全的 Base64 (无换行, 无补位),
 * 所以经 URL 编码后仍可原样解密.
 */
public class EasyAES {

    private static final byte[] KEY = "pelraren.rc.key1".getBytes(Charsets.UTF_8);
    private static final byte[] IV = "pelraren.rc.iv01".getBytes(Charsets.UTF_8);
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private static final EasyAES INSTANCE = new EasyAES();

    public static EasyAES getInstance() {
        return INSTANCE;
    }

    public String encrypt(String plain) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(Charsets.UTF_8)), FLAGS);
    }

    public String decrypt(String data) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, FLAGS)), Charsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        // A new Cipher is made for each call, so the shared instance can be used from several
        // threads.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
