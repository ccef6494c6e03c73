/*
 * Finds a supported USB NFC reader, gets USB permission for it, connects it, and runs NDEF read
 * and write and tag lock and unlock jobs on it, reporting each outcome to a listener. After init()
 * registers usbReceiver, attach, detach and permission broadcasts drive tryFindDevice,
 * onGainUsbPermission and tryConnectDevice, which fill or clear the one shared field
 * mNfcReaderDevice. Each card operation runs on a new thread that waits 500 ms, takes a snapshot
 * of that field and calls the reader. Its result is posted to the UI thread through a notify
 * method. When there is no listener or the listener returns false, each notify method plays a
 * default beep pattern on the reader. deInit() undoes init() by unregistering the receiver and
 * disconnecting the reader.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.CardFactory;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.NfcOperateResult;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.NfcReaderDevice;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.nfcRwDevice.interfaces.NfcOperateInterface;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.utils.NdefMessageUtils;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.utils.UsbUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NfcApi {
    private static final String TAG = NfcApi.class.getSimpleName();

    /**
     * Every callback is run on the UI thread by a notify method. Returning true means the listener
     * handled the event itself. Returning false lets NfcApi play its default beep pattern on the
     * reader, if one is passed.
     */
    public interface OnNfcReaderStateChangeListener {
        /**
         * 设备接入,如果处理了则返回true,没有处理的话会蜂鸣一声
         */
        boolean onDeviceConnect(final UsbDevice usbDevice, final NfcReaderDevice nfcReaderDevice);

        /**
         * Called when the USB device of the held reader is detached. Returning false asks for the
         * default single 100 ms beep.
         */
        boolean onDeviceDisconnect(final UsbDevice usbDevice, final NfcReaderDevice readerDevice);

        /**
         * Ndef写入卡成功或失败回调
         *
         * @param result          是否成功
         */
        boolean onWriteNdefFinished(boolean result, NfcReaderDevice nfcReaderDevice, NdefMessage ndefMessage,
                                    NfcOperateResult nfcOperateResult);

        /**
         * On failure the message is null. On success it is the extra object of the reader's
         * result. The reader argument is null when no reader was held when the worker thread
         * looked.
         */
        boolean onReadNdefFinished(boolean result, NfcReaderDevice nfcReaderDevice, NdefMessage ndefMessage,
                                   NfcOperateResult nfcOperateResult);

        /**
         * The lock and unlock callbacks get a null reader and S_RESULT_NO_USEABLE_NFC_READER when
         * no reader was held at the moment the worker thread read the field.
         */
        boolean onLockFinished(boolean result, NfcReaderDevice nfcReaderDevice, NfcOperateResult nfcOperateResult);

        boolean onUnlockFinished(boolean result, NfcReaderDevice nfcReaderDevice, NfcOperateResult nfcOperateResult);
    }
    
    /** Wifi认证类型: 开放认证*/
    public final static short AUTH_TYPE_OPEN = 0x0001;
    /**  Wifi认证类型: WPA 预共享认证*/
    public final static short AUTH_TYPE_WPA_PSK = 0x0002;
    /**  Wifi认证类型: WPA 802.1x方式认证 */
    public final static short AUTH_TYPE_WPA_EAP = 0x0008;
    /**  Wifi认证类型: WPA2 预共享认证 */
    public final static short AUTH_TYPE_WPA2_PSK = 0x0020;
    /** Wifi认证类型:  WPA2 802.1x方式认证  */
    public final static short AUTH_TYPE_WPA2_EAP = 0x0010;

    /**
     * Used to register the receiver, to show toasts, as the context for the USB and reader calls,
     * and to post callbacks with runOnUiThread.
     */
    private Activity mActivity; // 上下文信息

    /**
     * May be null. Then every notify method treats the event as unhandled and beeps by default.
     */
    private OnNfcReaderStateChangeListener mListner; // 监听器

    /** NFC读写器 */
    private NfcReaderDevice mNfcReaderDevice = null;

    /** 主线程Handler */
    private Handler mHandler = new Handler();

    /**
     * 插拔信息广播接收器
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() intent=" + intent);

            final String action = intent.getAction();
            // Only the three actions added in init() are handled. Any other action passes through
            // the switch with no effect.
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    Log.d(TAG, "onReceive() usb device attached");
                    // The attach case does not look at the new device itself. It rescans every
                    // device and does nothing while a reader is already held.
                    tryFindDevice();
                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    Log.d(TAG, "onReceive() usb device deattached");
                    // The detached device is matched to the held reader by device id, so
                    // unplugging some other USB device leaves the reader in place.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (mNfcReaderDevice != null &&
                            mNfcReaderDevice.getUsbDevice().getDeviceId() == device.getDeviceId()) {
                        // The old reader is passed to the notification explicitly, so clearing the
                        // field right after does not change what the listener receives on the UI
                        // thread.
                        notifyUsbCardDisconnect(mNfcReaderDevice.getUsbDevice(),mNfcReaderDevice);
                        mNfcReaderDevice = null;
                    }
                    break;

                case UsbUtils.ACTION_USB_PERMISSION:
                    // A missing extra defaults to false and is handled as a denial.
                    boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbUtils.ACTION_USB_PERMISSION_EXTRA_USB_DEVICE);
                    Log.d(TAG, "onReceive() permission granted: " + hasPermission + " usbDevice=" + usbDevice);
                    if (hasPermission) {
                        // This connects the reader already chosen by tryFindDevice(), if it is still
                        // held. The device carried in the intent is only logged.
                        if (mNfcReaderDevice != null) {
                            onGainUsbPermission(mNfcReaderDevice.getUsbDevice());
                        }
                    } else {
                        // On denial the held reader is dropped and the scan runs again. If a
                        // supported device is still plugged in, permission is requested again, and
                        // each new denial repeats this cycle.
                        Toast.makeText(mActivity, "无权限访问USB", Toast.LENGTH_SHORT).show();
                        mNfcReaderDevice = null;
                        // 重新申请权限
                        tryFindDevice();
                    }
                    break;
            }
        }
    };

    /**
     * 构造函数，上下文和监听器为必须参数
     */
    public NfcApi(Activity activity, OnNfcReaderStateChangeListener listner) {
        mActivity = activity;
        mListner = listner;
    }

    /**
     * Lets deInit() run its teardown only once per init(). It is set before the receiver is
     * registered.
     */
    private boolean mInitialed = false;
    /**
     * 初始化，创建连接
     */
    public void init() {
        // 注册USB插拔监听器
        mInitialed = true;
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(UsbUtils.ACTION_USB_PERMISSION);

        // The receiver is registered without a handler, so onReceive runs on the main thread,
        // which is where the detach and permission paths change mNfcReaderDevice.
        mActivity.registerReceiver(usbReceiver, usbFilter);

        // 寻找并连接设备,处理请求权限
        tryFindDevice();

        Log.d(TAG, "init() ==> " + this);
    }

    /**
     * 使用后调用，注销监听器并断开连接
     */
    public void deInit() {
        // Calling deInit() before init(), or a second time, returns here.
        if(!mInitialed){
            return;
        }
        mInitialed = false;
        // Unregistering throws if the receiver is not registered. The error is logged, and
        // teardown goes on to disconnect the reader.
        try {
            mActivity.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            Log.d(TAG, "deInit() failed to unregisterReceiver:" + usbReceiver);
            e.printStackTrace();
        }

        if (mNfcReaderDevice != null) {
            // The field is cleared after disconnecting, so a later init() must scan and check
            // permission again.
            mNfcReaderDevice.disconnect(mActivity);
            mNfcReaderDevice = null;
        }
        Log.d(TAG, "deInit() ==> " + this);
    }


    /**
     * 当获取到权限后调用此方法初始化读卡器
     */
    private void onGainUsbPermission(final UsbDevice usbDevice) {
        Log.d(TAG, "onGainUsbPermission() " + usbDevice);
        // Reached only while mNfcReaderDevice is non-null: either from tryFindDevice after the
        // permission check, or from the permission broadcast. The argument is only logged, and the
        // flag is set on the held reader.
        mNfcReaderDevice.setHasPermsion(true);
        tryConnectDevice();
    }


    /**
     * 尝试寻找并连接设备
     */
    private void tryFindDevice() {
        // 如果已有可用设备，则直接返回
        if (mNfcReaderDevice != null) {
            Log.d(TAG, "tryFindDevice() return for mNfcReaderDevice is not null! mNfcReaderDevice=" + mNfcReaderDevice);
            return;
        }

        // 寻找可用设备，多个时取最后一个
        for (UsbDevice device : UsbUtils.getUsbDeviceList(mActivity)) {
            NfcOperateInterface nfcOperateInterface = CardFactory.getCardNfcOperateInterface(
                    device.getVendorId(), device.getProductId(), null);
            if (nfcOperateInterface != null) {
                mNfcReaderDevice = new NfcReaderDevice(device, nfcOperateInterface);
            }
        }
        Log.d(TAG, "tryFindDevice() mNfcReaderDevice=" + mNfcReaderDevice);
        if (mNfcReaderDevice == null) {
            return;
        }

        // 申请权限请求
        if (!UsbUtils.hasPermission(mActivity, mNfcReaderDevice.getUsbDevice())) {
            UsbUtils.requestUsbPermissionForDev(mActivity, mNfcReaderDevice.getUsbDevice());
        } else {
            // 拥有权限，则连接设备
            onGainUsbPermission(mNfcReaderDevice.getUsbDevice());
        }
    }

    /**
     * 打开设备
     */
    private void tryConnectDevice() {
        Log.d(TAG, "tryConnectDevice() mNfcReaderDevice=" + mNfcReaderDevice);
        // A held reader and its permission flag are both required. The flag is set by
        // onGainUsbPermission just before this call.
        if (mNfcReaderDevice == null || !mNfcReaderDevice.hasPermission()) {
            return;
        }
        // Only a successful connect beeps the reader and notifies the listener. On failure the
        // reader stays held but unconnected, and tryFindDevice will not rescan while it is held.
        if (mNfcReaderDevice.connect(mActivity)) {
            mNfcReaderDevice.beep(3000);
            notifyUsbCardConnect(mNfcReaderDevice.getUsbDevice(), mNfcReaderDevice);
        }
    }

    /**
     * <h1>检查NfcReaderDevice状态</h1>
     * 读卡器不为空则返回成功<br>
     */
    private NfcOperateResult checkNfcReaderDevice(NfcReaderDevice nfcReaderDevice) {
        // Only null is checked, so a reader that is held but not yet permitted or connected still
        // passes as OK.
        if (nfcReaderDevice == null) {
            return NfcOperateResult.S_RESULT_NO_USEABLE_NFC_READER;
        } else {
            return NfcOperateResult.S_RESULT_OK;
        }
    }

    /**
     * Each worker thread waits 500 ms before it reads mNfcReaderDevice. An interrupt only cuts the
     * wait short and is printed.
     */
    private void trySleep() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入NdefMessage到卡上
     */
    private void writeNdefMessageInternal(final NdefMessage ndefMessage, final String pwd) {
        // A new thread is started for each call, so the caller returns at once, and the result
        // arrives only through notifyNdefWriteFinished.
        new Thread() {
            @Override
            public void run() {
                trySleep();
                // The worker keeps the reader it found, as the main thread may clear the field.
                final NfcReaderDevice nfcReaderDevice = mNfcReaderDevice;
                NfcOperateResult nfcOperateResult = checkNfcReaderDevice(nfcReaderDevice);
                if(!nfcOperateResult.isOk()){
                    // With no reader the callback gets a null reader, so the default beep is
                    // skipped and only a listener can report this failure.
                    notifyNdefWriteFinished(false, null, ndefMessage, nfcOperateResult);
                    return;
                }
                // The message and password go to the reader as given. This includes a null message
                // handed on by writeBluetoothInfo.
                nfcOperateResult = nfcReaderDevice.writeNdefMessage(ndefMessage, pwd);
                notifyNdefWriteFinished(nfcOperateResult.isOk(), nfcReaderDevice, ndefMessage, nfcOperateResult);
            }
        }.start();
    }

    /**
     * 从卡上读取NdefMessage
     */
    private void readNdefMessageInternal() {
        new Thread() {
            @Override
            public void run() {
                trySleep();
                final NfcReaderDevice nfcReaderDevice = mNfcReaderDevice;
                NfcOperateResult nfcOperateResult = checkNfcReaderDevice(nfcReaderDevice);
                if(!nfcOperateResult.isOk()){
                    notifyNdefReadFinished(false, null, null, nfcOperateResult);
                    return;
                }
                NdefMessage ndefMessage =null;
                nfcOperateResult = nfcReaderDevice.readNdefMessage();
                if(nfcOperateResult.isOk()){
                    // The message is taken from the result's extra object only on success, so a
                    // failed read always reports a null message.
                    ndefMessage = (NdefMessage) nfcOperateResult.getExtraObj();
                }
                notifyNdefReadFinished(nfcOperateResult.isOk(), nfcReaderDevice, ndefMessage, nfcOperateResult);
            }
        }.start();
    }

    /**
     * 通过底层接口锁卡
     */
    public void lockNtag(final String lockPwd) {
        // Follows the same steps as the write path: a 500 ms wait, a snapshot of the reader, the
        // null check, then the reader call. The result is posted through notifyLockFinished.
        new Thread() {
            @Override
            public void run() {
                NfcOperateResult nfcOperateResult;
                trySleep();
                final NfcReaderDevice nfcReaderDevice = mNfcReaderDevice;

                nfcOperateResult = checkNfcReaderDevice(nfcReaderDevice);
                if(!nfcOperateResult.isOk()){
                    notifyLockFinished(false, null, nfcOperateResult);
                    return;
                }
                nfcOperateResult = nfcReaderDevice.lockNtag(lockPwd);
                notifyLockFinished(nfcOperateResult.isOk(), nfcReaderDevice, nfcOperateResult);
            }
        }.start();
    }

    /**
     * 通过底层接口开锁卡
     */
    public void unlockNtag(final String unlockPwd) {
        // Same steps as lockNtag, but the unlock password goes to the reader and the result is
        // posted through notifyUnlockFinished.
        new Thread() {
            @Override
            public void run() {
                trySleep();
                final NfcReaderDevice nfcReaderDevice = mNfcReaderDevice;
                NfcOperateResult nfcOperateResult = checkNfcReaderDevice(nfcReaderDevice);
                if(!nfcOperateResult.isOk()){
                    notifyUnlockFinished(false, null, nfcOperateResult);
                    return;
                }
                nfcOperateResult = nfcReaderDevice.unlockNtag(unlockPwd);
                notifyUnlockFinished(nfcOperateResult.isOk(), nfcReaderDevice, nfcOperateResult);
            }
        }.start();
    }

    /**
     * 写入当前平板的蓝牙信息到NFC卡上
     */
    public NdefMessage writeBluetoothOfThisDevice(final String pwd) {
        // Both checks only log. The write is started in every case, and with a null address
        // writeBluetoothInfo starts it with a null message.
        String btAddr = getBtAddressByReflection();
        if (btAddr == null) {
            Log.e(TAG, "writeBluetoothOfThisDevice() Failed to get local bt addr");
        } else if (mNfcReaderDevice == null) {
            Log.e(TAG, "writeBluetoothOfThisDevice() mNfcReaderDevice is null");
        }
        return writeBluetoothInfo(btAddr, pwd);
    }

    /**
     * 写入指定Mac地址的蓝牙信息到NFC卡上
     */
    public NdefMessage writeBluetoothInfo(String btAddr, String pwd) {
        Log.d(TAG, "writeBluetoothInfo() btAddr=" + btAddr);

        // The message stays null when no address is given, and the write thread is started with it
        // anyway.
        NdefMessage ndefMessage = null;
        if (btAddr != null) {
            ndefMessage = NdefMessageUtils.createBluetoothNdefMessage("", btAddr);
        }

        // Returns right after starting the worker thread. The returned message tells what was
        // handed to the write, not whether it was written; the outcome comes through
        // onWriteNdefFinished.
        writeNdefMessageInternal(ndefMessage, pwd);
        return ndefMessage;
    }

    /**
     * 获得当前平板的蓝牙信息对应ndefmessage
     *
     * @return 蓝牙信息ndefMessge
     */
    public NdefMessage getBluetoothInfoNdef() {
        // Builds the message that writeBluetoothOfThisDevice would write without using the reader.
        // It returns null, and starts nothing, when no address is found.
        String btAddr = getBtAddressByReflection();
        if (btAddr == null) {
            Log.e(TAG, "getBluetoothInfoNdef() Failed to get local bt addr");
            return null;
        }

        return NdefMessageUtils.createBluetoothNdefMessage("", btAddr);


    }

    /**
     * 写入Wifi信息到NFC卡上
     *
     * @param wifiName    Wifi 名称。
     * @param wifiKey     Wifi 密码
     * @param wifiAuthTYpe 认证类型，取值为AUTH_TYPE_*常量
     */
    public NdefMessage writeWifiInfo(final String wifiName, final String wifiKey,
    		final short wifiAuthTYpe, final String pwd) {
        // wifiAuthTYpe is passed through unchecked, with the AUTH_TYPE_* constants as its
        // documented values. The built message is returned at once, while the write runs on a
        // worker thread.
        NdefMessage ndefMessage = NdefMessageUtils.createWifiNdefMessage(wifiName, wifiKey, wifiAuthTYpe);
        writeNdefMessageInternal(ndefMessage, pwd);
        return ndefMessage;
    }

    /**
     * Like readNdefMessage below, this only starts a worker thread. Results come back through the
     * listener on the UI thread.
     */
    public void writeNdefMessage(final NdefMessage ndefMessage, final String pwd) {
        writeNdefMessageInternal(ndefMessage, pwd);
    }

    public void readNdefMessage() {
        readNdefMessageInternal();
    }


    /**
     * 获得蓝牙地址，使用方法是反射
     *
     * @return 本机蓝牙地址，异常返回null
     */
    public static String getBtAddressByReflection() {
        // The address is read through the adapter's private mService field and its getAddress
        // method. No adapter, any of the caught reflection failures, or a null service, yields null.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return null;
        }
        // Only the four checked reflection exceptions are caught and printed. An unchecked
        // exception from these calls reaches the caller.
        try {

            Field field = BluetoothAdapter.class.getDeclaredField("mService");
            // 参数值为true，禁用访问控制检查
            field.setAccessible(true);
            Object obj = field.get(bluetoothAdapter);

            if (obj == null) {
                return null;
            }

            // The method is looked up on the runtime class of the service object, and getMethod
            // finds only public methods.
            Method method = obj.getClass().getMethod("getAddress");
            if (method != null) {
                obj = method.invoke(obj);
                if (obj != null) {
                    return obj.toString();
                }
            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * runOnUiThread makes listener code run on the UI thread even when a worker thread calls this.
     * The ternary treats a missing listener like one that returned false.
     */
    private void notifyUsbCardConnect(final UsbDevice usbDevice, final NfcReaderDevice nfcReaderDevice) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListner != null ? !mListner.onDeviceConnect(usbDevice, nfcReaderDevice) : true) {
                    // 未被处理时蜂鸣一声提示用户
                    if (nfcReaderDevice != null) {
                        // Default for an unhandled connect is one 100 ms beep. The interval does
                        // not matter because there is only one beep.
                        beep(nfcReaderDevice, 100, 0, 1);
                    }
                }
            }
        });
    }
    
    /**
     * Same rules as notifyUsbCardConnect, but it asks the listener's onDeviceDisconnect instead.
     */
    private void notifyUsbCardDisconnect(final UsbDevice usbDevice, final NfcReaderDevice nfcReaderDevice) {
    	mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListner != null ? !mListner.onDeviceDisconnect(usbDevice, nfcReaderDevice) : true) {
                    // 未被处理时蜂鸣一声提示用户
                    if (nfcReaderDevice != null) {
                        beep(nfcReaderDevice, 100, 0, 1);
                    }
                }
            }
        });
	}

	/**
	 * Sets the default beep pattern for all four operation callbacks when the event is unhandled.
	 * Success gives two 100 ms beeps 200 ms apart, and failure gives one 1500 ms beep. No beep
	 * plays when the reader is null.
	 */
	private void notifyNdefWriteFinished(final boolean ret, final NfcReaderDevice nfcReaderDevice,
                                         final NdefMessage ndefMessage, final NfcOperateResult nfcOperateResult) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListner != null ? !mListner.onWriteNdefFinished(ret, nfcReaderDevice, ndefMessage, nfcOperateResult) :
                        true) {
                    // 默认的提示动作为成功两声短，失败一声长
                    if(nfcReaderDevice != null) {
                        if (ret) {
                            beep(nfcReaderDevice, 100, 200, 2);
                        } else {
                            beep(nfcReaderDevice, 1500, 200, 1);
                        }
                    }
                }
            }
        });
    }
    /**
     * Same rules as notifyNdefWriteFinished, and the message read from the card, or null, is
     * passed to the listener.
     */
    private void notifyNdefReadFinished(final boolean ret, final NfcReaderDevice nfcReaderDevice,
                                        final NdefMessage ndefMessage, final NfcOperateResult nfcOperateResult) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListner != null ? !mListner.onReadNdefFinished(ret, nfcReaderDevice, ndefMessage,
                        nfcOperateResult) : true) {
                    // 默认的提示动作为成功两声短，失败一声长
                    if(nfcReaderDevice != null) {
                        if (ret) {
                            beep(nfcReaderDevice, 100, 200, 2);
                        } else {
                            beep(nfcReaderDevice, 1500, 200, 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same rules as notifyNdefWriteFinished, without a message.
     */
    private void notifyLockFinished(final boolean ret, final NfcReaderDevice nfcReaderDevice,
                                    final NfcOperateResult nfcOperateResult) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListner != null ? !mListner.onLockFinished(ret, nfcReaderDevice, nfcOperateResult) : true) {
                    // 默认的提示动作为成功两声短，失败一声长
                    if(nfcReaderDevice != null) {
                        if (ret) {
                            beep(nfcReaderDevice, 100, 200, 2);
                        } else {
                            beep(nfcReaderDevice, 1500, 200, 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same rules as notifyLockFinished, reporting to onUnlockFinished.
     */
    private void notifyUnlockFinished(final boolean ret, final NfcReaderDevice nfcReaderDevice,
                                      final NfcOperateResult nfcOperateResult) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListner != null ? !mListner.onUnlockFinished(ret, nfcReaderDevice, nfcOperateResult) : true) {
                    // 默认的提示动作为成功两声短，失败一声长
                    if(nfcReaderDevice != null) {
                        if (ret) {
                            beep(nfcReaderDevice, 100, 200, 2);
                        } else {
                            beep(nfcReaderDevice, 1500, 200, 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * 蜂鸣器辅助方法
     *
     * @param oneBeepDuringMs 单次鸣叫时间
     * @param intervalMs      间隔
     * @param beepTimes       所有鸣叫次数
     */
    public void beep(NfcReaderDevice device, final int oneBeepDuringMs, final int intervalMs, final int beepTimes) {
        // A null device falls back to the reader held at call time. It is captured before the
        // thread starts, so clearing the field later does not stop these beeps.
        NfcReaderDevice nrd = device == null ? mNfcReaderDevice : device;
        // The beeps and sleeps run on their own thread, so the UI thread that calls this from the
        // notify methods is not held.
        new Thread() {
            @Override
            public void run() {
                if (nrd != null) {
                    // Sleeps only between beeps. For 2 beeps 200 ms apart the thread does: beep,
                    // sleep 200, beep. A beepTimes of zero or less plays nothing.
                    for (int i = 0; i < beepTimes; i++) {
                        nrd.beep(oneBeepDuringMs);
                        if (i != beepTimes - 1) {
                            try {
                                Thread.sleep(intervalMs);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }.start();
    }
}
