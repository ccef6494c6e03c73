/*
 * Carries the outcome of an NFC reader call as a numeric code, where only 0 counts as success,
 * plus an optional payload. Shared constants cover the common outcomes with Chinese messages. New
 * instances can carry other codes or data. Both fields are final.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi;

/**
 * Result of one NFC reader operation: a code (0 = ok) and an optional extra object (the data read,
 * the tag layout, or for an error a message). The shared constants are never changed.
 */
public class NfcOperateResult {
    /**
     * To return data with success, a caller builds a new NfcOperateResult(0, data), which isOk
     * accepts just like this constant.
     */
    public static final NfcOperateResult S_RESULT_OK = new NfcOperateResult(0, null);
    public static final NfcOperateResult S_RESULT_FAILED = new NfcOperateResult(1, "操作失败");
    public static final NfcOperateResult S_RESULT_NO_USEABLE_NFC_READER = new NfcOperateResult(2, "没有可用的读卡器");
    public static final NfcOperateResult S_RESULT_UNKNOWN_TYPE_NTAG = new NfcOperateResult(3, "未知类型的NTAG卡");
    public static final NfcOperateResult S_RESULT_INVALID_NDEF_DATA = new NfcOperateResult(4, "无效的NDEF数据");
    public static final NfcOperateResult S_RESULT_NO_NTAG_FOUND = new NfcOperateResult(5, "没有找到NTAG卡");
    public static final NfcOperateResult S_RESULT_AUTH_FAILED = new NfcOperateResult(6, "密码鉴权失败");
    /**
     * The codes are not contiguous: 1 to 6, then 10 and 11 for write failures, then 20 for a badly
     * formatted password.
     */
    public static final NfcOperateResult S_RRESULT_WRITE_FAILED_MAYBE_NEED_AUTH = new NfcOperateResult(10, "写入失败, 可能需要密码");
    public static final NfcOperateResult S_RESULT_WRITE_FAILED_MAYBE_ALREADY_LOCKED = new NfcOperateResult(11, "写入失败, 卡可能已被锁定");
    public static final NfcOperateResult S_RESULT_INVALID_PASSWORD_FORMAT = new NfcOperateResult(20, "密码应为长度为8的十六进制字符串, eg: A1B2C3D4");

    private final int mRet;
    private final Object mExtraObj;

    public NfcOperateResult(int ret, Object extraObj) {
        mRet = ret;
        mExtraObj = extraObj;
    }

    public boolean isOk() {
        // Only the code is tested; the payload has no effect on success.
        return mRet == 0;
    }

    public int getRet() {
        return mRet;
    }

    public Object getExtraObj() {
        return mExtraObj;
    }

    @Override
    public String toString() {
        // extraObj is printed with its own toString, so a byte array shows its type and hash, not
        // its contents.
        return "NfcOperateResult{ret=" + mRet + ", extraObj=" + mExtraObj + '}';
    }
}
