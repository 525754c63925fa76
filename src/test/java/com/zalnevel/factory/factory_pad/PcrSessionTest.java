/*
 * Tests the PCR532 reader page on the factory_pad/pcr532 channel end to end, with each call sent
 * as Dart would send it. Each test starts from a launched MainActivity with one permitted reader
 * plugged in, then drives a capture, connect and write sequence. Meanwhile it places, lifts and
 * swaps cards on the reader or sends USB broadcasts. A write is checked by reading the NDEF
 * message back from the card's memory bytes. Calls need this order: startCapture, then connect,
 * then prepareWrite.
 */
package com.zalnevel.factory.factory_pad;

import static com.zalnevel.factory.factory_pad.FakeDart.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.hoho.android.usbserial.driver.SerialDevice;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import devices.Pcr532ReaderDevice;
import devices.Pcr532ReaderDevice.Ntag215;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsbManager;

/** The PCR532 reader page on factory_pad/pcr532, with Robolectric's UsbManager and the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PcrSessionTest {
    /**
     * Channel name given to every FakeDart.invoke in these tests.
     */
    static final String CHANNEL = "factory_pad/pcr532";
    /**
     * A 32-character lowercase hex id. captureRules shows that "ABC" is refused with PCR_ARGUMENT,
     * while the same length with '0' changed to 'f' is well formed but refused with PCR_CAPTURE
     * because another capture is open.
     */
    static final String CAPTURE = "0123456789abcdef0123456789abcdef";
    /**
     * Seven-byte card UIDs as 14 uppercase hex digits; a successful write echoes them back as
     * tagId.
     */
    static final String CARD_A = "04A1B2C3D4E5F6";
    static final String CARD_B = "04112233445566";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FakeDart dart;
    private ShadowUsbManager usb;
    private UsbDevice device;
    private Pcr532ReaderDevice reader;

    @Before
    public void start() {
        // setup() leaves the activity resumed, so the page is in the foreground until a test calls
        // controller.pause().
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new FakeDart(activity);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        usb = shadowOf(activity.getSystemService(UsbManager.class));
        // Plugged with permission, so the default state reports authorized and connect needs no
        // permission broadcast.
        device = plug("/dev/bus/usb/001/002", true);
        // The reader object is found by the device name that plug registered, and tests use it to
        // place and lift cards.
        reader = (Pcr532ReaderDevice) SerialDevice.PLUGGED.get(device.getDeviceName());
    }

    @After
    public void unplugAll() {
        // PLUGGED is static, so without clearing it, devices from one test would still be present
        // in the next.
        SerialDevice.PLUGGED.clear();
    }

    private UsbDevice plug(String name, boolean permitted) {
        // Registers the device with the shadow UsbManager, with or without permission. It also
        // stores a new reader under the same name in PLUGGED, so the USB device and its serial
        // reader are paired by name.
        UsbDevice usbDevice = new UsbDevice.Builder(name, 0x1a86, 0x7523, 0xff, 0, 0, "QinHeng", "USB Serial", "2.64",
            new UsbConfiguration[0], "", false, false, false, false, false).build(new IUsbSerialReader.Default());
        usb.addOrUpdateUsbDevice(usbDevice, permitted);
        SerialDevice.PLUGGED.put(name, new Pcr532ReaderDevice());
        return usbDevice;
    }

    /**
     * Sends the call without waiting; args pairs up alternating keys and values. The Reply can be
     * awaited later, so tests can act while a call is still pending.
     */
    private FakeDart.Reply call(String method, Object... keysAndValues) {
        return dart.invoke(CHANNEL, method, args(keysAndValues));
    }

    /**
     * For calls that only need the capture id; waits up to 5000 ms for the reply.
     */
    private FakeDart.Reply capture(String method) {
        return call(method, "captureId", CAPTURE).await(5000);
    }

    /**
     * startCapture must come first. Without it, connect is refused with PCR_CAPTURE, as
     * captureRules shows.
     */
    private Map<String, Object> connect() {
        capture("startCapture").value();
        return capture("connect").map();
    }

    /**
     * Not awaited, so tests can place or lift cards while the write waits. The tests show
     * timeoutMs 4999 and 60001 refused, and 5000, 10000 and 30000 accepted.
     */
    private FakeDart.Reply prepareWrite(String uri, int timeoutMs) {
        return call("prepareWrite", "captureId", CAPTURE, "uri", uri, "sessionId", "session-1", "timeoutMs", timeoutMs);
    }

    /**
     * A link on the accepted host ending in 32 copies of c; for example, link('a') ends in 32 'a'
     * characters. The same tail on another host is refused in prepareWriteArgumentsAndWaiting.
     */
    private static String link(char c) {
        return "https://applink.acme.example/nfc/" + String.join("", Collections.nCopies(32, String.valueOf(c)));
    }

    /**
     * Passes idleUntil a condition that is never true, so only the ms limit can end the wait.
     */
    private static void idle(long ms) {
        FakeDart.idleUntil(() -> false, ms);
    }

    private void sendPermission(boolean granted) throws Exception {
        // As UsbManager answers: it sends the session's PendingIntent, filling in the device and the grant.
        String action = activity.getPackageName() + ".PCR532_USB_PERMISSION";
        // FLAG_NO_CREATE with the same action, package and request code 532 fetches the
        // PendingIntent the page already made; if none exists, getBroadcast returns null and the
        // send fails. FLAG_MUTABLE lets the fill-in extras below reach the receiver.
        PendingIntent intent = PendingIntent.getBroadcast(activity, 532, new Intent(action).setPackage(activity.getPackageName()),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        intent.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Gives the broadcast time to be delivered before the test goes on.
        idle(50);
    }

    private void detach(UsbDevice usbDevice) {
        // The device is taken out of PLUGGED and the shadow UsbManager before the DETACHED
        // broadcast, so any lookup made while handling it finds no device.
        SerialDevice.PLUGGED.remove(usbDevice.getDeviceName());
        usb.removeUsbDevice(usbDevice);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        idle(50);
    }

    /** The NDEF message in the card's user memory (a short TLV at page 4), or null if none. */
    private static byte[] ndefOn(Ntag215 card) {
        // User memory starts at page 4, which is byte 16 at 4 bytes per page.
        byte[] memory = card.memory;
        // Byte 16 must be the NDEF TLV type 0x03, and byte 17 is a one-byte length read as
        // unsigned. A length of 0x20 returns bytes 18 to 49. A length of 0 returns null, which is
        // how an interrupted write is seen as empty.
        return memory[16] == 0x03 && memory[17] != 0 ? Arrays.copyOfRange(memory, 18, 18 + (memory[17] & 0xff)) : null;
    }

    @Test
    public void captureOpensAndClosesAndStatusReportsTheReader() {
        Map<String, Object> opened = capture("startCapture").map();
        assertEquals(CAPTURE, opened.get("captureId"));
        assertEquals(Boolean.TRUE, opened.get("captured"));
        Map<String, Object> status = capture("getStatus").map();
        assertEquals(Boolean.TRUE, status.get("supported"));
        assertEquals(Boolean.TRUE, status.get("attached"));
        assertEquals(Boolean.TRUE, status.get("authorized"));
        assertEquals(Boolean.FALSE, status.get("connected"));
        assertNull(status.get("firmware"));
        // After stopCapture, status calls are refused with PCR_CAPTURE again.
        assertNull(capture("stopCapture").value());
        assertEquals("PCR_CAPTURE", capture("getStatus").errorCode());
    }

    @Test
    public void captureRules() {
        assertEquals("PCR_CAPTURE", capture("getStatus").errorCode());
        assertEquals("PCR_ARGUMENT", call("startCapture", "captureId", "ABC").await(1000).errorCode());
        capture("startCapture").value();
        assertEquals("PCR_CAPTURE", call("connect", "captureId", CAPTURE.replace('0', 'f')).await(1000).errorCode());
        // The same id again keeps the capture and the connection.
        connect();
        assertEquals(Boolean.TRUE, capture("startCapture").map().get("captured"));
        assertEquals(Boolean.TRUE, capture("getStatus").map().get("connected"));
        // Pausing refuses a new capture, and after resuming, the earlier capture is gone.
        controller.pause();
        assertEquals("PCR_BACKGROUND", capture("startCapture").errorCode());
        controller.resume();
        assertEquals("PCR_CAPTURE", capture("getStatus").errorCode());
    }

    @Test
    public void connectWithPermissionReportsFirmwareAndDisconnectDropsIt() {
        Map<String, Object> status = connect();
        assertEquals(Boolean.TRUE, status.get("connected"));
        assertEquals("PN532 v1.6", status.get("firmware"));
        assertEquals(Boolean.TRUE, capture("connect").map().get("connected"));
        // disconnect is sent without a captureId and still succeeds.
        assertNull(call("disconnect").await(1000).value());
        status = capture("getStatus").map();
        assertEquals(Boolean.FALSE, status.get("connected"));
        assertNull(status.get("firmware"));
        // With no connection, a write is refused before it waits for any card.
        assertEquals("PCR_NOT_CONNECTED", prepareWrite(link('a'), 5000).await(1000).errorCode());
    }

    @Test
    public void connectWaitsForThePermissionBroadcast() throws Exception {
        // Without permission, connect has to ask for it and then wait.
        usb.revokePermission(device, activity.getPackageName());
        capture("startCapture").value();
        FakeDart.Reply waiting = call("connect", "captureId", CAPTURE);
        idle(50);
        // A null kind means no reply has arrived yet; a second connect meanwhile gets PCR_BUSY.
        assertNull(waiting.kind);
        assertEquals("PCR_BUSY", capture("connect").errorCode());
        // Permission is granted in the shadow before the broadcast, so a later permission check
        // also passes.
        usb.addOrUpdateUsbDevice(device, true);
        sendPermission(true);
        Map<String, Object> status = waiting.await(5000).map();
        assertEquals(Boolean.TRUE, status.get("connected"));
        assertEquals("PN532 v1.6", status.get("firmware"));
    }

    @Test
    public void connectFailures() throws Exception {
        usb.revokePermission(device, activity.getPackageName());
        capture("startCapture").value();
        FakeDart.Reply denied = call("connect", "captureId", CAPTURE);
        sendPermission(false);
        assertEquals("PCR_PERMISSION", denied.await(1000).errorCode());

        FakeDart.Reply unplugged = call("connect", "captureId", CAPTURE);
        // Unplugging answers the pending connect. Because no device is left, the next connect gets
        // PCR_NOT_FOUND.
        detach(device);
        assertEquals("PCR_DISCONNECTED", unplugged.await(1000).errorCode());
        assertEquals("PCR_NOT_FOUND", capture("connect").errorCode());

        plug("/dev/bus/usb/001/003", true);
        UsbDevice second = plug("/dev/bus/usb/001/004", true);
        FakeDart.Reply two = capture("connect");
        // Two readers plugged also give PCR_NOT_FOUND, but with a message other than the one used
        // when no reader is present.
        assertEquals("PCR_NOT_FOUND", two.errorCode());
        assertNotEquals("请通过 OTG 连接 PCR532 读卡器", two.message);

        // A CH340 gadget that is no PN532 reader does not answer its frames.
        usb.removeUsbDevice(second);
        // Replaces the reader at 003 with a device that returns no bytes for every frame, so
        // connect fails with PCR_CONNECTION and status stays unconnected.
        SerialDevice.PLUGGED.put("/dev/bus/usb/001/003", data -> new byte[0]);
        assertEquals("PCR_CONNECTION", capture("connect").errorCode());
        assertEquals(Boolean.FALSE, capture("getStatus").map().get("connected"));
    }

    @Test
    public void prepareWriteIssuesTheCardOnTheReader() throws Exception {
        connect();
        Ntag215 card = new Ntag215(CARD_A);
        reader.place(card);
        // The card is already on the reader, so the write starts without waiting.
        Map<String, Object> result = prepareWrite(link('a'), 10000).await(10000).map();
        assertEquals(Boolean.TRUE, result.get("wrote"));
        assertEquals("session-1", result.get("sessionId"));
        assertEquals(CAPTURE, result.get("captureId"));
        assertEquals(CARD_A, result.get("tagId"));
        assertEquals("NTAG215", result.get("type"));
        assertEquals(492, result.get("maxSize"));
        assertEquals(link('a'), result.get("readbackUri"));
        assertEquals("httpsAarV1", result.get("readbackFormat"));
        assertEquals("iot.vendor.example", result.get("readbackAndroidPackage"));
        assertEquals(2, ((List<?>) result.get("records")).size());
        byte[] written = ndefOn(card);
        NdefMessage message = new NdefMessage(written);
        assertEquals(link('a'), message.getRecords()[0].toUri().toString());
        assertArrayEquals(NdefRecord.createApplicationRecord("iot.vendor.example").getPayload(), message.getRecords()[1].getPayload());
        StringBuilder hex = new StringBuilder();
        // The fingerprint is the SHA-256 of the NDEF bytes read back from the card, in lowercase
        // hex.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(written)) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), result.get("fingerprint"));
        // The lock and configuration pages are left as they were.
        assertEquals((byte) 0xbd, card.memory[130 * 4 + 3]);
        assertEquals(0x04, card.memory[131 * 4]);
    }

    @Test
    public void prepareWriteArgumentsAndWaiting() {
        connect();
        assertEquals("PCR_ARGUMENT", prepareWrite("https://applink.vendor.example/nfc/" + CAPTURE, 10000).await(1000).errorCode());
        assertEquals("PCR_ARGUMENT", prepareWrite(link('a'), 4999).await(1000).errorCode());
        assertEquals("PCR_ARGUMENT", prepareWrite(link('a'), 60001).await(1000).errorCode());
        // A blank sessionId is refused; this call also omits timeoutMs.
        assertEquals("PCR_ARGUMENT", call("prepareWrite", "captureId", CAPTURE, "uri", link('a'), "sessionId", " ")
            .await(1000).errorCode());
        long started = System.currentTimeMillis();
        // No card is placed, so the write can only end by timing out. The 4500 ms bound allows
        // some slack under the 5000 ms asked for.
        FakeDart.Reply timeout = prepareWrite(link('a'), 5000).await(9000);
        assertEquals("PCR_WAIT_TIMEOUT", timeout.errorCode());
        assertTrue(System.currentTimeMillis() - started >= 4500);
    }

    @Test
    public void aBoundLinkRefusesAnotherCardAndAnIssuedCardIsNotOverwritten() {
        connect();
        Ntag215 first = new Ntag215(CARD_A);
        reader.place(first);
        prepareWrite(link('a'), 10000).await(10000).value();
        byte[] issued = ndefOn(first);

        // The issued card still on the reader is not written with another link until it is lifted.
        FakeDart.Reply next = prepareWrite(link('b'), 30000);
        idle(300);
        assertNull(next.kind);
        assertArrayEquals(issued, ndefOn(first));
        reader.remove();
        // Waits until the session has noticed the lift before the next card is placed.
        FakeDart.idleUntil(() -> activity.pcrSession.writeLatch.pendingUid == null, 5000);
        Ntag215 second = new Ntag215(CARD_B);
        reader.place(second);
        assertEquals(CARD_B, next.await(10000).map().get("tagId"));

        // The first link is bound to the first card: another card is refused before any write.
        Ntag215 third = new Ntag215("04998877665544");
        reader.place(third);
        // The link that was issued to CARD_A is refused on a third card, and that card's memory
        // stays without NDEF.
        assertEquals("PCR_BOUND_CARD", prepareWrite(link('a'), 10000).await(10000).errorCode());
        assertNull(ndefOn(third));
    }

    @Test
    public void aLockedCardIsNotWritten() {
        connect();
        Ntag215 card = new Ntag215(CARD_A);
        // Byte 15 is the last byte of page 3. Setting it to 0x0f makes the write fail with
        // PCR_READ_ONLY.
        card.memory[15] = 0x0f;
        reader.place(card);
        assertEquals("PCR_READ_ONLY", prepareWrite(link('a'), 10000).await(10000).errorCode());
        assertNull(ndefOn(card));
        // The link stays free for a writable card.
        card.memory[15] = 0;
        assertEquals(CARD_A, prepareWrite(link('a'), 10000).await(10000).map().get("tagId"));
    }

    @Test
    public void aCardLiftedDuringTheWriteIsWrittenAgainWhenPutBack() throws Exception {
        connect();
        Ntag215 card = new Ntag215(CARD_A);
        reader.place(card);
        // GET_VERSION, two checks, then three page writes; the card leaves at the fourth.
        reader.liftAfter(6);
        FakeDart.Reply reply = prepareWrite(link('a'), 10000);
        // Waits for the lift, then checks that the write is still pending rather than failed.
        FakeDart.idleUntil(() -> reader.card == null, 5000);
        idle(200);
        assertNull(reply.kind);
        // The length is written last, so the interrupted card holds an empty message.
        assertEquals(0x03, card.memory[16]);
        assertNull(ndefOn(card));
        // Putting the same card back lets the held write finish with the full message.
        reader.place(card);
        assertEquals(CARD_A, reply.await(10000).map().get("tagId"));
        assertEquals(link('a'), new NdefMessage(ndefOn(card)).getRecords()[0].toUri().toString());
    }

    @Test
    public void aNewerWriteCancelsTheOlder() {
        connect();
        FakeDart.Reply older = prepareWrite(link('a'), 30000);
        idle(200);
        FakeDart.Reply newer = prepareWrite(link('b'), 30000);
        // Issuing a second write answers the first with PCR_CANCELLED at once, and only the newer
        // link is written.
        assertEquals("PCR_CANCELLED", older.await(1000).errorCode());
        reader.place(new Ntag215(CARD_A));
        assertEquals(link('b'), newer.await(10000).map().get("readbackUri"));
    }

    @Test
    public void unpluggingTheReaderEndsTheWrite() {
        connect();
        FakeDart.Reply waiting = prepareWrite(link('a'), 30000);
        idle(200);
        detach(device);
        assertEquals("PCR_DISCONNECTED", waiting.await(1000).errorCode());
        Map<String, Object> status = capture("getStatus").map();
        assertEquals(Boolean.FALSE, status.get("connected"));
        // Unplugging also ends the connection, and status reports the reader as no longer
        // attached.
        assertEquals(Boolean.FALSE, status.get("attached"));
    }

    @Test
    public void leavingThePageCancelsTheWriteAndDisconnects() {
        connect();
        FakeDart.Reply waiting = prepareWrite(link('a'), 30000);
        idle(200);
        controller.pause();
        // Pausing cancels the pending write. After resuming, a new capture and connect are needed
        // before a write succeeds.
        assertEquals("PCR_CANCELLED", waiting.await(1000).errorCode());
        controller.resume();
        capture("startCapture").value();
        assertEquals(Boolean.FALSE, capture("getStatus").map().get("connected"));
        reader.place(new Ntag215(CARD_A));
        capture("connect").map();
        assertEquals(CARD_A, prepareWrite(link('a'), 10000).await(10000).map().get("tagId"));
    }
}
