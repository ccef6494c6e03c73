/*
 * Maps a USB reader's vendor and product ID to the NfcOperateInterface class that drives it, and
 * creates an instance on request. Pairs are registered in a static block when the class loads.
 * getCardNfcOperateInterface builds the same key, looks up the class and calls its one-Object
 * constructor. It returns null for an unregistered pair or any reflection failure.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi;

import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.nfcRwDevice.impl.LotuscardOperateIface;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.nfcRwDevice.interfaces.NfcOperateInterface;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class CardFactory {
    private static final String TAG = CardFactory.class.getSimpleName();
    private static HashMap<String, Class> mMap = new HashMap<String, Class>();

    static {
        registerCard(0x067b, 0x230B, LotuscardOperateIface.class);
        registerCard(0x051a, 0x511B, LotuscardOperateIface.class);
    }

    private static void registerCard(int vendorID, int productID, Class cls) {
        String key = getKey(vendorID, productID);
        mMap.put(key, cls);
    }

    private static String getKey(int vendorID, int productID) {
        // Both IDs are formatted as lowercase four-digit hex, so 0x067b and 0x230B give
        // "0x067b:0x230b". Lookup therefore matches registration however the literals are written.
        return String.format("0x%04x:0x%04x", vendorID, productID);
    }

    public static NfcOperateInterface getCardNfcOperateInterface(int vendorID, int productID, Object arg) {
        String key = getKey(vendorID, productID);
        Class cls = mMap.get(key);
        if (null == cls) {
            return null;
        }
        try {
            Constructor<NfcOperateInterface> constructor = cls.getDeclaredConstructor(Object.class);
            return constructor.newInstance(arg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
