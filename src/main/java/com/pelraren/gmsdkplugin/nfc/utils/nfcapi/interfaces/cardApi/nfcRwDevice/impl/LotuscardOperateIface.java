/*
 * Drives a USB-attached card reader through LotusCardDriver to read, write and
 * password-authenticate NTAG tags, and to make the reader beep. connect() claims the USB
 * interface, stores the connection and its two endpoints, then opens a driver handle. The driver's
 * read/write callback sends and receives 64-byte packets over those endpoints. Each tag operation
 * opens the handle if needed and runs preOperate(), which selects a card and stores the NTAG
 * variant in mNtag; the page layout used by readNdefMessage comes from mNtag.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.nfcRwDevice.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcB;
import android.util.Log;

import cc.lotuscard.LotusCardParam;

import com.pelraren.gmsdkplugin.nfc.utils.cc.lotuscard.ILotusCallBack;
import com.pelraren.gmsdkplugin.nfc.utils.cc.lotuscard.LotusCardDriver;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.NfcOperateResult;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.nfcRwDevice.interfaces.NfcOperateInterface;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.ntag.NTAG213;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.ntag.NTAG215;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.ntag.NTAG216;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.ntag.NtagFormateInterface;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.utils.NdefMessageUtils;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.utils.UsbUtils;

import java.io.IOException;
import java.util.Arrays;

public class LotuscardOperateIface extends NfcOperateIfacBase implements NfcOperateInterface, ILotusCallBack {

    private static final String TAG = LotuscardOperateIface.class.getSimpleName();

    /**
     * Driver handle for the opened reader; -1 means no device is open, which is what
     * isDeviceConnect() tests.
     */
    private long mDeviceHandle = -1;
    private LotusCardDriver mDriver = null;

    /**
     * Set by preOperate() on each tag operation and read afterwards for the start page, page
     * length and total length.
     */
    private NtagFormateInterface mNtag = null;

    //for usbconnect
    private int mVendorId               = 0;
    /**
     * Vendor and product IDs of the device passed to connect(); close() resets both to 0.
     */
    private int mProductId              = 0;
    //Interface
    private UsbInterface m_LotusCardInterface = null;
    //Usb Connection
    private UsbDeviceConnection m_UsbDeviceConnection = null;
    //InEndpoint
    private UsbEndpoint m_InEndpoint = null;
    //OutEndpoint
    private UsbEndpoint m_OutEndpoint = null;


    public LotuscardOperateIface(Object TechInfo) {

        // Registers this instance in the driver's static callback field, so whichever instance was
        // constructed last receives the driver callbacks below.
        mDeviceHandle = -1;
        mDriver = new LotusCardDriver();
        LotusCardDriver.m_lotusCallBack = this;

    }

    private boolean isDeviceConnect() {
        return mDeviceHandle != -1;
    }

    private void closeDevice() {
        mDriver.CloseDevice(mDeviceHandle);
        // The handle is reset even if CloseDevice fails, so the next openDeviceIfNeed() always
        // tries a fresh open.
        mDeviceHandle = -1;
    }

    private boolean openDeviceIfNeed() {
        if (isDeviceConnect()) {
            Log.d(TAG, "tryOpenDevice() device has already open!");
            return true;
        }
        boolean useExtendReadWrite = true;
        // On failure OpenDevice returns -1; that value stays in mDeviceHandle, so
        // isDeviceConnect() keeps reporting no device.
        mDeviceHandle = mDriver.OpenDevice("", 0, 0, 0, 0, useExtendReadWrite);
        if (mDeviceHandle == -1) {
            Log.d(TAG, "openDeviceIfNeed() failed to open device. mDeviceHandle=" + mDeviceHandle);
            return false;
        } else {
            Log.d(TAG, "tryOpenDevice() open device successed! mDeviceHandle=" + mDeviceHandle);
        }
        return true;
    }

    /**
     * Any earlier connection is released first, then interface 0 is claimed. The claim is forced,
     * which detaches a kernel driver holding the interface. Endpoint 1 is taken as OUT and
     * endpoint 0 as IN. The driver handle is opened last, once the connection and endpoints are
     * set: callBackReadWriteProcess returns false while any of them is null.
     */
    @Override
    public boolean connect(Context context, UsbDevice device, MifareUltralight TechInfo) {
        //释放之前的连接
        close();
        //初始化数据
        mVendorId = device.getVendorId();
        mProductId = device.getProductId();
        //connect
        //1-Interface
        //get interface
        m_LotusCardInterface = device.getInterface(0);
        if (null == m_LotusCardInterface) {
            Log.e(TAG, "connect device failed! m_LotusCardInterface is null");
            return false;
        }
        //2-conn
        UsbDeviceConnection tempConnect = UsbUtils.openDevice(context, device);
        if (null == tempConnect) {
            Log.e(TAG, "connect device failed! UsbDeviceConnection is null");
            return false;
        }
        //3-claim
        boolean bResult = tempConnect.claimInterface(m_LotusCardInterface, true);
        // The connection is closed here because it is not yet stored in a field, so close() could
        // not reach it later.
        if (false == bResult) {
            tempConnect.close();
            Log.e(TAG, "connect device failed! claimInterface failed!");
            return false;
        }
        //4-DeviceConnection
        m_UsbDeviceConnection = tempConnect;
        //5-Interface's Outendept/Inendpoint
        if (null != m_LotusCardInterface.getEndpoint(1)) {
            m_OutEndpoint = m_LotusCardInterface.getEndpoint(1);
        }
        if (null != m_LotusCardInterface.getEndpoint(0)) {
            m_InEndpoint = m_LotusCardInterface.getEndpoint(0);
        }
        //6-open device
        mDeviceHandle = -1;
        return openDeviceIfNeed();
    }

    @Override
    public boolean close() {
        // Safe to call when nothing is open: the driver gets the current handle (possibly -1), and
        // the USB connection is released only if one exists.
        closeDevice();
        if (null != m_UsbDeviceConnection) {
            m_UsbDeviceConnection.releaseInterface(m_LotusCardInterface);
            m_UsbDeviceConnection.close();
            m_UsbDeviceConnection = null;
        }
        mVendorId = 0;
        mProductId = 0;
        return true;
    }


    /**
     * Card selection sequence shared by the read, write-free and auth paths: Request, then
     * Anticoll, then a version query to pick the NTAG class. An Anticoll failure is only logged
     * and does not stop the operation. A Request failure reports that no tag was found.
     */
    private NfcOperateResult preOperate() {
        LotusCardParam param = new LotusCardParam();


        boolean ret = mDriver.Request(mDeviceHandle, 38, param);
        if (!ret) {
            return NfcOperateResult.S_RESULT_NO_NTAG_FOUND;
        }

        Log.d(TAG, "CardType:" + param.nCardType);

        ret = mDriver.Anticoll(mDeviceHandle, param);
        if (!ret) {
            Log.w(TAG, "Call GetCardNo Error!");
        }

        mNtag = getNtagIfac();
        if (mNtag == null) {
            return NfcOperateResult.S_RESULT_UNKNOWN_TYPE_NTAG;
        }

        return NfcOperateResult.S_RESULT_OK;
    }

    @Deprecated
    private NfcOperateResult writeBytes(byte[] tmpArr, int startPage, int onePageLen) {
        LotusCardParam param = new LotusCardParam();

        Log.d(TAG, "writeBytes() ===> dump arr!");
        NdefMessageUtils.dumpByteArrayHex(tmpArr);

        int i = 0;
        int dataIndex = 0;
        int curPage = startPage;
        while (dataIndex < tmpArr.length) {

            param.arrBuffer[i++] = tmpArr[dataIndex++];
            if (i != onePageLen && dataIndex != tmpArr.length) {
                continue;
            }

            param.nBufferSize = i * 8;
            boolean ret = mDriver.Write(mDeviceHandle, curPage, param);
            if (!ret) {
                Log.e(TAG, "Failed to write page=" + curPage + " dataIndex=" + (--dataIndex));
                return NfcOperateResult.S_RRESULT_WRITE_FAILED_MAYBE_NEED_AUTH;
            }
            curPage++;
            i = 0;
        }

        return NfcOperateResult.S_RESULT_OK;
    }

    @Deprecated
    @Override
    public NfcOperateResult readNdefMessage() {
        Log.d(TAG, "readNdefMessage()");

        final boolean bOpenOk = openDeviceIfNeed();
        if (!bOpenOk) {
            return null;
        }


        LotusCardParam param = new LotusCardParam();

        NfcOperateResult checkResul = preOperate();
        if (!checkResul.isOk()) {
            return checkResul;
        }

        int startPage = mNtag.getStartPage();

        boolean ret = mDriver.Read(mDeviceHandle, startPage, param);
        if (!ret) {
            Log.e(TAG, "Call Read Error! startPage=" + startPage);
            return NfcOperateResult.S_RESULT_FAILED;
        }

        final int onePageLen = mNtag.getOnePageLen();
        // onePageLen divided by itself, so pageStep is 1 for any nonzero page length and the
        // following reads advance one page at a time.
        final int pageStep = onePageLen / mNtag.getOnePageLen();

        // Byte 1 of the first page holds the NDEF length (unsigned) and the data starts at byte 2;
        // 0xFF means the length is in bytes 2 and 3 and the data starts at byte 4.
        int ndefMessageLen = param.arrBuffer[1] & 0xFF;
        int offset = 2;
        if (ndefMessageLen == 0xFF) {
            // Example: if byte 1 is 0xFF and bytes 2 and 3 are 0x01 and 0x2C, the length is 0x012C
            // = 300 and copying starts at byte 4.
            ndefMessageLen = ((param.arrBuffer[2] & 0xFF) << 8) | (param.arrBuffer[3] & 0xFF);
            offset = 4;
        }

        Log.d(TAG, "five====");
        NdefMessageUtils.dumpByteArrayHex(param.arrBuffer);


        byte ndefData[] = null;
        final int totalLen = mNtag.getTotalLen();
        // Accepted lengths run from 1 to totalLen - offset, which leaves room for the header bytes.
        if (ndefMessageLen <= totalLen - offset && ndefMessageLen > 0) {
            ndefData = new byte[ndefMessageLen];
        } else {
            Log.e(TAG, "readed ndef len to too big! ndefLen=" + ndefMessageLen);
            return NfcOperateResult.S_RESULT_INVALID_NDEF_DATA;
        }

        int i = 0;
        // Only the first onePageLen bytes of the first read are used, minus the header; with
        // onePageLen 4 and offset 2, this takes 2 bytes.
        for (int j = offset; j < onePageLen && i < ndefMessageLen; j ++) {
            ndefData[i++] = param.arrBuffer[j];
        }

        int curPage = startPage + pageStep;
        // Each further page supplies onePageLen bytes until the length is reached. Example: length
        // 7, onePageLen 4, offset 2 gives 2 + 4 + 1 bytes from startPage, startPage+1 and
        // startPage+2.
        while (i < ndefMessageLen) {
            ret = mDriver.Read(mDeviceHandle, curPage, param);
            if (!ret) {
                Log.e(TAG, "Call Read Error!");
                return NfcOperateResult.S_RESULT_FAILED;
            }

            for (int j = 0; j < onePageLen; j ++) {
                ndefData[i++] = param.arrBuffer[j];
                if (i >= ndefMessageLen) {
                    break;
                }
            }
            curPage++;
        }

        Log.d(TAG, "Call Read Ok!");
        NdefMessageUtils.dumpByteArrayHex(ndefData);

        NdefMessage ndefMessage = null;
        try {
            ndefMessage = new NdefMessage(ndefData);
        } catch (FormatException e) {
            e.printStackTrace();
        }

        // A FormatException from the parser leaves ndefMessage null, which is reported as invalid
        // NDEF data; success uses code 0 with the parsed message.
        if (ndefMessage == null) {
            return NfcOperateResult.S_RESULT_INVALID_NDEF_DATA;
        } else {
            return new NfcOperateResult(0, ndefMessage);
        }
    }

    private NtagFormateInterface getNtagIfac() {
        byte pdwData[] = new byte[8];
        byte nCardType;
        boolean ret = mDriver.NtagGetVersion(mDeviceHandle, pdwData);
        if (!ret) {
            Log.e(TAG, "NtagGetVersion Error!");
            return null;
        }
        // Byte 6 of the version response picks the class: 0x0f gives NTAG213, 0x11 NTAG215, 0x13
        // NTAG216. Any other value returns null, which preOperate reports as an unknown tag type.
        nCardType = pdwData[6];
        switch (nCardType) {
            case 0x0f:
                Log.d(TAG, "NTAG213");
                return new NTAG213();
            case 0x11:
                Log.d(TAG, "NTAG215");
                return new NTAG215();
            case 0x13:
                Log.d(TAG, "NTAG216");
                return new NTAG216();
            default:
                Log.d(TAG, "unknown tag type");
                return null;


        }
    }

    @Override
    public NfcOperateResult doAuth(int passwordConfPageIndex, int passwordPageIndex, byte[] password) {


        if (!openDeviceIfNeed()) {
            return NfcOperateResult.S_RESULT_FAILED;
        }

        NfcOperateResult checkResult = preOperate();
        if (!checkResult.isOk()) {
            return checkResult;
        }

        // Only the password is passed to the driver; the two page-index parameters are not used
        // here.
        if (!mDriver.NtagPwdAuth(mDeviceHandle, password)) {
            Log.e(TAG, "Failed auth! password=" + password);
            return NfcOperateResult.S_RESULT_AUTH_FAILED;
        }

        return NfcOperateResult.S_RESULT_OK;
    }

    @Override
    public NfcOperateResult writeBytes(int startPageIndex, byte[] data, int pageLen) {
        if (!openDeviceIfNeed()) {
            return NfcOperateResult.S_RESULT_FAILED;
        }
        if (data == null) {
            Log.e(TAG, "writeBytes() arr is null!");
            return NfcOperateResult.S_RESULT_FAILED;
        }

        LotusCardParam param = new LotusCardParam();

        Log.d(TAG, "writeBytes() ===> dump arr! startPage=" + startPageIndex);
        NdefMessageUtils.dumpByteArrayHex(data);

        int i = 0;
        int dataIndex = 0;
        int curPage = startPageIndex;
        while (dataIndex < data.length) {

            param.arrBuffer[i++] = data[dataIndex++];
            if (i != pageLen && dataIndex != data.length) {
                continue;
            }

            param.nBufferSize = i * 8;
            boolean ret = mDriver.Write(mDeviceHandle, curPage, param);
            if (!ret) {
                Log.e(TAG, "Failed to write page=" + curPage + " dataIndex=" + (--dataIndex));
                return NfcOperateResult.S_RRESULT_WRITE_FAILED_MAYBE_NEED_AUTH;
            }
            curPage++;
            i = 0;
        }

        return NfcOperateResult.S_RESULT_OK;
    }

    @Override
    public NfcOperateResult readOnePage(int startPage, int onePageLen) {
        // Unlike the other operations, this does not call openDeviceIfNeed(), so the handle must
        // already be open through connect() or an earlier call.
        LotusCardParam param = new LotusCardParam();

        NfcOperateResult checkResul = preOperate();
        if (!checkResul.isOk()) {
            return checkResul;
        }


        boolean ret = mDriver.Read(mDeviceHandle, startPage, param);
        if (!ret) {
            Log.e(TAG, "Call Read Error! startPage=" + startPage + "; onePageLen=" + onePageLen);
            return NfcOperateResult.S_RESULT_FAILED;
        }

        if ( param.arrBuffer == null || param.arrBuffer.length < onePageLen ) {
            return NfcOperateResult.S_RESULT_FAILED;
        }

        // Only the first onePageLen bytes of the driver buffer are returned, as a copy, with
        // result code 0.
        return new NfcOperateResult(0, Arrays.copyOfRange(param.arrBuffer, 0, onePageLen));
    }

    @Override
    public boolean beep(int duringMs) {
        Log.d(TAG, "beep() duringMs=" + duringMs);
        if (!openDeviceIfNeed()) {
            return false;
        }

        boolean ret = mDriver.Beep(mDeviceHandle, duringMs);
        Log.d(TAG, "beep() ret=" + ret + " mDeviceHandle=" + mDeviceHandle);
        return ret;
    }

    @Override
    public boolean callBackExtendIdDeviceProcess(Object TechInfo, byte[] szCommand) {
        // TechInfo must be an NfcB; any other non-null type makes the cast throw
        // ClassCastException.
        NfcB mNfcB = (NfcB)TechInfo;
        if (mNfcB == null) {
            return false;
        }

        boolean ret = true;

        if (szCommand == null || szCommand.length < 1) {
            return false;
        }
        // szCommand is length-prefixed: byte 0 holds the command length (0 to 255) and the command
        // follows. The reply is written back into the same array in the same layout.
        final int srcLen = szCommand[0] & 0xFF;
        if (srcLen > szCommand.length - 1) {
            Log.e(TAG, "callBackExtendIdDeviceProcess() invalid command length=" + srcLen);
            return false;
        }

        byte[] src = new byte[srcLen];
        System.arraycopy(szCommand, 1, src, 0, srcLen);

        try {
            byte[] Result = mNfcB.transceive(src);

            if (LotusCardDriver.isZero(Result)) {
                Log.d(TAG, "读取卡片数据全部为0");
                ret = false;
            } else {
                int copyLen;
                if (Result.length > 2) {
                    // A reply ending in 0x90 0x00 0x00 loses its final byte. For example, a 5-byte
                    // reply ending that way copies 4 bytes. Any other reply is copied whole.
                    if ((byte)0x90 == Result[Result.length - 3] && Result[Result.length - 2] == 0x00 && Result[Result.length - 1] == 0x00) {
                        copyLen = Result.length - 1;
                    } else {
                        copyLen = Result.length;
                    }
                } else {
                    copyLen = Result.length;
                }

                // The reply must fit both the one-byte length prefix and the space after it in
                // szCommand; otherwise szCommand is left unchanged and false is returned.
                if (copyLen > 0xFF || copyLen > szCommand.length - 1) {
                    Log.e(TAG, "callBackExtendIdDeviceProcess() response too long! len=" + copyLen);
                    ret = false;
                } else {
                    szCommand[0] = (byte) copyLen;

                    System.arraycopy(Result, 0, szCommand, 1, copyLen);

                    ret = true;
                }
            }
        }
        catch (IOException e2) {
            ret = false;
            e2.printStackTrace();
            Log.d(TAG, e2.getMessage());
        }

        return ret;
    }


    @Override
    public boolean callBackReadWriteProcess(long hHandle, boolean isRead, byte[] buffer) {
        int nResult = 0;
        boolean ret = true;
        int nBufferSize = buffer.length;

        if(null == m_UsbDeviceConnection) {//检查通道是否为空
            ret = false;
            return ret;
        }

        if(null == m_OutEndpoint) {//检查out端点是否为空
            ret = false;
            return ret;
        }

        if (null == m_InEndpoint) {//检查in端点是否为空
            ret = false;
            return ret;
        }

        if(nBufferSize < 65) {//检查命令缓存区长度
            ret = false;
            return ret;
        }

        if (true == isRead) {
            int index = 0;
            buffer[index] = 0;//必需把缓冲区第一个赋值为0,否则当缓存区第一个不是0时程序会跳出循环不再读取数据.

            do{
                //io操作读取,接收应答指令最大长度采用64
                nResult = m_UsbDeviceConnection.bulkTransfer(m_InEndpoint, buffer, 64, 5000);

                if(nResult > 0) {
                    if (buffer[0] != 0) {
                        // Shifts the received bytes up by one to make room for the length; with 64
                        // bytes received, this fills indices 1 to 64.
                        System.arraycopy(buffer, 0, buffer, 1, nResult);
                        buffer[0] = (byte) nResult;

                        break;
                    }
                } else {
                    Log.d(TAG, "m_InEndpoint bulkTransfer FALSE! nResult:" + nResult);
                    break;
                }
                index++;

            } while (index <= 1000);

            if (nResult < 64) {
                Log.d(TAG, "m_InEndpoint bulkTransfer Read:" + nResult);
            }

            // A read counts as successful only when a full 64-byte packet arrived; shorter reads
            // are logged above and return false.
            if (nResult == 64) {
                ret = true;
            } else {
                ret = false;
            }
        } else {

            // Write sends the first 64 bytes of buffer with a 3000 ms timeout and succeeds only if
            // all 64 bytes were sent.
            nResult = m_UsbDeviceConnection.bulkTransfer(m_OutEndpoint, buffer, 64, 3000);

            if (nResult == 64) {
                ret = true;
            } else {
                Log.d(TAG, "m_OutEndpoint bulkTransfer Write FALSE!" + nResult);
                ret = false;
            }
        }
        return ret;
    }
}
