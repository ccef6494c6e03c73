/*
 * Wraps one external-type NDEF record whose payload holds key=value pairs joined by '&'. Builder
 * gathers pairs, filters and truncates them, and serializes them into a new "pelraren"/"param"
 * record. parse() finds such a record in a message. getParam() decodes the payload lazily on first
 * use and caches the resulting map.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.utils;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.HashMap;

/**
 * 用于封装 ndef 中的 扩展参数 pelraren:param, 其 payload 是一串 key=value&key1=value1&... 的形式传递
 * 其中有一个预留字段 type
 */
public class NdefMessageParam {
    private static final String PARAM_KEY_TYPE = "type"; // 预留key,标记type
    /**
     * Null until the first getParam call on a non-null record; after that it holds the parsed
     * pairs and is never rebuilt.
     */
    private HashMap<String, String> mParamMap;
    private NdefRecord mNdefRecrod;
    private static final String KEY_VALUE_SEPARATOR = "=";
    private static final String PARAM_SEPARATOR = "&";
    private static final String PELRAREN_PARAM_RECORD_DOMIN = "pelraren";
    private static final String PELRAREN_PARAM_RECORD_TYPE = "param";


    public NdefMessageParam(NdefRecord record) {
        this.mNdefRecrod = record;
    }

    public NdefRecord getNdefRecord() {
        return mNdefRecrod;
    }

    private boolean tryParseParam() {
        if (mNdefRecrod == null) {
            return false;
        }

        if (mParamMap != null) {
            return true;
        }

        mParamMap = new HashMap<String, String>();
        // Decoded with the platform default charset, the same default that build() uses through
        // getBytes().
        String paramStr = new String(mNdefRecrod.getPayload());
        String[] paramList = paramStr.trim().split(PARAM_SEPARATOR);
        for (String p : paramList) {
            p = p.trim();
            if ("".equals(p)) {
                continue;
            }

            // Only pieces with exactly one key and one non-empty value survive: "a=b=c" splits
            // into three parts and "k=" into one (String.split drops trailing empties), so both
            // are skipped; a repeated key keeps its last value.
            String[] pa = p.split(KEY_VALUE_SEPARATOR);
            if (pa.length != 2) {
                continue;
            }

            mParamMap.put(pa[0].trim(), pa[1].trim());
        }

        return true;
    }

    public String getParam(String paramName) {
        if (paramName == null) {
            return null;
        }

        if (!tryParseParam()) {
            return null;
        }
        return mParamMap.get(paramName);
    }

    public String getType() {
        return getParam(PARAM_KEY_TYPE);
    }

    public static class Builder {
        private HashMap<String, String> paramMap = new HashMap<String, String>();
        private static final int VALUE_TYPE_MAX_LEN = 10;

        public Builder(String type) {
            // A null type leaves the map empty, so the built payload has no type entry and
            // getType() returns null.
            if (type == null) {
                return;
            }

            // add default value
            if (type.length() > VALUE_TYPE_MAX_LEN) {
                // Type values are cut to 10 characters, so "temperature" becomes "temperatur".
                type = type.substring(0, VALUE_TYPE_MAX_LEN);
            }
            paramMap.put(PARAM_KEY_TYPE, type);
        }

        public Builder add(String paramName, String paramValue) throws Exception {
            // Values get a default limit of 20 characters.
            return add(paramName, paramValue, 20);
        }
        /**
         * 重置 pamram 中的value
         */
        public Builder add(String paramName, String paramValue, int maxLen) throws Exception {
            if (paramName == null || paramValue == null) {
                throw new Exception("invalid param!");
            }

            if (paramName.contains(KEY_VALUE_SEPARATOR) || paramName.contains(PARAM_SEPARATOR) ) {
                throw new Exception("key and value can't contains:" + KEY_VALUE_SEPARATOR + " and " + PARAM_SEPARATOR);
            }

            // filter params
            paramValue = paramValue.replaceAll(KEY_VALUE_SEPARATOR, "").replaceAll(PARAM_SEPARATOR, "");

            // By this point separators have been deleted from the value rather than rejected, so
            // "a=b&c" is stored as "abc". Truncation to maxLen follows, so 25 characters become
            // the first 20.
            paramMap.remove(paramName);
            if (paramValue.length() > maxLen) {
                paramValue = paramValue.substring(0, maxLen);
            }

            paramMap.put(paramName, paramValue);

            return this;
        }

        public NdefMessageParam build() {
            StringBuffer sb = new StringBuffer();
            // HashMap iteration order is unspecified, so the order of pairs in the payload can
            // vary. Every pair, including the last, ends with '&', as in "type=door&id=7&".
            for (String paramName : paramMap.keySet()) {
                sb.append(paramName);
                sb.append(KEY_VALUE_SEPARATOR); // "="
                sb.append(paramMap.get(paramName));
                sb.append(PARAM_SEPARATOR); // "&"
            }

            NdefRecord cr = NdefRecord.createExternal(PELRAREN_PARAM_RECORD_DOMIN, PELRAREN_PARAM_RECORD_TYPE, sb.toString().getBytes());
            return new NdefMessageParam(cr);
        }
    }

    /**
     * Returns a wrapper for the first external record whose type is "pelraren:param", or null if
     * there is none.
     */
    public static NdefMessageParam parse(NdefMessage ndefMessage) {
        if (ndefMessage == null) {
            return null;
        }

        NdefRecord[] records = ndefMessage.getRecords();
        for (NdefRecord r : records) {
            String type = new String(r.getType());
            // createExternal stores the type as domain + ':' + type, so a record built by Builder
            // matches "pelraren:param" here.
            if (r.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE && (PELRAREN_PARAM_RECORD_DOMIN + ":" + PELRAREN_PARAM_RECORD_TYPE).equals(type)) {
                return new NdefMessageParam(r);
            }
        }

        return null;
    }
}
