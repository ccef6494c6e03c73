/*
 * Wraps UsbManager calls that find attached USB devices, ask the user for access to one, and open
 * it.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbUtils {
    public static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION_CHANGED";
    public static final String ACTION_USB_PERMISSION_EXTRA_USB_DEVICE = "extra_usb_device";

    /**
     * Returns the first attached device whose vendor id and product id both match, or null when
     * none does.
     */
    public static UsbDevice getUsbDevice(Context ctx, int vid, int pid) {
        List<UsbDevice> list = getUsbDeviceList(ctx);
        for (UsbDevice dev : list) {
            if (dev.getVendorId() == vid && dev.getProductId() == pid) {
                return dev;
            }
        }
        return null;
    }

    public static List<UsbDevice> getUsbDeviceList(Context ctx) {
        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> maps = manager.getDeviceList();
        List<UsbDevice> list = new ArrayList<UsbDevice>();
        // The manager's values go into a new list, so changing the returned list leaves the
        // manager's map untouched.
        list.addAll(maps.values());
        return list;
    }

    public static void requestUsbPermissionForDev(Context ctx, UsbDevice dev) {
        // The answer arrives later as a broadcast with this action and the device in the extra,
        // because requestPermission itself returns nothing; a receiver registered for
        // ACTION_USB_PERMISSION has to handle it.
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.putExtra(ACTION_USB_PERMISSION_EXTRA_USB_DEVICE, dev);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        manager.requestPermission(dev, pendingIntent);
    }

    public static boolean hasPermission(Context ctx, UsbDevice device) {
        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        return manager.hasPermission(device);
    }

    public static UsbDeviceConnection openDevice(Context ctx, UsbDevice device) {
        UsbManager manager = (UsbManager)ctx.getSystemService(Context.USB_SERVICE);
        // UsbManager.openDevice returns null if the device could not be opened.
        return manager.openDevice(device);
    }

}
