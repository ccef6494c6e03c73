package com.pelraren.start;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The host's Bluetooth radio (robolectric.properties registers it for all tests): each legacy
 * advert that the framework accepts (size and callback checks are the framework's own) is kept in
 * {@link #adverts}, as {advertise data, scan response or null}. Robolectric's own advertiser keeps
 * none of their data.
 */
@Implements(BluetoothLeAdvertiser.class)
public class HostRadio extends ShadowBluetoothLeAdvertiser {
    public static final List<AdvertiseData[]> adverts = Collections.synchronizedList(new ArrayList<>());

    @RealObject
    private BluetoothLeAdvertiser real;

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scanResponse, AdvertiseCallback callback) {
        Advertiser advertiser = reflector(Advertiser.class, real);
        boolean running = callback != null && advertiser.getLegacyAdvertisers().containsKey(callback);
        advertiser.startAdvertising(settings, data, scanResponse, callback);
        if (!running && callback != null && advertiser.getLegacyAdvertisers().containsKey(callback)) {
            adverts.add(new AdvertiseData[]{data, scanResponse});
        }
    }

    @ForType(BluetoothLeAdvertiser.class)
    interface Advertiser {
        @Direct
        void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scanResponse, AdvertiseCallback callback);

        @Accessor("mLegacyAdvertisers")
        Map<AdvertiseCallback, Object> getLegacyAdvertisers();
    }
}
