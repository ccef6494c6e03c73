/*
 * Encodes a Wi-Fi network as a Wi-Fi Simple Configuration credential inside one MIME record of
 * type application/vnd.wfa.wsc. Every field is a big-endian type-length-value entry with two-byte
 * types and lengths. The fields are nested in a credential entry whose length is backfilled once
 * the inner fields are written.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.utils;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.text.TextUtils;

import java.nio.ByteBuffer;

public class WifiNdefUtils {

    private static final String NFC_TOKEN_MIME_TYPE = "application/vnd.wfa.wsc";

    // Auth Type
    public static final short AUTH_TYPE_OPEN = 0x0001;
    public static final short AUTH_TYPE_WPA_PSK = 0x0002;
    public static final short AUTH_TYPE_WPA_EAP = 0x0008;
    public static final short AUTH_TYPE_WPA2_EAP = 0x0010;
    public static final short AUTH_TYPE_WPA2_PSK = 0x0020;

    // TLV Tags
    private static final short CREDENTIAL_FIELD_ID = 0x100E;
    private static final short SSID_FIELD_ID = 0x1045;
    private static final short NETWORK_KEY_FIELD_ID = 0x1027;
    private static final short AUTH_TYPE_FIELD_ID = 0x1003;

    public static NdefMessage getWifiConfigNdefMessage(String SSID, String password, short securityMode) {
        System.out.println("getWifiConfigNdefMessage()");
        // An empty or null SSID returns null, while an empty password only omits the network key
        // field.
        if (TextUtils.isEmpty(SSID)) {
            return null;
        }

        byte[] buffer = new byte[2048];
        ByteBuffer bb = ByteBuffer.wrap(buffer);

        bb.putShort(CREDENTIAL_FIELD_ID);
        int tlvLenIndex = bb.position();
        bb.putShort((short) 0x0014);  // placeholder length, overwritten below

        // The inner length counts everything written after this point. For SSID "home", key
        // "12345678" and type 0x0020, that is 8 + 12 + 6 = 26 bytes, so 0x001A is patched in and
        // the record payload is 30 bytes.
        int payLoadStartPos = bb.position();
        // Add credential fields
        // Add SSID.
        putField(bb, SSID_FIELD_ID, SSID.getBytes());

        // Add Network Key
        if (!TextUtils.isEmpty(password)) {
            // String.getBytes() uses the platform default charset here and for the SSID.
            putField(bb, NETWORK_KEY_FIELD_ID, password.getBytes());
        }

        // Add auth type
        putField(bb, AUTH_TYPE_FIELD_ID, securityMode);

        int pos = bb.position();
        int len = bb.position() - payLoadStartPos;

        bb.position(tlvLenIndex);
        bb.putShort((short) len);

        byte[] data = new byte[pos];
        for (int i = 0; i < pos; i++) {
            data[i] = buffer[i];
            System.out.print(data[i]+" ");
        }

        NdefRecord record = NdefRecord.createMime(NFC_TOKEN_MIME_TYPE, data);
        // Add record to NDEF message.
        return new NdefMessage(record);
    }

    private static void putField(ByteBuffer bb, short fieldType, byte[] fieldValue) {
        bb.putShort(fieldType);
        bb.putShort((short) fieldValue.length);
        bb.put(fieldValue);
    }

    // short only has 2 bytes
    private static final short AUTH_TYPE_EXPECTED_SIZE = 2;
    /**
     * The auth type is always written as a two-byte value, whichever AUTH_TYPE constant is passed.
     */
    private static void putField(ByteBuffer bb, short fieldType, short fieldValue) {
        bb.putShort(fieldType);
        bb.putShort(AUTH_TYPE_EXPECTED_SIZE);
        bb.putShort(fieldValue);
    }
}
