/*
 * Sends Wi-Fi credentials and control messages to a TV over Bluetooth LE advertising, without ever
 * connecting. sendWifiPasswordToTv packs the SSID, password and security type into one frame.
 * sendBuf hands that frame to a pool thread, where sendCmdToTv splits it into numbered chunks;
 * each chunk travels in one advert plus its scan response. sendConnectTvSuccessCmd sets
 * isSendFinishCmd first, so sendBuf takes the sendFinish path instead, and startOpenTv sends a
 * separate connectable advert built from a MAC address. All adverts share rightCallback, and the
 * BluetoothAdapter lives in the companion object, so every instance shares it.
 */
package com.pelraren.gmsdkplugin.bluetooth.utils

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.ParcelUuid
import android.text.TextUtils
import android.util.Log

import com.pelraren.gmsdkplugin.callback.OnStateCallBack
import com.pelraren.gmsdkplugin.http.Charsets
import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils
import com.pelraren.gmsdkplugin.utils.LogUtil
import com.pelraren.gmsdkplugin.utils.ThreadPoolManager

import java.sql.DriverManager
import java.util.UUID

class ConnectTvNet(private val mActivity: Activity) {
    /**
     * Runs from the init block after rightCallback has been assigned.
     */
    private fun init() {
        mBluetoothAdapter = initBluetoothAndOpenBluetooth(mActivity)
    }

    /**
     * Built once in the init block and passed to every start and stop, so the stopAdvertising in
     * startRightAdv cancels the last advert this instance started.
     */
    private var rightCallback: AdvertiseCallback? = null
    /**
     * Set only by startOpenTv and kept afterwards, so later chunk and finish adverts also report
     * to it; it is null until then.
     */
    private var mOnStateCallBack: OnStateCallBack? = null
    /**
     * Picks the path in sendBuf: false after sendWifiPasswordToTv, true after
     * sendConnectTvSuccessCmd.
     */
    private var isSendFinishCmd = false
    /**
     * Returns null if any argument is null; otherwise three length bytes, then the SSID, password,
     * type and "*PelraRen*" tag in UTF-8. SSID "Home", password "abc12345" and type "2" give
     * 3+4+8+1+10 = 26 bytes: 4, 8, 1, then the 23 content bytes.
     */
    private fun coverSsidPass(ssid: String?, password: String?, type: String?): ByteArray? {
        if (type == null || ssid == null || password == null) {
            LogUtil.i(
                TAG,
                "encryption == null or ssid == null"
            )
            return null
        }
        LogUtil.i(
            TAG,
            "ssid:----------------" + ssid + "," + "password:" + "***" + ",encryption:" + type
        )
        val ssidBytes: ByteArray = ssid.toByteArray(Charsets.UTF_8)
        val passwordBytes: ByteArray = password.toByteArray(Charsets.UTF_8)
        val typeBytes: ByteArray = type.toByteArray(Charsets.UTF_8)
        // The UTF-8 of a concatenation equals the concatenated UTF-8 of its parts, so copying s
        // yields exactly the separate fields in order.
        val s = ssid + password + type + "*PelraRen*"
        LogUtil.e(TAG, "coverSsidPass  date: " + ssid + "***" + type + "*PelraRen*")

        val headArray = strToByteArray("*PelraRen*")

        // Each length keeps only its low 8 bits, so a field of 256 bytes or more is recorded
        // modulo 256.
        val buf_len =
            intToByte(ssidBytes.size)
        val password_len =
            intToByte(passwordBytes.size)
        val security_type_len =
            intToByte(typeBytes.size)

        val length = 1 + 1 + 1 + ssidBytes.size + passwordBytes.size + typeBytes.size + headArray.size
        val result = ByteArray(length)
        val byteData: ByteArray = s.toByteArray(Charsets.UTF_8)
        result[0] = buf_len
        result[1] = password_len
        result[2] = security_type_len
        // byteData.size equals length - 3, so the copy fills the array exactly.
        System.arraycopy(byteData, 0, result, 3, byteData.size)
        for (i in 0 until length) {
            LogUtil.i(TAG, "i:" + i + ";value:" + result[i])
        }
        return result
    }

    /**
     * Builds a 13-byte frame: byte 0 holds the length 10, bytes 1 and 2 stay zero, and
     * "XGI-FINISH" fills bytes 3 to 12.
     */
    private fun covertFinishMsg(): ByteArray {
        val bs: ByteArray = CONNECT_TV_SUCCESS_MSG.toByteArray(Charsets.UTF_8)
        val bs_length = intToByte(bs.size)
        val length = 1 + 1 + 1 + bs.size
        val result = ByteArray(length)
        result[0] = bs_length
        System.arraycopy(bs, 0, result, 3, bs.size)
        for (i in 0 until length) {
            LogUtil.i(TAG, "i:" + i + ";value:" + result[i])
        }
        return result
    }

    /**
     * Only the lowest byte is returned, so 300 becomes 44, and 128 to 255 come out negative as
     * signed bytes.
     */
    private fun intToByte(i: Int): Byte {
        val b = byteArrayOf((i and 0xFF).toByte(), (i shr 8 and 0xFF).toByte(), (i shr 16 and 0xFF).toByte(), (i shr 24 and 0xFF).toByte())
        LogUtil.i(TAG, "b[0]" + b[0])
        return b[0]
    }

    private fun strToByteArray(str: String): ByteArray {
        return str.toByteArray(Charsets.UTF_8)
    }

    /**
     * @param sendByte 发送的数据
     */
    fun sendBuf(sendByte: ByteArray?) {
        sendByte ?: run {
            LogUtil.i(
                TAG,
                "send buf date is null"
            )
            return
        }
        val bufLen = sendByte.size
        // Taken now: a later command flips the flag before this task may run.
        val sendFinishCmd = isSendFinishCmd
        // Sending runs off the caller's thread because sendCmdToTv sleeps between chunks.
        ThreadPoolManager.getThreadPollProxy().execute(object : Runnable {
            override fun run() {
                if (sendFinishCmd) {
                    sendFinish(sendByte)
                } else {
                    sendCmdToTv(bufLen, sendByte)
                }
            }
        })
    }

    /**
     * Each pass sends one advert. data1 holds an index byte plus up to 10 payload bytes, and data2
     * an index byte plus up to 13; unused bytes stay zero. Indexes rise 0, 1, 2 and wrap past 255.
     * A 26-byte frame goes as index 0 with bytes 0-9 and index 1 with bytes 10-22, then index 2
     * with bytes 23-25 and data2 null.
     */
    private fun sendCmdToTv(bufLen: Int, sendByte: ByteArray) {
        var numSend = 0
        var index = 0
        LogUtil.e(TAG, "numSend:$numSend，bufSize:$bufLen")
        while (numSend < bufLen) {
            // The service UUID (4 bytes), the manufacturer tag (12) and an 11-byte service data
            // field (15) fill the 31-byte advert exactly; a 14-byte chunk makes a 22-byte scan
            // response.
            val data1 = ByteArray(11)
            var data2: ByteArray? = ByteArray(14)
            data1[0] = intToByte(index++)
            val count1 = bufLen - numSend
            if (count1 < 10) {
                System.arraycopy(sendByte, numSend, data1, 1, count1)
                numSend = bufLen
            } else {
                System.arraycopy(sendByte, numSend, data1, 1, 10)
                numSend += 10
            }
            LogUtil.e(TAG, "11 numSend:$numSend，bufSize:$bufLen")
            for (i in 0 until 11) {
                LogUtil.i(TAG, "i:" + i + ";value:" + data1[i])
            }
            // Once the payload is used up, this pass sends no scan response.
            if (numSend >= bufLen) {
                data2 = null
            } else {
                data2?.let {
                    data2[0] = intToByte(index++)
                    val count = bufLen - numSend
                    if (count < 13) {
                        System.arraycopy(sendByte, numSend, data2, 1, count)
                        numSend = bufLen
                    } else {
                        System.arraycopy(sendByte, numSend, data2, 1, 13)
                        numSend += 13
                    }
                    for (i in 0 until 14) {
                        LogUtil.i(TAG, "i:" + i + ";value:" + data2[i])
                    }
                }
            }
            LogUtil.e(TAG, "----------------------------账号before startRightAdv:$index")
            LogUtil.e(TAG, "numSend:" + numSend + "，bufSize:" + bufLen)
            startRightAdv(data1, data2)
            try {
                Log.d(TAG, "sleep 300ms for mstar.bt.driver null")
                // The 6-second wait outlasts the default 2-second advert timeout, so each chunk's
                // advert has ended before the next one starts.
                Thread.sleep(6000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The finish frame goes in the scan response, with one zero byte as the advert's service data,
     * and runs 4 seconds instead of 2.
     */
    private fun sendFinish(sendByte: ByteArray) {
        LogUtil.e(
            TAG,
            "sendFinish======================================================="
        )
        val rightManufacturerData = ByteArray(1)
        startRightAdv(
            rightManufacturerData,
            sendByte, 4
        )
    }

    /**
     * rightManufacturerData becomes the advert's service data and must be non-null, since !!
     * throws otherwise; a non-null sendByte becomes the scan response. timerOutSecond is converted
     * to milliseconds.
     */
    fun startRightAdv(rightManufacturerData: ByteArray?, sendByte: ByteArray?, timerOutSecond: Int = 2) {
        LogUtil.e(TAG, "startRightAdv")
        // Not connectable (there is no GATT server), so no flags field: with it the advert would
        // be 34 bytes, over the 31 of a legacy advert, and fail with ADVERTISE_FAILED_DATA_TOO_LARGE.
        val settings = AdvertiseSettings.Builder()
            .setConnectable(false)
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setTimeout(timerOutSecond * 1000)
            .build()

        //配置广播包数据
        val dataBuilder = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(UUID_SERVER))
            .addManufacturerData(
                0x310C,
                strToByteArray(MANUFACTURER)
            )
            .addServiceData(ParcelUuid(UUID_SERVER), rightManufacturerData!!)
            .setIncludeTxPowerLevel(false)
        val data = dataBuilder.build()

        //得到bluetoothLeAdvertiser对象，通过这个对象开启广播
        val bluetoothLeAdvertiser = mBluetoothAdapter?.bluetoothLeAdvertiser
        // Every advert uses rightCallback; one still running would make this one fail with
        // ADVERTISE_FAILED_ALREADY_STARTED (e.g. the finish advert during a data advert).
        bluetoothLeAdvertiser?.stopAdvertising(rightCallback)

        if (sendByte == null) {
            bluetoothLeAdvertiser?.startAdvertising(settings, data, null, rightCallback)
            LogUtil.e(
                "   *************************   "
            )
        } else {
            // The manufacturer tag is in the advert above; here it would make 34 bytes (limit 31).
            val responSendData = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(UUID_SERVER))
                .addServiceData(ParcelUuid(UUID_SERVER), sendByte)
                .setIncludeTxPowerLevel(false)
                .build()

            bluetoothLeAdvertiser?.startAdvertising(settings, data, responSendData, rightCallback)
            LogUtil.e(TAG, "startRightAdv======================================")
        }
    }

    /**
     * 蓝牙广播发送唤醒数据
     */
    fun startOpenTv(mac: String, call: OnStateCallBack?) {
        // Stored for rightCallback, which reports this advert and later ones.
        this.mOnStateCallBack = call
        LogUtil.e(TAG, "startRightAdv mac:$mac")
        // Bytes 1 to 6 receive the MAC address; afterwards bytes 7 to 15 are rewritten with the
        // values they already hold.
        val rightManufacturerData = byteArrayOf(0, 70, 0, 0, 80, 19, -107, -1, -1, -1, 50, 67, 82, 75, 84, 77)
        try {
            // Parts are written in reverse from index 1, so "AA:BB:CC:DD:EE:FF" puts 0xFF at index
            // 1 and 0xAA at index 6. A non-hex part, or more than 15 parts, throws; the catch logs
            // it and the advert still goes out with the bytes written so far.
            val strArray = mac.split(":").toTypedArray()
            var t = 1
            var i = strArray.size - 1
            // MAC 字节逆序写入，从下标 1 开始
            while (i >= 0) {
                // toByte maps values above 127 to negatives, so "AA" (170) becomes -86.
                val item = strArray[i].toInt(16).toByte()
                rightManufacturerData[t++] = item
                LogUtil.w("  蓝牙开机 ", "  i: $i   item $item")
                i--
            }
            rightManufacturerData[7] = -1
            rightManufacturerData[8] = -1
            rightManufacturerData[9] = -1
            rightManufacturerData[10] = 50
            rightManufacturerData[11] = 67
            rightManufacturerData[12] = 82
            rightManufacturerData[13] = 75
            rightManufacturerData[14] = 84
            rightManufacturerData[15] = 77
            LogUtil.w("  蓝牙开机 ", "bytes: $rightManufacturerData")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Connectable and lasting 6 seconds; with the 3-byte flags field this advert is 3+4+20 =
        // 27 bytes.
        val settings = AdvertiseSettings.Builder()
            .setConnectable(true)
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setTimeout(6000)
            .build()

        //配置广播包数据
        val dataBuilder = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(UUID_SERVER))
            .addManufacturerData(
                0x46,
                rightManufacturerData
            )
            .setIncludeTxPowerLevel(false)
        val data = dataBuilder.build()

        //得到bluetoothLeAdvertiser对象，通过这个对象开启广播
        val mAdvertiser = mBluetoothAdapter?.bluetoothLeAdvertiser
        mAdvertiser?.startAdvertising(settings, data, null, rightCallback)

        LogUtil.w(TAG, "startRightAdv======================================")
    }

    fun sendWifiPasswordToTv(ssid: String, password: String) {
        if (checkBluetoothIsNotEnable(mBluetoothAdapter, mActivity)) {
            return
        }


        var encryption = getWifiEncryption()
        var psw: String = password

        // An empty password forces security type 0, whatever the network reports.
        if (TextUtils.isEmpty(password)) {
            psw = ""
            encryption = SECURITY_NONE
        }

        // Reset before sendBuf reads it, so a credentials send after a finish command still takes
        // the chunked path.
        isSendFinishCmd = false


        LogUtil.d(TAG, " SSID: $ssid   password: ***")
        var ssid1 = ssid
        // An SSID containing a quote loses its first and last characters, so "\"Home\"" becomes
        // Home.
        if (!TextUtils.isEmpty(ssid1)) {
            if (ssid1.contains(PRE)) {
                ssid1 = ssid1.substring(1, ssid1.length - 1)
            }
        }
        LogUtil.e(TAG,
            "------------------ SSID: ${ssid1}   password: ***  getWifiEncryption(): $encryption" +
                    "  deviceName: ${BluetoothAdapter.getDefaultAdapter().name}"
        )
        // The type travels as decimal text, so PSK is sent as the single byte of "2".
        sendBuf(coverSsidPass(ssid1, psw, encryption.toString()))
    }

    fun sendConnectTvSuccessCmd() {
        if (checkBluetoothIsNotEnable(mBluetoothAdapter, mActivity)) {
            return
        }
        LogUtil.d(
            TAG,
            " ControlTvUtils  sendConnectTvSuccessCmd" + "  SSID:${"sendConnectTvSuccessCmd"}"
        )
        // Set before sendBuf captures it, so this frame goes through sendFinish.
        isSendFinishCmd = true
        sendBuf(covertFinishMsg())
    }

    /**
     * Runs after the property initializers above it, so the null initializer of rightCallback
     * cannot overwrite this object.
     */
    init {
        rightCallback = object : AdvertiseCallback() {
            override fun onStartSuccess(
                settingsInEffect: AdvertiseSettings
            ) {
                LogUtil.d(TAG, "BLE rightCallback added successfully")
                DriverManager.println("1. rightCallback success")
                mOnStateCallBack?.state(true)
            }

            override fun onStartFailure(errorCode: Int) {
                //返回错误信息
                mOnStateCallBack?.state(false)
                LogUtil.e(TAG, "Failed to add rightCallback advertisement, reason: $errorCode")
            }
        }
        init()
    }


    companion object {
        /**
         * SSID前缀
         */
        const val PRE = "\""


        /**
         * sdk 发送给tv的标识字符串
         * */
        const val CONNECT_TV_SUCCESS_MSG = "XGI-FINISH"

        /**
         * Null until the first instance is constructed; each constructor replaces it for all
         * instances.
         */
        private var mBluetoothAdapter: BluetoothAdapter? = null

        // 支持Wifi网络加密方式
        /**
         * 加密方式 IEEE802.1x
         */
        private const val SECURITY_EAP = 3

        /**
         * 加密方式 WEP
         */
        private const val SECURITY_WEP = 1

        /**
         * 加密方式 WPAPSK WPA2PSK
         */
        private const val SECURITY_PSK = 2

        /**
         * 加密方式 NONE
         */
        private const val SECURITY_NONE = 0

        /**
         * 加密方式 AP
         */
        private const val SECURITY_AP = 5

        /**
         * TAG
         */
        private const val TAG = "ConnectTvNet"

        /**
         * pelraren 蓝牙发送的厂商信息
         */
        private const val MANUFACTURER = "PELRAREN"
        /**
         * The 16-bit UUID 0x1812 on the Bluetooth base UUID, so it takes 2 bytes in an advert.
         */
        private val UUID_SERVER = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb")


        @JvmStatic
        fun getWifiEncryption(): Int {
            // Uses the context held by AllUtils, so no Activity is needed for this static call.
            val app = AllUtils.mContext.applicationContext
            val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            val wifiInfo = wifiManager?.connectionInfo
            val existingConfigs: List<WifiConfiguration>? = wifiManager?.configuredNetworks
            // PSK (2) is returned when the list is null or no configured network matches the
            // current connection.
            var type = SECURITY_PSK

            existingConfigs?.forEach {
                val configssidTemp: String = it.SSID.replace("\"", "")
                val ssid: String = wifiInfo!!.ssid.replace("\"", "")
                LogUtil.d(TAG, "getWifiEncryption: $ssid")
                val finalSecurity: Int = getSecurity(it)
                // Both the quote-stripped SSID and the network id must match; the first such
                // config decides the result.
                if (ssid == configssidTemp && wifiInfo.networkId == it.networkId) {
                    type = finalSecurity
                    LogUtil.e(TAG, "getWifiEncryption 获取到wifi类型: type: $type")
                    return type
                }
            }
            LogUtil.e(TAG, "getWifiEncryption 没有获取到wifi类型: ")
            return type
        }


        /**
         * 获取wifi配置的加密类型
         */
        @JvmStatic
        fun getSecurity(config: WifiConfiguration): Int {
            // Checked in order PSK, then EAP or 802.1X, then WEP, so a config allowing both PSK
            // and EAP reports PSK.
            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                return SECURITY_PSK
            }
            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(
                    WifiConfiguration.KeyMgmt.IEEE8021X
                )
            ) {
                return SECURITY_EAP
            }
            // With none of those key managements, a set first WEP key means WEP; otherwise the
            // network counts as open (0).
            return if (config.wepKeys[0] != null) SECURITY_WEP else SECURITY_NONE
        }
    }
}
