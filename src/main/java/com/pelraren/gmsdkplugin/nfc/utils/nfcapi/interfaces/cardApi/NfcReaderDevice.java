/*
 * Wraps one USB reader and its NfcOperateInterface to run NTAG operations: reading and writing an
 * NDEF message, dumping pages, and locking, unlocking, clearing or checking password protection.
 * Most tag operations first call getNtagIface to read page 3 and pick the NTAG213/215/216 format
 * object that supplies page indexes and lengths. They then call doAuth with the caller's password,
 * and only after that read or write pages through the interface. Whole-message reads and writes
 * are delegated when the interface says it can handle them; otherwise the TLV framing and
 * page-by-page transfer happen here. Methods that touch the tag lock the class object, so they run
 * one at a time across all instances.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.MifareUltralight;
import android.text.TextUtils;
import android.util.Log;

import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.nfcRwDevice.interfaces.NfcOperateInterface;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.ntag.NTAG213;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.ntag.NTAG215;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.ntag.NTAG216;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.ntag.NtagFormateInterface;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.utils.NdefMessageUtils;

public class NfcReaderDevice {
    private static final String TAG = NfcReaderDevice.class.getSimpleName();
    private UsbDevice mUsbDevice;
    /**
     * Set from outside through setHasPermsion; hasPermission reports it only while a USB device is
     * present.
     */
    private boolean mHasPermsion;

    private NfcOperateInterface mNfcOperateIface;
    private MifareUltralight mTag;

    public NfcReaderDevice(UsbDevice usbDevice, NfcOperateInterface iface) {
        mUsbDevice = usbDevice;
        mNfcOperateIface = iface;
    }

    /**
     * Unlike the tag operations, this does not take the class lock. It returns false without
     * calling the interface if the interface or the USB device is missing.
     */
    public boolean connect(Context context) {
        if (null != mNfcOperateIface && null != mUsbDevice) {
            return mNfcOperateIface.connect(context, mUsbDevice, mTag);
        }
        return false;
    }

    public boolean disconnect(Context context) {
        // Locks the class object rather than this instance, so it also waits for tag operations
        // running on any other NfcReaderDevice.
        synchronized (NfcReaderDevice.class) {
            if (null != mNfcOperateIface && null != mUsbDevice) {
                return mNfcOperateIface.close();
            }
            return false;
        }
    }

    public boolean beep(int time) {
        synchronized (NfcReaderDevice.class) {
            if (null != mNfcOperateIface) {
                return mNfcOperateIface.beep(time);
            }
            return false;
        }
    }

    /**
     * Writes only after identifying the tag and authenticating with lockPass; an empty password
     * skips authentication, see doAuth. Returns the result of the first failing step, or the write
     * result.
     */
    public NfcOperateResult writeNdefMessage(NdefMessage ndefMessage, String lockPass) {
        synchronized (NfcReaderDevice.class) {
            if (null == ndefMessage || null == mNfcOperateIface) {
                return NfcOperateResult.S_RESULT_FAILED;
            }
            NfcOperateResult result = getNtagIface();
            if (!result.isOk()) {
                return result;
            }
            NtagFormateInterface ntagFormateInterface = (NtagFormateInterface) result.getExtraObj();
            if (null == ntagFormateInterface) {
                return NfcOperateResult.S_RESULT_UNKNOWN_TYPE_NTAG;
            }
            result = doAuth(ntagFormateInterface, lockPass);
            if (!result.isOk()) {
                Log.e(TAG, "writeNdefMessage() doAuth failed!");
                return result;
            }

            //需要写length tlv，小于255时当作一个字节，否则为0xFF加两个字节
            if (mNfcOperateIface.canWriteWholeNdefMessage()) {
                // The interface frames and writes the message itself, so no TLV header or size
                // check is applied on this path.
                result = mNfcOperateIface.writeNdefMessage(ndefMessage);
            } else {
                byte[] ndefData = ndefMessage.toByteArray();
                // A length of exactly 255 also takes the 4-byte form, because 0xFF in the length
                // byte marks the long form that readNdefMessage looks for. For example, 100 bytes
                // gives head 2 and 300 bytes gives head 4.
                int head = ndefData.length < 0xFF ? 2 : 4;
                // Header plus message must fit in getTotalLen. The buffer written is always the
                // full getTotalLen bytes, so everything after the message is rewritten as zeros.
                if ((head + ndefData.length) > ntagFormateInterface.getTotalLen()) {
                    Log.e(TAG, "writeNdefMessage() ndefMessage is too long! ndefData.length=" + ndefData.length);
                    result = NfcOperateResult.S_RESULT_FAILED;
                } else {
                    byte[] arrNeedToWrite = new byte[ntagFormateInterface.getTotalLen()];
                    for (int i = 0; i < arrNeedToWrite.length; i++) {
                        arrNeedToWrite[i] = (byte) 0x00;
                    }
                    // TLV type byte 0x03, then the length. For 300 bytes (0x012C), bytes 1..3
                    // become 0xFF 0x01 0x2C. For 100 bytes, byte 1 is 100 and bytes 2..3 are then
                    // overwritten by message data.
                    arrNeedToWrite[0] = (byte) 0x03;
                    arrNeedToWrite[1] = (byte) (head == 2 ? ndefData.length : 0xFF);
                    arrNeedToWrite[2] = (byte) (head == 2 ? 0 : ndefData.length >> 8);
                    arrNeedToWrite[3] = (byte) (head == 2 ? 0 : ndefData.length);
                    for (int i = 0; i < ndefData.length; i++) {
                        arrNeedToWrite[head + i] = ndefData[i];
                    }
                    Log.d(TAG, "writeNdefMessage() dump arr to write!");
                    NdefMessageUtils.dumpByteArrayHex(arrNeedToWrite, ntagFormateInterface.getOnePageLen());
                    // The whole buffer goes to the tag starting at getStartPage, with
                    // getOnePageLen as the page size.
                    result = mNfcOperateIface.writeBytes(ntagFormateInterface.getStartPage(), arrNeedToWrite, ntagFormateInterface.getOnePageLen());
                }
            }

            return result;
        }
    }

    /**
     * Diagnostic only: reads pages and logs each as hex, returning no data and not authenticating.
     * Failures need not be consecutive; the fifth one aborts with S_RESULT_FAILED, while up to
     * four failed pages still end in S_RESULT_OK.
     */
    public NfcOperateResult readAllPage() {
        synchronized (NfcReaderDevice.class) {
            NfcOperateResult result;
            if (null == mNfcOperateIface) {
                return NfcOperateResult.S_RESULT_FAILED;
            }
            result = getNtagIface();
            if (!result.isOk()) {
                return result;
            }
            NtagFormateInterface ntagFormateInterface = (NtagFormateInterface) result.getExtraObj();
            if (null == ntagFormateInterface) {
                return NfcOperateResult.S_RESULT_UNKNOWN_TYPE_NTAG;
            }
            int errTimes = 0;

            // Starts at page 1 regardless of getStartPage and runs through getEndPage inclusive.
            for (int i = 1; i <= ntagFormateInterface.getEndPage(); i++) {
                result = mNfcOperateIface.readOnePage(i, ntagFormateInterface.getOnePageLen());
                if (!result.isOk()) {
                    Log.d(TAG, "readAllPage() failed to read page " + i);
                    if (++errTimes >= 5) {
                        return NfcOperateResult.S_RESULT_FAILED;
                    }
                } else {
                    byte[] data = (byte[]) result.getExtraObj();
                    StringBuffer buffer = new StringBuffer();
                    for (byte temp : data) {
                        buffer.append(String.format("0x%02x", temp));
                        buffer.append(" ");
                    }
                    if (i == ntagFormateInterface.getStartPage()) {
                        Log.d(TAG, "readAllPage: (start data) page=" + i + "; data=" + buffer.toString());
                    } else if (i == ntagFormateInterface.getEndPage()) {
                        Log.d(TAG, "readAllPage: (End data) page=" + i + "; data=" + buffer.toString());
                    } else {
                        Log.d(TAG, "readAllPage: page=" + i + "; data=" + buffer.toString());
                    }
                }

            }
            return NfcOperateResult.S_RESULT_OK;
        }
    }

    /**
     * Does not authenticate. On the page-by-page path it parses the layout writeNdefMessage
     * produces: the length at byte 1 of the start page, or bytes 2..3 after an 0xFF marker, then
     * the message bytes after the header across as many pages as needed.
     */
    public NfcOperateResult readNdefMessage() {
        synchronized (NfcReaderDevice.class) {
            NfcOperateResult result;
            if (null == mNfcOperateIface) {
                return NfcOperateResult.S_RESULT_FAILED;
            }

            if (mNfcOperateIface.canReadWholeNdefMessage()) {
                result = mNfcOperateIface.readNdefMessage();
            } else {
                result = getNtagIface();
                if (!result.isOk()) {
                    return result;
                }
                NtagFormateInterface ntagFormateInterface = (NtagFormateInterface) result.getExtraObj();
                if (null == ntagFormateInterface) {
                    return NfcOperateResult.S_RESULT_UNKNOWN_TYPE_NTAG;
                }

                int tmpPage = ntagFormateInterface.getStartPage();
                // tmpPage is post-incremented, so it already points at the next page when the loop
                // below starts.
                result = mNfcOperateIface.readOnePage(tmpPage++, ntagFormateInterface.getOnePageLen());
                if (!result.isOk()) {
                    return result;
                }

                byte[] ndefRealData;
                int ndefMessageLen;

                byte[] readData = (byte[]) result.getExtraObj();

                // the length byte is unsigned; 0xFF means the length is in the next two bytes
                ndefMessageLen = readData[1] & 0xFF;
                int offset = 2;
                if (ndefMessageLen == 0xFF) {
                    ndefMessageLen = ((readData[2] & 0xFF) << 8) | (readData[3] & 0xFF);
                    offset = 4;
                }
                Log.d(TAG, "readNdefMessage() dump 第一页数据!");
                NdefMessageUtils.dumpByteArrayHex(readData);
                // Catches an empty TLV, including the long form with 0x00 0x00; the masking above
                // keeps the length from being negative.
                if (ndefMessageLen <= 0) {
                    Log.e(TAG, "readNdefMessage() get ndefMessageLen failed");
                    return NfcOperateResult.S_RESULT_INVALID_NDEF_DATA;
                }
                ndefRealData = new byte[ndefMessageLen];
                int offsetNdef = 0;

                // Copies the message bytes that share the start page with the header. With 4-byte
                // pages and the short form, bytes 2..3 are copied; with the long form nothing is
                // left on the first page. The readData.length check stops at the end of the
                // returned data.
                for (int i = 0; i < (ntagFormateInterface.getOnePageLen() - offset)
                        && offsetNdef < ndefMessageLen && (i + offset) < readData.length; i++) {
                    ndefRealData[offsetNdef++] = readData[i + offset];
                }

                // Reads following pages until the declared length is filled, taking only the bytes
                // still needed from the last page. For length 10 with 4-byte pages: 2 bytes come
                // from the start page, then 4 and 4 from the next two pages.
                while (offsetNdef < ndefMessageLen) {
                    result = mNfcOperateIface.readOnePage(tmpPage++, ntagFormateInterface.getOnePageLen());
                    if (!result.isOk()) {
                        Log.e(TAG, "Call Read Error! nowPage=" + (tmpPage - 1));
                        NdefMessageUtils.dumpByteArrayHex(ndefRealData);
                        return result;
                    } else {
                        readData = (byte[]) result.getExtraObj();
                        for (int i = 0; i < ntagFormateInterface.getOnePageLen(); i++) {
                            ndefRealData[offsetNdef++] = readData[i];
                            if (offsetNdef >= ndefMessageLen) {
                                break;
                            }
                        }
                    }
                }
                Log.d(TAG, "Call Read Ok!");
                NdefMessageUtils.dumpByteArrayHex(ndefRealData);
                NdefMessage ndefMessage = null;
                // A parse failure is only logged; ndefMessage stays null and is reported as
                // S_RESULT_INVALID_NDEF_DATA.
                try {
                    ndefMessage = new NdefMessage(ndefRealData);
                } catch (FormatException e) {
                    e.printStackTrace();
                }
                if (null == ndefMessage) {
                    result = NfcOperateResult.S_RESULT_INVALID_NDEF_DATA;
                } else {
                    // Return code 0 with the parsed message carried as the extra object.
                    result = new NfcOperateResult(0, ndefMessage);
                }

            }
            return result;
        }
    }

    /**
     * Authenticates with lockPass, then reads the password config page. S_RESULT_OK means byte 3
     * equals the format's enable value and S_RESULT_FAILED means it does not. A failed read or
     * authentication returns its own result instead.
     */
    public NfcOperateResult isLockedWithPwd(String lockPass) {
        synchronized (NfcReaderDevice.class) {
            NfcOperateResult result;
            if (null == mNfcOperateIface) {
                return NfcOperateResult.S_RESULT_FAILED;
            }
            result = getNtagIface();
            if (!result.isOk()) {
                return result;
            }
            NtagFormateInterface ntagFormateInterface;
            try {
                ntagFormateInterface = (NtagFormateInterface) result.getExtraObj();
                if (null == ntagFormateInterface) {
                    return NfcOperateResult.S_RESULT_UNKNOWN_TYPE_NTAG;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return NfcOperateResult.S_RESULT_UNKNOWN_TYPE_NTAG;
            }
            result = doAuth(ntagFormateInterface, lockPass);
            if (!result.isOk()) {
                Log.e(TAG, "isLockedWithPwd() doAuth failed!");
                return result;
            }
            result = mNfcOperateIface.readOnePage(ntagFormateInterface.getPasswordConfPageIndex(), ntagFormateInterface.getOnePageLen());
            if (!result.isOk()) {
                Log.e(TAG, "isLockedWithPwd() read pwd config page failed! pageNum=" + ntagFormateInterface.getPasswordConfPageIndex());
                return result;
            } else {
                byte[] data = (byte[]) result.getExtraObj();
                Log.d(TAG, "isLockedWithPwd() data[3]=" + data[3]);
                if (data[3] == ntagFormateInterface.getPasswordEnableValue()) {
                    return NfcOperateResult.S_RESULT_OK;
                }
                return NfcOperateResult.S_RESULT_FAILED;
            }
        }
    }

    /**
     * Zeroes every page from getStartPage to getEndPage, then the password page, then the password
     * config page, stopping at the first failed write. Clearing the config page last leaves the
     * current protection setting in place while the other pages are written. Afterwards byte 3 of
     * that page is 0x00, which doAuth answers by trying the two default passwords before the
     * caller's, unless 0x00 is the disable value.
     */
    public NfcOperateResult clearNtag(String lockPass) {
        synchronized (NfcReaderDevice.class) {
            NfcOperateResult result;
            if (null == mNfcOperateIface) {
                return NfcOperateResult.S_RESULT_FAILED;
            }
            result = getNtagIface();
            if (!result.isOk()) {
                return result;
            }
            NtagFormateInterface ntagFormat = (NtagFormateInterface) result.getExtraObj();
            if (null == ntagFormat) {
                return NfcOperateResult.S_RESULT_UNKNOWN_TYPE_NTAG;
            }
            result = doAuth(ntagFormat, lockPass);
            if (!result.isOk()) {
                Log.e(TAG, "isLockedWithPwd() doAuth failed!");
                return result;
            }
            // 将卡的页面全部重置
            byte[] bytes = {0x00, 0x00, 0x00, 0x00};
            for (int i = ntagFormat.getStartPage(); i <= ntagFormat.getEndPage(); i++) {
                result = mNfcOperateIface.writeBytes(i, bytes, ntagFormat.getOnePageLen());
                if (!result.isOk()) {
                    Log.e(TAG, "clearNtag() write failed! page=" + i);
                    return result;
                }
            }
            // 将解锁密码复原
            result = mNfcOperateIface.writeBytes(ntagFormat.getPasswordPageIndex(), bytes, ntagFormat.getOnePageLen());
            if (!result.isOk()) {
                Log.e(TAG, "clearNtag() write pwd page failed!" + ntagFormat.getPasswordPageIndex());
                return result;
            }
            // 将密码是否启用的status字节 复原
            result = mNfcOperateIface.writeBytes(ntagFormat.getPasswordConfPageIndex(), bytes, ntagFormat.getOnePageLen());
            if (!result.isOk()) {
                Log.e(TAG, "clearNtag() write pwd conf page failed!" + ntagFormat.getPasswordConfPageIndex());
                return result;
            }
            return NfcOperateResult.S_RESULT_OK;

        }
    }

    /**
     * Identifies the tag by reading page 3 with a 4-byte page length and switching on byte 2. The
     * values 18, 62 and 109 select the NTAG213, NTAG215 and NTAG216 formats, returned as the extra
     * object with the read's return code. Any other value gives S_RESULT_UNKNOWN_TYPE_NTAG, and a
     * failed read returns the read's own result. Every caller holds the class lock.
     */
    private NfcOperateResult getNtagIface() {
        NfcOperateResult result;
        result = mNfcOperateIface.readOnePage(3, 4);
        if (!result.isOk()) {
            Log.e(TAG, "getNtagIfac() read tag failed!");
        } else {
            byte[] data = (byte[]) result.getExtraObj();
            if (null == data || data.length < 2) {
                Log.e(TAG, "getNtagIface read failed! may be not a ntag");
                return NfcOperateResult.S_RESULT_FAILED;
            } else {
                switch (data[2]) {
                    case 18:
                        Log.d(TAG, "getNtagIfac() NTAG213");
                        result = new NfcOperateResult(result.getRet(), new NTAG213());
                        break;
                    case 62:
                        Log.d(TAG, "getNtagIfac() NTAG213");
                        result = new NfcOperateResult(result.getRet(), new NTAG215());
                        break;
                    case 109:
                        Log.d(TAG, "getNtagIfac() NTAG213");
                        result = new NfcOperateResult(result.getRet(), new NTAG216());
                        break;
                    default:
                        Log.e(TAG, "getNtagIfac() unknown tag!");
                        result = NfcOperateResult.S_RESULT_UNKNOWN_TYPE_NTAG;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * True only when a USB device was supplied and the permission flag has been set.
     */
    public boolean hasPermission() {
        return null != mUsbDevice && mHasPermsion;
    }

    public void setHasPermsion(boolean mHasPermsion) {
        this.mHasPermsion = mHasPermsion;
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    /**
     * Authenticates with lockPass, which passes without a check on an unprotected tag, stores it
     * as the password and then enables protection. The password page is written before the enable
     * flag, so protection is not switched on before the new password is stored.
     */
    public NfcOperateResult lockNtag(String lockPass) {
        synchronized (NfcReaderDevice.class) {
            NfcOperateResult result;
            if (null == mNfcOperateIface) {
                return NfcOperateResult.S_RESULT_FAILED;
            }
            result = getNtagIface();
            if (!result.isOk()) {
                return result;
            }
            NtagFormateInterface ntagFormateInterface = (NtagFormateInterface) result.getExtraObj();
            if (null == ntagFormateInterface) {
                return NfcOperateResult.S_RESULT_UNKNOWN_TYPE_NTAG;
            }
            result = doAuth(ntagFormateInterface, lockPass);
            if (!result.isOk()) {
                Log.e(TAG, "doAuth failed!");
                return result;
            }

            //写入密码
            byte[] pwd = ntagFormateInterface.generatePwdDataToWrite(lockPass);
            // Null can reach here only for a password doAuth let through without converting, that
            // is an empty one. The message asks for a hex string of twice getValidPasswordLen
            // characters.
            if (null == pwd) {
                return new NfcOperateResult(20,
                        "密码应为长度为" + (2 * ntagFormateInterface.getValidPasswordLen()) + "的十六进制字符串, eg: A1B2C3D4");
            }
            Log.d(TAG, "password dump:");

            result = mNfcOperateIface.writeBytes(ntagFormateInterface.getPasswordPageIndex(), pwd, ntagFormateInterface.getOnePageLen());
            // Return code 10 from the write is mapped to
            // S_RESULT_WRITE_FAILED_MAYBE_ALREADY_LOCKED before the generic failure check.
            if (result.getRet() == 10) {
                return NfcOperateResult.S_RESULT_WRITE_FAILED_MAYBE_ALREADY_LOCKED;
            }
            if (!result.isOk()) {
                return result;
            }

            byte[] enable = ntagFormateInterface.generatePwdIsEnableDataToWrite(true);
            result = mNfcOperateIface.writeBytes(ntagFormateInterface.getPasswordConfPageIndex(), enable, ntagFormateInterface.getOnePageLen());
            return result;
        }
    }

    /**
     * Authenticates, then writes the disabled value to the password config page; the stored
     * password itself is left unchanged.
     */
    public NfcOperateResult unlockNtag(String lockPass) {
        synchronized (NfcReaderDevice.class) {
            NfcOperateResult result;
            if (null == mNfcOperateIface) {
                return NfcOperateResult.S_RESULT_FAILED;
            }
            result = getNtagIface();
            if (!result.isOk()) {
                return result;
            }
            NtagFormateInterface ntagFormateInterface = (NtagFormateInterface) result.getExtraObj();
            if (null == ntagFormateInterface) {
                return NfcOperateResult.S_RESULT_UNKNOWN_TYPE_NTAG;
            }
            result = doAuth(ntagFormateInterface, lockPass);
            if (!result.isOk()) {
                Log.e(TAG, "writeNdefMessage() doAuth failed!");
                return result;
            }
            byte[] enable = ntagFormateInterface.generatePwdIsEnableDataToWrite(false);
            result = mNfcOperateIface.writeBytes(ntagFormateInterface.getPasswordConfPageIndex(), enable, ntagFormateInterface.getOnePageLen());
            return result;
        }
    }


    /**
     * Returns S_RESULT_OK without authenticating when lockPass is empty, or when byte 3 of the
     * config page equals the format's disable value. The password is converted before the tag is
     * read, so a badly formatted one fails with S_RESULT_INVALID_PASSWORD_FORMAT even on an
     * unprotected tag.
     */
    private NfcOperateResult doAuth(NtagFormateInterface ntagFormateInterface, String lockPass) {
        NfcOperateResult result;
        if (null == ntagFormateInterface) {
            return NfcOperateResult.S_RESULT_UNKNOWN_TYPE_NTAG;
        }
        if (TextUtils.isEmpty(lockPass)) {
            return NfcOperateResult.S_RESULT_OK;
        }
        byte[] pwd = ntagFormateInterface.generatePwdDataToWrite(lockPass);
        if (null == pwd) {
            return NfcOperateResult.S_RESULT_INVALID_PASSWORD_FORMAT;
        }
        result = mNfcOperateIface.readOnePage(ntagFormateInterface.getPasswordConfPageIndex(), ntagFormateInterface.getOnePageLen());
        if (!result.isOk()) {
            Log.e(TAG, "doAuth() failed to read pwd config page! " + ntagFormateInterface.getPasswordConfPageIndex());
            return result;
        }
        byte[] pwdConfData = (byte[]) result.getExtraObj();
        Log.d(TAG, "doAuth() dump pwd config page!");
        NdefMessageUtils.dumpByteArrayHex(pwdConfData);
        if (pwdConfData[3] == ntagFormateInterface.getPasswordDisableValue()) {
            Log.d(TAG, "doAuth() the ntag not locked, skip auth!");
            return NfcOperateResult.S_RESULT_OK;
        }
        // When byte 3 is 0x00, the defaults 00000000 and then FFFFFFFF are tried before lockPass.
        // For example, after clearNtag a call with A1B2C3D4 can run up to three authentications,
        // and the first success returns.
        if (pwdConfData[3] == (byte) 0x00) {  //如果为0x00 则尝试鉴权 00000000, 如果鉴权成功，则继续后续操作
            Log.d(TAG, "doAuth() try auth with def pwd(00000000)");
            byte[] defPwd = ntagFormateInterface.generatePwdDataToWrite("00000000");
            result = mNfcOperateIface.doAuth(ntagFormateInterface.getPasswordConfPageIndex(), ntagFormateInterface.getPasswordPageIndex(), defPwd);
            if (result.isOk()) {
                return result;
            }
            Log.d(TAG, "doAuth() try auth with def pwd(00000000) failed!");

            Log.d(TAG, "doAuth() try auth with def pwd(FFFFFFFF)");
            byte[] defPwd2 = ntagFormateInterface.generatePwdDataToWrite("FFFFFFFF");
            result = mNfcOperateIface.doAuth(ntagFormateInterface.getPasswordConfPageIndex(), ntagFormateInterface.getPasswordPageIndex(), defPwd2);
            if (result.isOk()) {
                return result;
            }
            Log.d(TAG, "doAuth() try auth with def pwd(FFFFFFFF) failed");
        }
        // The caller's password is tried last and its result is returned as is.
        result = mNfcOperateIface.doAuth(ntagFormateInterface.getPasswordConfPageIndex(), ntagFormateInterface.getPasswordPageIndex(), pwd);
        return result;
    }

    @Override
    public String toString() {
        // Only the USB device, the permission flag and the interface are included.
        return "NfcReaderDevice{" +
                "mUsbDevice=" + mUsbDevice +
                ", mHasPermsion=" + mHasPermsion +
                ", mNfcOperateIface=" + mNfcOperateIface +
                '}';
    }
}
