/*
 * Holds a UTF-8 constant that EasyAES and HttpManager use to turn text into bytes and back.
 */
package com.pelraren.gmsdkplugin.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** 字符集常量 */
public final class Charsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
