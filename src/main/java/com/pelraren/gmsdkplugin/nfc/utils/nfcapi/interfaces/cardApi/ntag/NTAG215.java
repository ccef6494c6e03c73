/*
 * Moves the layout to data pages 4 to 129 (504 bytes), password page 133 and config page 131, then
 * reruns calculate().
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.ntag;

public class NTAG215 extends NTAG213 implements NtagFormateInterface{

    public NTAG215() {
        mDataStartPageIndex = 4;
        mDataEndPageIndex = 4 + 125;
        mPasswordPageIndex = mDataEndPageIndex + 4;
        mPasswordConfigPageIndex = mPasswordPageIndex - 2;
        calculate();
    }
}
