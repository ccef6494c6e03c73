/*
 * Overwrites the layout left by NTAG215's constructor: data pages 4 to 225 (888 bytes), password
 * page 229, config page 227.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.ntag;

public class NTAG216 extends NTAG215 implements NtagFormateInterface{
    public NTAG216() {
        mDataStartPageIndex = 4;
        mDataEndPageIndex = 4 + 221;
        mPasswordPageIndex = mDataEndPageIndex + 4;
        mPasswordConfigPageIndex = mPasswordPageIndex - 2;
        calculate();
    }
}
