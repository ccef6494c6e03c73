/*
 * Checks the phone's Bluetooth and switches it on. Both lookups go through bluetoothAdapter, which
 * yields null when there is no context or no BluetoothManager. When Bluetooth is off,
 * requestEnable shows the system dialog asking the user to turn it on. It uses a fixed request
 * code, which the Activity receives back in onActivityResult.
 */
package com.pelraren.gmsdkplugin.bluetooth.utils

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent

import com.pelraren.gmsdkplugin.moduletool.utils.AllUtils
import com.pelraren.gmsdkplugin.utils.LogUtil

private const val TAG = "BluetoothUtils"

/** 请求打开蓝牙的 requestCode */
private const val REQUEST_ENABLE_BLUETOOTH = 0x1812

/**
 * 手机蓝牙不可用 (没有蓝牙或没打开) 时为 true.
 */
fun checkBluetoothIsNotEnable(): Boolean {
    val adapter = bluetoothAdapter(AllUtils.mContext)
    return adapter == null || !adapter.isEnabled
}

/**
 * 手机蓝牙不可用时为 true, 蓝牙没打开时请用户打开.
 */
fun checkBluetoothIsNotEnable(adapter: BluetoothAdapter?, activity: Activity): Boolean {
    if (adapter == null) {
        LogUtil.w(TAG, "手机不支持蓝牙")
        return true
    }
    if (!adapter.isEnabled) {
        LogUtil.w(TAG, "蓝牙未打开, 请求打开")
        requestEnable(activity)
        return true
    }
    return false
}

/**
 * 取手机的蓝牙适配器并打开蓝牙 (系统不让应用直接打开时请用户打开). 没有蓝牙时为 null.
 */
fun initBluetoothAndOpenBluetooth(activity: Activity): BluetoothAdapter? {
    val adapter = bluetoothAdapter(activity) ?: return null
    if (!adapter.isEnabled) {
        // enable() is deprecated and can throw SecurityException. Either a throw or a false result
        // falls back to asking the user. The adapter is returned even though Bluetooth may still
        // be off at that point.
        val enabled = try {
            @Suppress("DEPRECATION")
            adapter.enable()
        } catch (e: SecurityException) {
            LogUtil.w(TAG, "打开蓝牙: " + e.message)
            false
        }
        if (!enabled) {
            requestEnable(activity)
        }
    }
    return adapter
}

private fun bluetoothAdapter(context: Context?): BluetoothAdapter? {
    // The nullable cast turns a null context or a missing service into null instead of throwing.
    val manager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
    return manager?.adapter
}

private fun requestEnable(activity: Activity) {
    try {
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH)
    } catch (e: Exception) {
        LogUtil.w(TAG, "请求打开蓝牙: " + e.message)
    }
}
