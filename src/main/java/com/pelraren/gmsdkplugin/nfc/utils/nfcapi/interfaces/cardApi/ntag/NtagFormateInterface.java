/*
 * Describes a tag's page layout and the byte arrays to write when setting a password or switching
 * it on or off; NTAG213 and its subclasses implement it.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.ntag;

public interface NtagFormateInterface {
    int getStartPage();
    int getEndPage();
    int getOnePageLen();
    int getTotalLen();

    int getPasswordPageIndex();
    int getPasswordConfPageIndex();
    int getValidPasswordLen(); // 密码的长度

    byte[] generatePwdDataToWrite(String password); // string to byte[] 密码修改
    byte[] generatePwdIsEnableDataToWrite(boolean isSetPasswordEnable); // 是否设置密码有效
    byte getPasswordEnableValue();
    byte getPasswordDisableValue();
}
