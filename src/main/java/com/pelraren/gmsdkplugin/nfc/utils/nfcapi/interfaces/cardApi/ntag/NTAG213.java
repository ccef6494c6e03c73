/*
 * Holds the page layout of a tag and turns a hex password string and an enable flag into the
 * page-sized byte arrays written to the password and password-config pages. Subclasses overwrite
 * the protected index fields in their own constructors and must call calculate() again, because
 * the constructor here has already derived the totals from the default values.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.ntag;

import android.util.Log;

public class NTAG213 implements NtagFormateInterface{
    protected int mDataStartPageIndex = 4;
    /**
     * Inclusive last data page; with pages 4 to 39 and 4 bytes per page, calculate() yields 144
     * data bytes.
     */
    protected int mDataEndPageIndex = 4 + 35;
    protected int mOnePageLen = 4;
    protected int mDataTotalLen;

    protected int mPasswordPageIndex = 43;
    protected int mPasswordConfigPageIndex = 41;
    protected int mValidPassowrdLen = 4; // 32bit

    protected byte mPasswordEnabledValue = (byte)0x04;
    protected byte mPasswordDisabledValue = (byte)0xff;

    protected int mPassowrdconfigLen;
    protected String mTag;

    public NTAG213() {
        calculate();
    }

    /**
     * Must run after any index field changes: total = (end - start + 1) * page length, both
     * password lengths are forced to one page, and the tag becomes the runtime class name, such as
     * NTAG215 for a subclass.
     */
    protected void calculate() {
        mDataTotalLen = (mDataEndPageIndex - mDataStartPageIndex + 1) * mOnePageLen;
        mPassowrdconfigLen = mValidPassowrdLen = mOnePageLen;
        mTag = this.getClass().getSimpleName();
    }

    @Override
    public int getStartPage() {
        return mDataStartPageIndex;
    }

    @Override
    public int getEndPage() {
        return mDataEndPageIndex;
    }

    @Override
    public int getOnePageLen() {
        return mOnePageLen;
    }

    @Override
    public int getTotalLen() {
        return mDataTotalLen;
    }

    @Override
    public int getPasswordPageIndex() {
        return mPasswordPageIndex;
    }

    @Override
    public int getPasswordConfPageIndex() {
        return mPasswordConfigPageIndex;
    }

    @Override
    public int getValidPasswordLen() {
        return mValidPassowrdLen;
    }

    @Override
    public byte[] generatePwdDataToWrite(String password) {
        byte[] data = new byte[getValidPasswordLen()];
        // Password must be hex with exactly two characters per byte, so 8 characters for 4 bytes.
        // For example, "0A1B2C3D" gives 0x0A 0x1B 0x2C 0x3D. Non-hex characters give null too.
        if (password == null || password.length() != (getValidPasswordLen() * 2)) { // one byte has two char byte.HEX to hex
            return null;
        }

        for (int i = 0; i < getValidPasswordLen(); i++) {
            try {
                // Each pair of characters is parsed in base 16 and cast to a byte, so "ff" becomes
                // (byte)0xff, which is -1.
                data[i] = (byte) Integer.parseInt(password.substring(i * 2, i * 2 + 2), 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return data;
    }

    @Override
    public byte[] generatePwdIsEnableDataToWrite(boolean isSetPasswordEnable) { // 是否设置密码有效
        byte[] data = new byte[mPassowrdconfigLen]; // 密码只需要一页.
        // The first three bytes are fixed; only the fourth follows the flag, taking 0x04 when
        // enabled or 0xff when disabled with the default field values.
        data[0] = (byte)0x04;
        data[1] = (byte)0x00;
        data[2] = (byte)0x00;
        if (isSetPasswordEnable) {
            data[3] = getPasswordEnableValue();
        } else {
            data[3] = getPasswordDisableValue();
        }
        return data;
    }

    @Override
    public byte getPasswordEnableValue() {
        Log.d(mTag, "getPasswordEnableValue() " + mPasswordEnabledValue);
        return mPasswordEnabledValue;
    }

    @Override
    public byte getPasswordDisableValue() {
        Log.d(mTag, "getPasswordDisableValue() " + mPasswordDisabledValue);
        return mPasswordDisabledValue;
    }
}
