/*
 * Plays the NFC issuer channel as Dart would against a started MainActivity, with FakeNfcTag cards
 * tapped through the shadowed NfcAdapter. Each test first opens a capture with startCapture, then
 * opens sessions that give no reply until a card is dispatched. tap() opens a session, dispatches
 * the card and waits. read() and write() carry a snapshot's tagId and fingerprint into the next
 * write, so the issuer can check that the card and its content are unchanged. Errors are checked
 * by code and, where one is given, by the diagnostic map inside the error details.
 */
package com.zalnevel.factory.factory_pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import devices.FakeNfcTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The NFC issuer channel played as Dart would, with stand-in cards tapped through Robolectric's NfcAdapter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcIssuerTest.PlatformTagTechnology.class)
public class NfcIssuerTest {
    /**
     * Robolectric's own BasicTagTechnology shadow keeps connect() and close() off the tag; without
     * it the platform's code runs, so every call reaches the card through its INfcTag.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class PlatformTagTechnology {
    }

    private static final String CHANNEL = "factory_pad/nfc_issuer";
    /**
     * A 32-character hex capture id. call() adds it to each request that does not set its own; a
     * three-character id is refused.
     */
    private static final String CAPTURE = "0123456789abcdef0123456789abcdef";
    private static final String LINK = "https://applink.acme.example/nfc/00112233445566778899aabbccddeeff";
    private static final String OTHER_LINK = "https://applink.acme.example/nfc/ffeeddccbbaa99887766554433221100";
    /**
     * Seven UID bytes, which the issuer reports as the uppercase hex tagId "04A1B2C3D4E5F6".
     */
    private static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
    /**
     * The fingerprint that a card with no records reports.
     */
    private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    /**
     * Kept so that tests can pause the activity and send it to the background.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FakeDart dart;
    /**
     * Numbers the sessions a test opens through open(), so the first is "s1", the next "s2" and so
     * on. Requests sent straight through call() do not advance it.
     */
    private int sessions;

    @Before
    public void nfcFeature() {
        // Runs before each test body builds its activity, so the activity starts on a device that
        // reports the NFC feature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new FakeDart(activity);
        // An adapter left off makes startCapture answer NFC_DISABLED, so launch() switches it on.
        adapter().setEnabled(true);
    }

    private ShadowNfcAdapter adapter() {
        // The shadow wraps the adapter the issuer itself holds, so the issuer sees reader mode and
        // dispatched tags.
        return shadowOf(activity.nfcIssuer.nfcAdapter);
    }

    private FakeDart.Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = FakeDart.args(keysAndValues);
        // putIfAbsent lets a caller pass its own captureId, as captureRefusals does with "ABC".
        arguments.putIfAbsent("captureId", CAPTURE);
        // 100 ms is enough for replies that need no tap. A session waiting for a card still has
        // kind null afterwards.
        return dart.invoke(CHANNEL, method, arguments).await(100);
    }

    /**
     * Fails the test unless startCapture succeeds; sessions are refused while no capture runs.
     */
    private void capture() {
        assertEquals("success", call("startCapture").kind);
    }

    /** Opens a session on the current capture, taps the card and waits for the session's reply. */
    private FakeDart.Reply tap(FakeNfcTag card, String method, Object... keysAndValues) {
        FakeDart.Reply reply = open(method, keysAndValues);
        // A session must not answer before a card is presented. Any early reply, such as an
        // argument error, fails here and shows its code.
        assertNull("no reply before the tap: " + reply.code, reply.kind);
        adapter().dispatchTagDiscovered(card.tap());
        // The reply may come after dispatch returns, so it is awaited for up to five seconds while
        // the main looper runs.
        return reply.await(5000);
    }

    private FakeDart.Reply open(String method, Object... keysAndValues) {
        // Two slots are added at the end: the "sessionId" key and the next session number.
        Object[] all = Arrays.copyOf(keysAndValues, keysAndValues.length + 2);
        all[keysAndValues.length] = "sessionId";
        all[keysAndValues.length + 1] = "s" + (++sessions);
        return call(method, all);
    }

    private Map<String, Object> read(FakeNfcTag card) {
        return tap(card, "startReadSession").map();
    }

    private FakeDart.Reply write(FakeNfcTag card, Map<String, Object> seen, Object... more) {
        // Six slots follow the caller's extra pairs. They hold the snapshot's tagId and
        // fingerprint as expectations and LINK as the uri to write.
        Object[] all = Arrays.copyOf(more, more.length + 6);
        System.arraycopy(new Object[]{"expectedTagId", seen.get("tagId"), "expectedFingerprint", seen.get("fingerprint"),
                "uri", LINK}, 0, all, more.length, 6);
        return tap(card, "startWriteSession", all);
    }

    private static NdefMessage issued(String link) {
        // A URI record followed by an Android application record; the issuer reports this shape as
        // readbackFormat "httpsAarV1".
        return new NdefMessage(NdefRecord.createUri(link), NdefRecord.createApplicationRecord("iot.vendor.example"));
    }

    private static NdefMessage plain() {
        return new NdefMessage(NdefRecord.createUri("https://example.org/menu"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> details(FakeDart.Reply reply) {
        return (Map<String, Object>) reply.details;
    }

    /**
     * Errors carry a map as details, and reasons such as reasonCode, stage and techNames sit in
     * its "diagnostic" entry.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> diagnostic(FakeDart.Reply reply) {
        return (Map<String, Object>) details(reply).get("diagnostic");
    }

    @Test
    public void captureTurnsReaderModeOnAndOff() {
        launch();
        Map<String, Object> reply = call("startCapture").map();
        assertEquals(CAPTURE, reply.get("captureId"));
        assertEquals(Boolean.TRUE, reply.get("captured"));
        assertTrue(adapter().isInReaderMode());

        // The same capture again answers without restarting: the open session survives.
        FakeDart.Reply session = open("startReadSession");
        assertEquals(Boolean.TRUE, call("startCapture").map().get("captured"));
        assertNull(session.kind);

        // Stopping twice succeeds both times. The second stop has no capture left to end and still
        // replies null.
        assertEquals("success", call("stopCapture").kind);
        assertNull(call("stopCapture").value());
        assertFalse(adapter().isInReaderMode());
        // Stopping the capture ends the session left open above with NFC_CANCELLED.
        assertEquals("NFC_CANCELLED", session.await(100).errorCode());
        // With no capture running, a session is refused at once, without a tap.
        assertEquals("NFC_CAPTURE_REQUIRED", open("startReadSession").errorCode());
    }

    @Test
    public void captureRefusals() {
        launch();
        // A three-character capture id is refused as a bad argument, and the refusal carries no
        // details.
        assertEquals("NFC_BAD_ARGUMENT", call("startCapture", "captureId", "ABC").errorCode());
        assertNull(call("startCapture", "captureId", "ABC").details);
        adapter().setEnabled(false);
        assertEquals("NFC_DISABLED", call("startCapture").errorCode());
        adapter().setEnabled(true);
        // After pause the activity is in the background, and a capture is refused even though the
        // adapter is on.
        controller.pause();
        assertEquals("NFC_BACKGROUND", call("startCapture").errorCode());
        // A method the channel does not know is answered notImplemented.
        assertEquals("notImplemented", call("formatEverything").kind);
    }

    @Test
    public void captureWithoutNfcHardware() {
        // The missing hardware is set before the activity is built. launch() is not used, so the
        // adapter is never switched on.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new FakeDart(activity);
        assertEquals("NFC_UNSUPPORTED", call("startCapture").errorCode());
        // Sessions are refused the same way as captures when there is no NFC hardware.
        assertEquals("NFC_UNSUPPORTED", open("startReadSession").errorCode());
    }

    @Test
    public void readSessionAnswersTheSnapshot() {
        launch();
        capture();
        // This is the test's first session, so its snapshot carries sessionId "s1".
        Map<String, Object> snapshot = read(FakeNfcTag.ntag(215, UID));
        assertEquals("04A1B2C3D4E5F6", snapshot.get("tagId"));
        assertEquals("NTAG215", snapshot.get("type"));
        // An NTAG215 card reports a maxSize of 500 bytes.
        assertEquals(500, snapshot.get("maxSize"));
        assertEquals(Boolean.TRUE, snapshot.get("writable"));
        assertEquals(Collections.emptyList(), snapshot.get("uris"));
        assertEquals(Boolean.TRUE, snapshot.get("isEmpty"));
        assertEquals(EMPTY_SHA256, snapshot.get("fingerprint"));
        assertEquals(Collections.emptyList(), snapshot.get("records"));
        assertEquals(CAPTURE, snapshot.get("captureId"));
        assertEquals("s1", snapshot.get("sessionId"));
        // An empty card has nothing to read back, so readbackUri is null.
        assertNull(snapshot.get("readbackUri"));
    }

    @Test
    public void readSessionListsRecordsAndRecognisesIssuedCards() {
        launch();
        capture();
        FakeNfcTag card = FakeNfcTag.ntag(216, UID);
        card.write(issued(LINK));
        Map<String, Object> snapshot = read(card);
        assertEquals("NTAG216", snapshot.get("type"));
        assertEquals(Collections.singletonList(LINK), snapshot.get("uris"));
        assertEquals(Boolean.FALSE, snapshot.get("isEmpty"));
        assertEquals(LINK, snapshot.get("readbackUri"));
        assertEquals("httpsAarV1", snapshot.get("readbackFormat"));
        assertEquals("iot.vendor.example", snapshot.get("readbackAndroidPackage"));
        List<?> records = (List<?>) snapshot.get("records");
        assertEquals(2, records.size());
        Map<?, ?> aar = (Map<?, ?>) records.get(1);
        // Record indexes start at 1, so the second record, the application record, has index 2.
        // tnf 4 is NdefRecord.TNF_EXTERNAL_TYPE.
        assertEquals(2, aar.get("index"));
        assertEquals(4, aar.get("tnf"));
        assertEquals("android.com:pkg", aar.get("type"));
        assertEquals("iot.vendor.example", aar.get("androidPackage"));
        assertNull(aar.get("uri"));
        // A card with records gets a 64-character lowercase hex fingerprint instead of
        // EMPTY_SHA256.
        assertTrue(((String) snapshot.get("fingerprint")).matches("[a-f0-9]{64}"));

        // A blank M1 card is not a card to issue on.
        FakeDart.Reply blank = tap(FakeNfcTag.classic(1024, new byte[]{1, 2, 3, 4}, false), "startReadSession");
        assertEquals("NFC_TAG_UNSUPPORTED", blank.errorCode());
        // The reasonCode tells this case apart from other NFC_TAG_UNSUPPORTED answers, such as
        // CONNECT_IO.
        assertEquals("CLASSIC_NDEF_REQUIRED", diagnostic(blank).get("reasonCode"));
    }

    @Test
    public void writeSessionWritesAnEmptyCardAndReadsItBack() {
        launch();
        capture();
        FakeNfcTag card = FakeNfcTag.ntag(215, UID);
        Map<String, Object> seen = read(card);
        // The write names the tagId and fingerprint from the read just before it, so the card must
        // still match both.
        Map<String, Object> written = write(card, seen).map();
        assertEquals(Boolean.TRUE, written.get("wrote"));
        assertEquals(LINK, written.get("readbackUri"));
        assertEquals(Collections.singletonList(LINK), written.get("uris"));
        assertEquals(CAPTURE, written.get("captureId"));
        // After the write the card holds two records, with LINK in the first.
        assertEquals(2, card.content().getRecords().length);
        assertEquals(LINK, card.content().getRecords()[0].toUri().toString());

        // Written once: the same link again is left as it is.
        Map<String, Object> again = write(card, read(card)).map();
        // A fresh read supplies the new fingerprint. With the link already present nothing is
        // written, and wrote is false.
        assertEquals(Boolean.FALSE, again.get("wrote"));
        assertEquals(LINK, again.get("readbackUri"));
    }

    @Test
    public void writeSessionOnAClassicCardReadsBackOverNdef() {
        launch();
        capture();
        FakeNfcTag card = FakeNfcTag.classic(4096, new byte[]{0x11, 0x22, 0x33, 0x44}, true);
        // A 4096-byte classic card with NDEF reports a four-byte tagId, type MIFARE_CLASSIC and a
        // maxSize of 3356.
        Map<String, Object> seen = read(card);
        assertEquals("11223344", seen.get("tagId"));
        assertEquals("MIFARE_CLASSIC", seen.get("type"));
        assertEquals(3356, seen.get("maxSize"));
        Map<String, Object> written = write(card, seen).map();
        assertEquals(Boolean.TRUE, written.get("wrote"));
        // The readback goes through NDEF, so the application record's package is reported after
        // the write.
        assertEquals("iot.vendor.example", written.get("readbackAndroidPackage"));
    }

    @Test
    public void writeSessionRefusals() {
        launch();
        // With no capture started and no expectations given, a write session is refused as a bad
        // argument without waiting for a tap.
        assertEquals("NFC_BAD_ARGUMENT", call("startWriteSession", "sessionId", "w", "uri", LINK).errorCode());
        capture();
        // 4999 ms is refused as a timeout; cancelTimeoutTagLostAndBackgroundEndTheSession shows
        // that 5000 ms is accepted.
        assertEquals("NFC_BAD_ARGUMENT", open("startReadSession", "timeoutMs", 4999).errorCode());
        FakeNfcTag card = FakeNfcTag.ntag(215, UID);
        card.write(plain());
        Map<String, Object> seen = read(card);
        // A card with unrelated content is not overwritten unless allowOverwrite is set. The
        // refusal leaves the card unchanged, so the same snapshot still matches on the second
        // write and the write goes through.
        assertEquals("NFC_OVERWRITE_REQUIRED", write(card, seen).errorCode());
        assertEquals(Boolean.TRUE, write(card, seen, "allowOverwrite", true).map().get("wrote"));

        FakeNfcTag other = FakeNfcTag.ntag(213, UID);
        other.write(issued(OTHER_LINK));
        // A card already issued with a different link is refused under POLICY_REJECTED, even with
        // allowOverwrite.
        FakeDart.Reply conflict = write(other, read(other), "allowOverwrite", true);
        assertEquals("NFC_OFFICIAL_CONFLICT", conflict.errorCode());
        assertEquals("POLICY_REJECTED", diagnostic(conflict).get("reasonCode"));
        assertEquals(CAPTURE, details(conflict).get("captureId"));

        FakeNfcTag locked = FakeNfcTag.ntag(215, UID);
        locked.makeReadOnly();
        assertEquals("NFC_READ_ONLY", write(locked, read(locked)).errorCode());

        FakeNfcTag small = FakeNfcTag.ntag(215, UID);
        // 96 bytes of data area leave too little room for the link and its record, so the write is
        // refused with NFC_CAPACITY.
        small.limitDataArea(96);
        assertEquals("NFC_CAPACITY", write(small, read(small)).errorCode());

        FakeNfcTag first = FakeNfcTag.ntag(215, UID);
        Map<String, Object> firstSeen = read(first);
        FakeNfcTag second = FakeNfcTag.ntag(215, new byte[]{0x04, 1, 2, 3, 4, 5, 6});
        // The first card's snapshot names a UID other than the second card's, so the second card
        // is refused.
        assertEquals("NFC_DIFFERENT_TAG", write(second, firstSeen).errorCode());

        // The first card's content changes after it was read, so its old fingerprint no longer
        // matches. Even with allowOverwrite nothing is written, and the card keeps the plain link.
        first.write(plain());
        assertEquals("NFC_CONTENT_CHANGED", write(first, firstSeen, "allowOverwrite", true).errorCode());
        assertEquals("https://example.org/menu", first.content().getRecords()[0].toUri().toString());
    }

    @Test
    public void issueSessionWritesOnlyEmptyCards() {
        launch();
        capture();
        FakeNfcTag empty = FakeNfcTag.ntag(213, UID);
        // An issue session takes only the uri, with no expectations from an earlier read.
        Map<String, Object> issued = tap(empty, "startIssueSession", "uri", LINK).map();
        assertEquals(Boolean.TRUE, issued.get("wrote"));
        assertEquals(LINK, issued.get("readbackUri"));
        assertEquals(LINK, empty.content().getRecords()[0].toUri().toString());

        FakeNfcTag used = FakeNfcTag.ntag(213, UID);
        used.write(plain());
        // A card with content is left untouched: wrote is false, and the reply lists what the card
        // already holds.
        Map<String, Object> left = tap(used, "startIssueSession", "uri", LINK).map();
        assertEquals(Boolean.FALSE, left.get("wrote"));
        assertEquals(Collections.singletonList("https://example.org/menu"), left.get("uris"));
        assertEquals(1, used.content().getRecords().length);

        // A link ending in /nfc/x, rather than a value shaped like LINK's, is refused before any
        // tap.
        assertEquals("NFC_BAD_ARGUMENT", open("startIssueSession", "uri", "https://applink.acme.example/nfc/x").errorCode());
    }

    @Test
    public void toolInspectAndClear() {
        launch();
        capture();
        FakeNfcTag card = FakeNfcTag.ntag(215, UID);
        card.write(issued(LINK));
        Map<String, Object> inspected = tap(card, "startToolSession", "kind", "INSPECT", "expectedTagId", "04A1B2C3D4E5F6").map();
        assertEquals("04A1B2C3D4E5F6", inspected.get("tagId"));
        assertEquals(Boolean.TRUE, inspected.get("hasNdef"));
        assertEquals(Boolean.TRUE, inspected.get("actualNdefRead"));
        // The read needed no second tap, so requiresRetap is false.
        assertEquals(Boolean.FALSE, inspected.get("requiresRetap"));
        assertEquals(Collections.singletonList(LINK), inspected.get("uris"));

        // CLEAR without confirmed is refused at once, before any card is tapped.
        assertEquals("NFC_TOOL_CONFIRM_REQUIRED",
                open("startToolSession", "kind", "CLEAR", "expectedTagId", inspected.get("tagId"),
                        "expectedFingerprint", inspected.get("fingerprint")).errorCode());
        Map<String, Object> cleared = tap(card, "startToolSession", "kind", "CLEAR", "confirmed", true,
                "expectedTagId", inspected.get("tagId"), "expectedFingerprint", inspected.get("fingerprint")).map();
        // Clearing leaves one record of TNF_EMPTY, which the issuer reports as isEmpty.
        assertEquals(Boolean.TRUE, cleared.get("isEmpty"));
        assertEquals(1, card.content().getRecords().length);
        assertEquals(NdefRecord.TNF_EMPTY, card.content().getRecords()[0].getTnf());

        // The fingerprint seen before clearing no longer matches.
        FakeDart.Reply stale = tap(card, "startToolSession", "kind", "CLEAR", "confirmed", true,
                "expectedTagId", inspected.get("tagId"), "expectedFingerprint", inspected.get("fingerprint"));
        assertEquals("NFC_CONTENT_CHANGED", stale.errorCode());
        // The content check refuses before any format, so formatAttempted is false.
        assertEquals(Boolean.FALSE, details(stale).get("formatAttempted"));

        // A request may leave its expectations null; it still hashes, equal to its twin.
        assertEquals(new ToolRequest(ToolKind.INSPECT, false, null, null, null).hashCode(),
                new ToolRequest(ToolKind.INSPECT, false, null, null, null).hashCode());
    }

    @Test
    public void toolFormatsABlankClassicCardAndVerifiesIt() {
        launch();
        capture();
        FakeNfcTag card = FakeNfcTag.classic(1024, new byte[]{0x0A, 0x0B, 0x0C, 0x0D}, false);
        // INSPECT answers with the card's real tagId even though "00000000" was expected, so
        // INSPECT does not refuse this tag.
        Map<String, Object> inspected = tap(card, "startToolSession", "kind", "INSPECT", "expectedTagId", "00000000").map();
        assertEquals("0A0B0C0D", inspected.get("tagId"));
        // A blank 1024-byte classic card reports its size, no NDEF and formatable true.
        assertEquals(1024, inspected.get("classicSize"));
        assertEquals(Boolean.FALSE, inspected.get("hasNdef"));
        assertEquals(Boolean.TRUE, inspected.get("formatable"));

        // FORMAT also needs expectedClassicSize; without it the request is refused before any tap.
        assertEquals("NFC_BAD_ARGUMENT", open("startToolSession", "kind", "FORMAT", "confirmed", true,
                "expectedTagId", "0A0B0C0D").errorCode());
        Map<String, Object> formatted = tap(card, "startToolSession", "kind", "FORMAT", "confirmed", true,
                "expectedTagId", "0A0B0C0D", "expectedClassicSize", 1024).map();
        // Formatting asks for the card again: requiresRetap is true, and the next tap runs
        // VERIFY_FORMAT.
        assertEquals(Boolean.TRUE, formatted.get("requiresRetap"));
        assertEquals(Boolean.TRUE, formatted.get("formatAttempted"));

        // VERIFY_FORMAT on the retapped card finds NDEF with no records.
        Map<String, Object> verified = tap(card, "startToolSession", "kind", "VERIFY_FORMAT",
                "expectedTagId", "0A0B0C0D", "expectedClassicSize", 1024).map();
        assertEquals(Boolean.TRUE, verified.get("hasNdef"));
        assertEquals(Boolean.TRUE, verified.get("isEmpty"));

        // Formatting again is refused once the card has NDEF.
        FakeDart.Reply again = tap(card, "startToolSession", "kind", "FORMAT", "confirmed", true,
                "expectedTagId", "0A0B0C0D", "expectedClassicSize", 1024);
        assertEquals("NFC_TOOL_ALREADY_NDEF", again.errorCode());
        // A card with another UID fails VERIFY_FORMAT's tag check.
        FakeDart.Reply other = tap(FakeNfcTag.classic(1024, new byte[]{1, 2, 3, 4}, true), "startToolSession",
                "kind", "VERIFY_FORMAT", "expectedTagId", "0A0B0C0D", "expectedClassicSize", 1024);
        assertEquals("NFC_DIFFERENT_TAG", other.errorCode());
    }

    @Test
    public void cancelTimeoutTagLostAndBackgroundEndTheSession() {
        launch();
        capture();
        FakeDart.Reply cancelled = open("startReadSession");
        // Cancelling an unknown session id still succeeds and leaves s1 open.
        assertEquals("success", call("cancelSession", "sessionId", "another").kind);
        assertNull(cancelled.kind);
        // Cancelling s1 replies null to the cancel call. It ends s1 with NFC_CANCELLED, and the
        // details name both the session and the capture.
        assertNull(call("cancelSession", "sessionId", "s1").value());
        assertEquals("NFC_CANCELLED", cancelled.await(100).errorCode());
        assertEquals("s1", details(cancelled).get("sessionId"));
        assertEquals(CAPTURE, details(cancelled).get("captureId"));
        // The 5000 ms timeout runs on the main looper's clock. After 4999 ms there is no reply,
        // and one more millisecond ends the session with NFC_TIMEOUT.
        FakeDart.Reply timedOut = open("startReadSession", "timeoutMs", 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertNull(timedOut.kind);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("NFC_TIMEOUT", timedOut.errorCode());

        FakeNfcTag card = FakeNfcTag.ntag(215, UID);
        // With removeAfter(0) the card is lost during the session. The diagnostic shows the stage
        // that failed, get_version, and the tag's technology list.
        card.removeAfter(0);
        FakeDart.Reply lost = tap(card, "startReadSession");
        assertEquals("NFC_TAG_LOST", lost.errorCode());
        assertEquals("TAG_LOST", diagnostic(lost).get("reasonCode"));
        assertEquals("get_version", diagnostic(lost).get("stage"));
        assertEquals(Arrays.asList("NfcA", "MifareUltralight", "Ndef"), diagnostic(lost).get("techNames"));

        // The card has left: a new tap of it fails to connect; a Tag of an earlier tap is stale.
        FakeDart.Reply gone = tap(card, "startReadSession");
        assertEquals("NFC_TAG_UNSUPPORTED", gone.errorCode());
        assertEquals("CONNECT_IO", diagnostic(gone).get("reasonCode"));
        FakeNfcTag present = FakeNfcTag.ntag(215, UID);
        // The card is tapped twice. The Tag from the first tap is stale once the second is taken,
        // and dispatching it gives TAG_STALE under NFC_TAG_LOST.
        android.nfc.Tag earlier = present.tap();
        present.tap();
        FakeDart.Reply stale = open("startReadSession");
        adapter().dispatchTagDiscovered(earlier);
        assertEquals("NFC_TAG_LOST", stale.await(5000).errorCode());
        assertEquals("TAG_STALE", diagnostic(stale).get("reasonCode"));

        FakeDart.Reply left = open("startReadSession");
        // Pausing the activity ends the open session with NFC_BACKGROUND, turns reader mode off
        // and makes new sessions refused.
        controller.pause();
        assertEquals("NFC_BACKGROUND", left.await(100).errorCode());
        assertEquals(CAPTURE, details(left).get("captureId"));
        assertFalse(adapter().isInReaderMode());
        assertEquals("NFC_BACKGROUND", open("startReadSession").errorCode());
    }
}
