/*
 * Declares what a reader device must do with a tag: connect through a context, a USB device and a
 * MifareUltralight handle, read or write whole NDEF messages or raw pages, authenticate with a
 * password, report whether whole-message reads and writes are supported, beep and close.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.nfcRwDevice.interfaces;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.nfc.NdefMessage;
import android.nfc.tech.MifareUltralight;

import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.NfcOperateResult;

public interface NfcOperateInterface {
    boolean connect(Context context, UsbDevice device, MifareUltralight mMifareUltralight);

    NfcOperateResult readNdefMessage();

    NfcOperateResult writeNdefMessage(NdefMessage ndefMessage);

    // 鉴权
    NfcOperateResult doAuth(int passwordConfPageIndex, int passwordPageIndex, byte[] password);

    NfcOperateResult writeBytes(int pageIndex, byte[] data, int len);

    NfcOperateResult readOnePage(int pageIndex, int len);

    // 是否支持读写ndef
    boolean canReadWholeNdefMessage();

    boolean canWriteWholeNdefMessage();

    boolean beep(int duringMs);

    boolean close();

}
