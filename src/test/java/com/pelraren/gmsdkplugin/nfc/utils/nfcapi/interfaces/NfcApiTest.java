/*
 * Robolectric tests of `NfcApi` against a simulated LotusCard reader and tag.
 * `LotusCardDriver.putTag` picks the tag kind, and `NfcExample.plugInReader` attaches the reader.
 * Each setup puts an NTAG213 tag in place, runs `init`, plugs in the reader and waits for the
 * "connect" event. Every API call reports back through `Events`, which a test awaits by name and
 * then checks for success, result code, message and UI-thread delivery. The `OpenUsbConnections`
 * shadow tracks USB connections that claimed an interface and are not closed yet, so tests can
 * count leaked reader connections.
 */
package com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.pelraren.gmsdkplugin.nfc.utils.cc.lotuscard.LotusCardDriver;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.CardFactory;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.NfcOperateResult;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.interfaces.cardApi.nfcRwDevice.interfaces.NfcOperateInterface;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.utils.NdefMessageParam;
import com.pelraren.gmsdkplugin.nfc.utils.nfcapi.utils.UsbUtils;
import com.pelraren.start.NfcExample;
import com.pelraren.start.NfcExample.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The config routes every `UsbDeviceConnection` in these tests through the tracking shadow below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcApiTest.OpenUsbConnections.class)
public class NfcApiTest {
    /**
     * Eight hex digits. The format test shows that non-hex "ZZZZZZZZ" and an empty string are
     * refused.
     */
    private static final String PWD = "A1B2C3D4";

    /** The framework's USB connection, keeping those that claimed an interface and are not closed yet. */
    @Implements(UsbDeviceConnection.class)
    public static class OpenUsbConnections extends ShadowUsbDeviceConnection {
        /**
         * Static, so it outlives each test; `setUp` clears it. Built as a concurrent set.
         */
        static final Set<UsbDeviceConnection> open = ConcurrentHashMap.newKeySet();
        /**
         * The framework object this shadow stands for, used as the key in `open`.
         */
        @RealObject
        private UsbDeviceConnection real;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            // Recorded before delegating, so the claim is counted whatever `super` returns.
            open.add(real);
            return super.claimInterface(intf, force);
        }

        @Implementation
        protected void close() {
            // Closing drops the connection, so the set holds only claimed connections that are
            // still unclosed.
            open.remove(real);
        }
    }

    private Activity activity;
    private Events events;
    private NfcApi nfcApi;
    private UsbDevice reader;

    @Before
    public void setUp() {
        // Cleared first so the count in the reconnect test starts from this test's own connection.
        OpenUsbConnections.open.clear();
        // A 213 tag by default; tests needing larger messages switch to 216.
        LotusCardDriver.putTag(213);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        events = new Events();
        nfcApi = new NfcApi(activity, events);
        // `init` runs before the reader is plugged in, and the wait below means each test starts
        // with a connected reader.
        nfcApi.init();
        reader = NfcExample.plugInReader(activity);
        assertTrue(events.await("connect").ok);
    }

    @After
    public void tearDown() {
        // The reconnect test also calls `deInit` itself, so there it runs twice.
        nfcApi.deInit();
    }

    /**
     * Writes, checks success and UI-thread delivery, reads back, and requires the read bytes to
     * equal the written ones. It returns the read message for further parsing.
     */
    private NdefMessage writeAndReadBack(NdefMessage written, String pwd) {
        nfcApi.writeNdefMessage(written, pwd);
        Events.Event write = events.await("write");
        // The result's text becomes the failure message.
        assertTrue(write.result.toString(), write.ok);
        assertTrue(write.onUiThread);
        nfcApi.readNdefMessage();
        Events.Event read = events.await("read");
        assertTrue(read.ok);
        assertTrue(read.onUiThread);
        assertArrayEquals(written.toByteArray(), read.message.toByteArray());
        return read.message;
    }

    @Test
    public void wifiCredentialsAreWrittenAndReadBack() {
        // Returns the message it wrote, which is compared byte for byte with what is read back.
        NdefMessage sent = nfcApi.writeWifiInfo("HomeWifi", "12345678", NfcApi.AUTH_TYPE_WPA2_PSK, "");
        assertTrue(events.await("write").ok);
        nfcApi.readNdefMessage();
        Events.Event read = events.await("read");
        assertTrue(read.ok && read.onUiThread);
        assertArrayEquals(sent.toByteArray(), read.message.toByteArray());
        assertEquals("ssid=HomeWifi key=12345678", NfcExample.wifiCredential(read.message));
    }

    @Test
    public void bluetoothPairingDataIsWrittenAndReadBack() {
        NdefMessage sent = nfcApi.writeBluetoothInfo("AA:BB:CC:DD:EE:FF", "");
        assertTrue(events.await("write").ok);
        nfcApi.readNdefMessage();
        NdefRecord record = events.await("read").message.getRecords()[0];
        assertEquals("application/vnd.bluetooth.ep.oob", new String(record.getType()));
        // The payload is checked against a fixed byte sequence and against what
        // `writeBluetoothInfo` returned.
        assertArrayEquals(new byte[]{8, 0, -1, -18, -35, -52, -69, -86}, record.getPayload());
        assertArrayEquals(sent.getRecords()[0].getPayload(), record.getPayload());
    }

    @Test
    public void parameterRecordIsWrittenAndReadBack() throws Exception {
        // A typed record with one key/value pair, parsed back after the round trip.
        NdefMessageParam param = new NdefMessageParam.Builder("projector").add("ip", "127.0.0.1").build();
        NdefMessage read = writeAndReadBack(new NdefMessage(param.getNdefRecord()), "");
        NdefMessageParam parsed = NdefMessageParam.parse(read);
        assertEquals("projector", parsed.getType());
        assertEquals("127.0.0.1", parsed.getParam("ip"));
    }

    @Test
    public void lockedTagTakesWritesOnlyWithItsPassword() {
        NdefMessage msg = new NdefMessage(NdefRecord.createMime("text/plain", "hello".getBytes()));
        // After locking, a write with no password and one with a wrong password fail with
        // different results. A relock or unlock with the wrong password also fails.
        nfcApi.lockNtag(PWD);
        assertTrue(events.await("lock").ok);

        nfcApi.writeNdefMessage(msg, "");
        assertSame(NfcOperateResult.S_RRESULT_WRITE_FAILED_MAYBE_NEED_AUTH, events.await("write").result);
        nfcApi.writeNdefMessage(msg, "11111111");
        assertSame(NfcOperateResult.S_RESULT_AUTH_FAILED, events.await("write").result);
        nfcApi.lockNtag("11111111");
        assertSame(NfcOperateResult.S_RESULT_AUTH_FAILED, events.await("lock").result);
        nfcApi.unlockNtag("11111111");
        assertFalse(events.await("unlock").ok);
        // The right password still allows writing while locked.
        writeAndReadBack(msg, PWD);

        nfcApi.unlockNtag(PWD);
        assertTrue(events.await("unlock").ok);
        // Once unlocked, a write with no password works again.
        writeAndReadBack(msg, "");
    }

    @Test
    public void badPasswordFormatIsReportedNotThrown() {
        nfcApi.lockNtag("ZZZZZZZZ");
        Events.Event lock = events.await("lock");
        assertFalse(lock.ok);
        // A bad format comes back as result code 20 in the event rather than as an exception; an
        // empty password gives the same code.
        assertEquals(20, lock.result.getRet());
        nfcApi.lockNtag("");
        assertEquals(20, events.await("lock").result.getRet());
    }

    @Test
    public void ntag216HoldsMessagesLongerThan254Bytes() {
        // A 600-byte text needs the larger tag. After locking, a write without the password fails
        // even here.
        LotusCardDriver.putTag(216);
        byte[] text = new byte[600];
        java.util.Arrays.fill(text, (byte) 'x');
        writeAndReadBack(new NdefMessage(NdefRecord.createMime("text/plain", text)), "");
        nfcApi.lockNtag(PWD);
        assertTrue(events.await("lock").ok);
        nfcApi.writeNdefMessage(new NdefMessage(NdefRecord.createMime("text/plain", text)), "");
        assertFalse(events.await("write").ok);
    }

    @Test
    public void readerReadsWholeMessagesOfOver127Bytes() {
        LotusCardDriver.putTag(216);
        // A second interface to the same reader, by the ids used below as well, reads the tag
        // directly alongside `NfcApi`.
        NfcOperateInterface iface = CardFactory.getCardNfcOperateInterface(0x051a, 0x511b, null);
        assertTrue(iface.connect(activity, reader, null));
        // one length byte up to 254, then 0xFF and two length bytes
        for (int len : new int[]{200, 600}) {
            byte[] text = new byte[len];
            java.util.Arrays.fill(text, (byte) 'x');
            NdefMessage written = writeAndReadBack(new NdefMessage(NdefRecord.createMime("text/plain", text)), "");
            NfcOperateResult read = iface.readNdefMessage();
            assertTrue(read.toString(), read.isOk());
            // The direct read must match what `NfcApi` wrote, for both the one-byte and the
            // three-byte length form.
            assertArrayEquals(written.toByteArray(), ((NdefMessage) read.getExtraObj()).toByteArray());
        }
    }

    @Test
    public void readerConnectionIsReleasedOnReconnectAndDeInit() {
        // One claimed connection after setup. The permission broadcast reconnects, yet the count
        // stays 1, so the previous connection was closed; `deInit` brings it to 0.
        assertEquals(1, OpenUsbConnections.open.size());
        activity.sendBroadcast(new Intent(UsbUtils.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(events.await("connect").ok);
        assertEquals(1, OpenUsbConnections.open.size());
        writeAndReadBack(new NdefMessage(NdefRecord.createMime("text/plain", "hi".getBytes())), "");
        nfcApi.deInit();
        assertTrue(OpenUsbConnections.open.isEmpty());
    }

    @Test
    public void missingTagUnknownTagAndMissingReaderFail() {
        NdefMessage msg = new NdefMessage(NdefRecord.createMime("text/plain", "hi".getBytes()));
        // With no tag present, a write fails with the no-tag result.
        LotusCardDriver.removeTag();
        nfcApi.writeNdefMessage(msg, "");
        assertSame(NfcOperateResult.S_RESULT_NO_NTAG_FOUND, events.await("write").result);

        // a tag whose capability container says neither NTAG213, 215 nor 216
        LotusCardDriver.putTag(213);
        NfcOperateInterface iface = CardFactory.getCardNfcOperateInterface(0x051a, 0x511b, null);
        // Page 3 is read first and then overwritten through the direct interface. The next
        // `NfcApi` read reports an unknown tag type.
        assertTrue(iface.connect(activity, reader, null) && iface.readOnePage(3, 4).isOk());
        assertTrue(iface.writeBytes(3, new byte[]{0, 0, 0x01, 0}, 4).isOk());
        nfcApi.readNdefMessage();
        assertSame(NfcOperateResult.S_RESULT_UNKNOWN_TYPE_NTAG, events.await("read").result);

        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // The reader is removed from the USB manager before the detach broadcast, so it can no
        // longer be found.
        shadowOf(usbManager).removeUsbDevice(reader);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        assertTrue(events.await("disconnect").onUiThread);
        // the user grants the USB permission only after the reader was unplugged
        activity.sendBroadcast(new Intent(UsbUtils.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
                .putExtra(UsbUtils.ACTION_USB_PERMISSION_EXTRA_USB_DEVICE, reader));
        // With no reader left, the write fails with the no-reader result and carries no reader.
        nfcApi.writeNdefMessage(msg, "");
        Events.Event write = events.await("write");
        assertNull(write.reader);
        assertSame(NfcOperateResult.S_RESULT_NO_USEABLE_NFC_READER, write.result);
    }

    @Test
    public void noBluetoothGivesNoMessage() {
        // With Bluetooth unsupported, both calls return null, and a failed "write" event is still
        // sent.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertNull(nfcApi.getBluetoothInfoNdef());
        assertNull(nfcApi.writeBluetoothOfThisDevice(""));
        assertFalse(events.await("write").ok);
    }
}
