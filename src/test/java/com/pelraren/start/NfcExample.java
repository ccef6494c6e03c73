/*
 * Runs NfcApi end to end against the NTAG213 that LotusCardDriver holds in memory. After
 * plugInReader attaches a USB reader and grants its permission, the test writes Wi-Fi credentials,
 * reads them back, locks the tag, writes again and unlocks, printing each outcome rather than
 * asserting it. Events queues each listener callback, and await pumps the main looper until the
 * next one arrives and checks its name, so each call must be followed by exactly the callback it
 * expects before the next call. wifiCredential decodes the record that was read back.
 */
package com.pelraren.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.os.Looper;
import android.os.Parcelable;

import com.pelraren.gmsdkplugin.nfc.utils.cc.lotuscard.LotusCardDriver;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.NfcApi;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.NfcOperateResult;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.NfcReaderDevice;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.utils.UsbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Example of the NFC tag library (README): through NfcApi and the stand-in LotusCard reader with
 * an NTAG213 on it, writes Wi-Fi credentials, reads them back, locks the tag, tries a write with a
 * wrong password and unlocks it, printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcExample {
    private static final String TAG_PWD = "A1B2C3D4";

    @Test
    public void start() {
        // The tag lives in a static field of LotusCardDriver, so laying a fresh NTAG213 first
        // drops any data, password or AUTH0 left by an earlier test in the same JVM.
        LotusCardDriver.putTag(213);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events events = new Events();
        NfcApi nfcApi = new NfcApi(activity, events);
        nfcApi.init();
        plugInReader(activity);
        // The connect callback must be the first event queued; any other first callback fails
        // await.
        print(events.await("connect"));

        nfcApi.writeWifiInfo("HomeWifi", "12345678", NfcApi.AUTH_TYPE_WPA2_PSK, "");
        print(events.await("write"));
        nfcApi.readNdefMessage();
        Events.Event read = events.await("read");
        print(read);
        System.out.println("[wifi] " + wifiCredential(read.message));

        nfcApi.lockNtag(TAG_PWD);
        print(events.await("lock"));
        // In LotusCardDriver, pages from AUTH0 on accept a write only after a PWD_AUTH with the
        // stored password since the last Request, so this result depends on the lock above.
        nfcApi.writeWifiInfo("OtherWifi", "87654321", NfcApi.AUTH_TYPE_WPA2_PSK, "11111111");
        print(events.await("write"));
        nfcApi.unlockNtag(TAG_PWD);
        print(events.await("unlock"));
        nfcApi.deInit();
    }

    private static void print(Events.Event e) {
        System.out.println("[" + e.name + "] ok=" + e.ok + " result=" + e.result);
    }

    /**
     * Plugs the LotusCard reader (VID 0x051A, PID 0x511B, one interface: endpoint 0 in, 1 out) into
     * the USB host and plays the system's part: the attach broadcast, then the user granting the
     * permission the app asked for.
     */
    public static UsbDevice plugInReader(Context context) {
        // Endpoint address 0x81 has the USB IN direction bit set and 0x02 is OUT; both are bulk
        // with 64-byte packets.
        UsbInterface iface = new UsbInterface(0, 0, "LotusCard", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        iface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "LotusCard", 0x80, 50);
        config.setInterfaces(new Parcelable[]{iface});
        // The serial reader handed to build answers getSerial with the same serial, "0001", that
        // the builder was given.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x051a, 0x511b, 0, 0, 0, "LotusCard",
                "NFC reader", "1.0", new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The device is added without permission (false), so the app has to ask for it; the grant
        // only comes at grantPermission below.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper delivers the attach broadcast to its receivers before the
        // permission step runs.
        shadowOf(Looper.getMainLooper()).idle();

        usbManager.grantPermission(device);
        Intent asked = new Intent(UsbUtils.ACTION_USB_PERMISSION);
        asked.putExtra(UsbUtils.ACTION_USB_PERMISSION_EXTRA_USB_DEVICE, device);
        // FLAG_NO_CREATE returns the PendingIntent the app already made for its permission
        // request, matched on action and request code 0 (extras are not part of the match),
        // instead of creating one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, asked, PendingIntent.FLAG_NO_CREATE);
        try {
            // send fills EXTRA_PERMISSION_GRANTED=true into that intent, as the system does when
            // the user accepts; the second idle then delivers it.
            pendingIntent.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    /** SSID and network key of a Wi-Fi credential message (WSC TLVs: type, length, value). */
    public static String wifiCredential(NdefMessage message) {
        if (message == null) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(message.getRecords()[0].getPayload());
        // Skips the outer 4-byte type and length header, so the loop walks the TLVs nested inside
        // it.
        bb.position(4);
        String ssid = null;
        String key = null;
        // Each entry is a 2-byte type, a 2-byte length and that many bytes: for 10 45 00 08
        // followed by HomeWifi, the type is 0x1045, the value is 8 bytes and ssid becomes
        // HomeWifi. Other types are skipped, and fewer than 4 bytes left ends the loop.
        while (bb.remaining() >= 4) {
            short type = bb.getShort();
            byte[] value = new byte[bb.getShort()];
            bb.get(value);
            if (type == 0x1045) {
                ssid = new String(value, StandardCharsets.UTF_8);
            } else if (type == 0x1027) {
                key = new String(value, StandardCharsets.UTF_8);
            }
        }
        // A type that never appears leaves its part null, as in "ssid=HomeWifi key=null".
        return "ssid=" + ssid + " key=" + key;
    }

    /** Listener that records each callback, and whether it ran on the UI thread. */
    public static class Events implements NfcApi.OnNfcReaderStateChangeListener {
        public static class Event {
            public String name;
            public boolean ok;
            public NfcReaderDevice reader;
            public NdefMessage message;
            public NfcOperateResult result;
            public boolean onUiThread;
        }

        /**
         * Oldest first: await polls from the head, so callbacks are matched in the order add
         * queued them.
         */
        private final java.util.ArrayDeque<Event> mEvents = new java.util.ArrayDeque<Event>();

        private boolean add(String name, boolean ok, NfcReaderDevice reader, NdefMessage message, NfcOperateResult result) {
            Event e = new Event();
            e.name = name;
            e.ok = ok;
            e.reader = reader;
            e.message = message;
            e.result = result;
            e.onUiThread = Looper.myLooper() == Looper.getMainLooper();
            mEvents.add(e);
            return true;
        }

        /** Runs the UI thread until the next callback arrives (10 s at most); it must be the named one. */
        public Event await(String name) {
            // Each pass idles the main looper so callbacks posted there run, then sleeps 10 ms to
            // give other threads time to deliver theirs; the loop ends on the first event or after
            // 10 s.
            long end = System.currentTimeMillis() + 10000;
            while (mEvents.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            Event e = mEvents.poll();
            // An empty queue reads as "got none"; an unexpected event, such as a lock queued where
            // write was awaited, gives "expected write callback, got lock" and is consumed all the
            // same.
            if (e == null || !name.equals(e.name)) {
                throw new AssertionError("expected " + name + " callback, got " + (e == null ? "none" : e.name));
            }
            return e;
        }

        @Override
        public boolean onDeviceConnect(UsbDevice usbDevice, NfcReaderDevice reader) {
            // ok comes only from whether a reader object arrived with the connect.
            return add("connect", reader != null, reader, null, null);
        }

        @Override
        public boolean onDeviceDisconnect(UsbDevice usbDevice, NfcReaderDevice reader) {
            return add("disconnect", true, reader, null, null);
        }

        @Override
        public boolean onWriteNdefFinished(boolean ok, NfcReaderDevice reader, NdefMessage message, NfcOperateResult result) {
            return add("write", ok, reader, message, result);
        }

        @Override
        public boolean onReadNdefFinished(boolean ok, NfcReaderDevice reader, NdefMessage message, NfcOperateResult result) {
            return add("read", ok, reader, message, result);
        }

        @Override
        public boolean onLockFinished(boolean ok, NfcReaderDevice reader, NfcOperateResult result) {
            return add("lock", ok, reader, null, result);
        }

        @Override
        public boolean onUnlockFinished(boolean ok, NfcReaderDevice reader, NfcOperateResult result) {
            return add("unlock", ok, reader, null, result);
        }
    }
}
