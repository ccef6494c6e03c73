// Stand-in for the LotusCard USB NFC reader SDK (vendor driver of a device, served by no
// registry): the callback through which the driver hands its USB and ID-card I/O to the app.
package com.pelraren.gmsdkplugin.nfc.utils.cc.lotuscard;

public interface ILotusCallBack {
    boolean callBackExtendIdDeviceProcess(Object objUser, byte[] arrBuffer);

    boolean callBackReadWriteProcess(long nDeviceHandle, boolean bRead, byte[] arrBuffer);
}
