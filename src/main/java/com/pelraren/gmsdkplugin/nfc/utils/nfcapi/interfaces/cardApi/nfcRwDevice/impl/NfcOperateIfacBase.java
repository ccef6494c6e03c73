package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.nfcRwDevice.impl;

import android.nfc.NdefMessage;

import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.NfcOperateResult;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.nfcRwDevice.interfaces.NfcOperateInterface;

/**
 * Base of the reader implementations: a reader that only reads and writes pages, so NfcReaderDevice
 * builds and parses the NDEF TLV itself page by page.
 */
public abstract class NfcOperateIfacBase implements NfcOperateInterface {

    @Override
    public boolean canReadWholeNdefMessage() {
        return false;
    }

    @Override
    public boolean canWriteWholeNdefMessage() {
        return false;
    }

    @Override
    public NfcOperateResult writeNdefMessage(NdefMessage ndefMessage) {
        return NfcOperateResult.S_RESULT_FAILED;
    }
}
