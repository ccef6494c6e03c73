/*
 * Builds NDEF messages for Bluetooth out-of-band pairing and, through WifiNdefUtils, for Wi-Fi
 * credentials. It also prints messages or byte arrays as hex and compares two messages byte by
 * byte. The Bluetooth path reverses the colon-separated address into bytes and appends an optional
 * name field. It then backfills a little-endian length at the front and copies the used part of a
 * 2048-byte scratch buffer into a MIME record.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.utils;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class NdefMessageUtils {
    private static final String TAG = NdefMessageUtils.class.getSimpleName();
    private static final int BT_HANDOVER_TYPE_LONG_LOCAL_NAME = 0x09; /* Long local name */
    private static final byte[] TYPE_BT_OOB = "application/vnd.bluetooth.ep.oob".getBytes(StandardCharsets.US_ASCII);

    /**
     * Splits on ':' and parses each part as hex, storing the parts in reverse order, so
     * "00:11:22:33:44:55" becomes 55 44 33 22 11 00. Fewer than six parts return null, extra parts
     * are kept, and a non-hex part throws NumberFormatException.
     */
    static byte[] addressToReverseBytes(String address) {
        if (address == null) {
            Log.d(TAG, "BT address is null");
            return null;
        }
        String[] macAddressParts = address.split(":");

        if (macAddressParts.length < 6) {
            // Invalid address
            Log.d(TAG, "BT address " + address + " is invalid");
            return null;
        }
        byte[] macAddressBytes = new byte[macAddressParts.length];
        for (int i = 0; i < macAddressParts.length; i++) {
            Integer hex = Integer.parseInt(macAddressParts[i], 16);
            macAddressBytes[macAddressParts.length-1 -i] = hex.byteValue();
        }
        return macAddressBytes;
    }

    /**
     * Builds a Bluetooth OOB record with a 2-byte little-endian total length, the reversed
     * address, then an optional local-name field. The record id is "0". Returns null for a null
     * or invalid address.
     */
    public static NdefMessage createBluetoothNdefMessage(String name, String address) {
        byte[] addressBytes = addressToReverseBytes(address);
        if (addressBytes == null) {
            return null;
        }
        byte[] buffer = new byte[2048];

        ByteBuffer bb = ByteBuffer.wrap(buffer);
        // Skips two bytes for the length, which is known only after the address and name are
        // written.
        bb.position(2);// set first field unvisible, init it when finish!

        bb.put(addressBytes);

        if (!TextUtils.isEmpty(name)) {
            try {
                putField(bb, (short) BT_HANDOVER_TYPE_LONG_LOCAL_NAME, name.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The length counts the two length bytes themselves: a six-byte address plus the name "ab"
        // gives 2 + 6 + 1 + 1 + 2 = 12, written as 0x0C 0x00.
        int totalByteLen = bb.position();
        Log.d(TAG, "totalByteLen=" + totalByteLen);

        bb.position(0);
        bb.put((byte)(totalByteLen & 0xFF));
        bb.put((byte)((totalByteLen >> 8) & 0xFF));

        byte[] data = new byte[totalByteLen];
        for (int i = 0; i < totalByteLen; i++) {
            data[i] = buffer[i];
            System.out.print(data[i]+" ");
        }

        NdefMessage msg = new NdefMessage(
                new NdefRecord[]{ new NdefRecord(NdefRecord.TNF_MIME_MEDIA, // 0x02 TNF_MIME_MEDIA
                        TYPE_BT_OOB,
                        new byte[]{0x30},
                        data)
                });
        return msg;
    }

    public static NdefMessage createWifiNdefMessage(String ssid, String networkKey, short authType) {
        return WifiNdefUtils.getWifiConfigNdefMessage(ssid, networkKey, authType);
    }

    /**
     * A null message dumps as an empty string.
     */
    public static String dumpNdefMessageHex(NdefMessage ndefMessage) {
        Log.d(TAG, "dumpNdefMessageHex ==== ndefMessage=" + ndefMessage);
        byte[] arr = null;
        if (ndefMessage != null) {
            arr = ndefMessage.toByteArray();
        }
        return dumpByteArrayHex(arr);
    }

    public static String dumpByteArrayHex(byte[] arr, int onePageLen) {
        Log.d(TAG, "Dump Begin === arr.length=" + (arr != null ? arr.length : 0));
        if (onePageLen > 0 && arr != null) {
            // The page count is rounded up and only logged, so 10 bytes with 4-byte pages give 3.
            int pageNum = arr.length % onePageLen == 0? (arr.length / onePageLen): (arr.length / onePageLen + 1);
            Log.d(TAG, "onePageLen=" + onePageLen + ", pageNum=" + pageNum);
        }

        int index = 0;
        StringBuffer sb = new StringBuffer();
        if (arr != null) {
            for (byte b : arr) {
                // Formatter prints a negative byte as its unsigned value, so (byte)-1 appears as
                // 0xff.
                sb.append(String.format("0x%02x", b));
                sb.append(" ");
                index++;
                // A newline follows every full page. With onePageLen of zero or less, as in the
                // one-argument overload, everything stays on one line.
                if (onePageLen > 0 && (index % onePageLen) == 0) {
                    sb.append("\n");
                }
            }
        }
        Log.d(TAG, sb.toString());

        Log.d(TAG, "Dump End ===");
        return sb.toString();
    }

    public static String dumpByteArrayHex(byte[] arr) {
        return dumpByteArrayHex(arr, -1);
    }

    public static boolean equals(NdefMessage ndefMessage1, NdefMessage ndefMessage2) {
        // Two null messages also compare as unequal.
        if (ndefMessage1 == null || ndefMessage2 == null) {
            return false;
        }

        byte[] byte1 = ndefMessage1.toByteArray();
        byte[] byte2 = ndefMessage2.toByteArray();
        if (byte1.length != byte2.length) {
            return false;
        }

        int len = byte1.length;
        for (int i = 0; i < len; i++) {
            if (byte1[i] != byte2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Writes a one-byte length that counts the type byte plus the value, then the type as one
     * byte, then the value.
     */
    private static void putField(ByteBuffer bb, short fieldType, byte[] fieldValue) {
        bb.put((byte) (fieldValue.length + 1));
        bb.put((byte) fieldType);
        bb.put(fieldValue);
    }

}
