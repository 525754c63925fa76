/*
 * Robolectric tests that each build a small object or call one static helper and assert its
 * results, so the asserted values double as worked examples of each helper's rules. The numbers
 * helper supplies list fixtures to the list tests. Most tests are independent, but some read or
 * change process-wide state: the build fingerprint shadow, the LoggingService singleton,
 * Schema.registered and the TransportProvider clients. The assertions that touch these compare the
 * growth or the newest entry rather than absolute contents.
 */
package app.nfc;

import static org.junit.Assert.*;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Parcel;
import cameraaccess.CameraAccessFailure;
import cameracompat.CharacteristicsReader;
import cameracore.CameraInitException;
import cameracore.CameraUnavailableError;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.H5;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.Y3;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.l_2;
import event.LogEvent;
import event.LogTag;
import event.Priority;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import media.MediaSample;
import messages.Payload;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import plugin.dispatch.Schema;
import runtime.LoggingService;

@RunWith(RobolectricTestRunner.class)
public class LibAppNfcTest {

    /**
     * Builds an ImmutableList whose element at each index is the index itself, so numbers(3) is
     * [0, 1, 2]; get bounds-checks first, so a bad index throws instead of returning it.
     */
    private static ImmutableList numbers(int n) {
        return new ImmutableList() {
            @Override
            public Object get(int index) {
                Preconditions.checkElementIndex(index, n);
                return index;
            }

            @Override
            public int size() {
                return n;
            }
        };
    }

    @Test
    public void setViewEqualsAnySetWithTheSameElements() {
        // The view's contents come from Set.of, whose iteration order is unspecified, so equality
        // must compare elements, not order.
        AbstractSetView view = new AbstractSetView() {
            @Override
            public Iterator iterator() {
                return Set.of(1, 2).iterator();
            }

            @Override
            public int size() {
                return 2;
            }
        };
        assertTrue(view.equals(Set.of(2, 1)));
        assertFalse(view.equals(Set.of(1, 3)));
        // Same elements in a List must still be unequal, as a set only equals another set.
        assertFalse(view.equals(List.of(1, 2)));
        // The hash must match any Set with these elements: 1 + 2 = 3.
        assertEquals(Set.of(1, 2).hashCode(), view.hashCode());
    }

    @Test
    public void autoZoomDefaultsAndValueSemantics() {
        AutoZoomOptions off = new AutoZoomOptions(5, .25f, .8f, false, .5f, .8f, 1500, 3000, true, .1f, .05f);
        assertEquals(off, AutoZoomOptions.DEFAULT);
        assertEquals(off.hashCode(), AutoZoomOptions.DEFAULT.hashCode());
        // The expected text shows recentFramesToCheck=10 although no constructor argument is 10.
        assertTrue(off.toString().startsWith("AutoZoomOptions{recentFramesToCheck=10, recentFramesContainingPredictedArea=5,"));
        // The builder's defaults differ from DEFAULT: it yields useConfidenceScore true, so the
        // two must compare unequal.
        AutoZoomOptions built = AutoZoomOptions.newBuilder().build();
        assertTrue(built.useConfidenceScore);
        assertNotEquals(off, built);
    }

    @Test
    public void builderReportsMissingProperties() {
        AutoZoomOptionsBuilder builder = AutoZoomOptions.newBuilder();
        // Clearing bits 0x1 and 0x100 marks two properties unset, and the message names both,
        // space-separated, in the order asserted.
        builder.setFields &= ~(0x1 | 0x100);
        IllegalStateException e = assertThrows(IllegalStateException.class, builder::build);
        assertEquals("Missing required properties: recentFramesToCheck resetIntervalInMillis", e.getMessage());
    }

    @Test
    public void cameraCapabilitiesLooksUpBackwardCompatibility() throws Exception {
        ShadowBuild.setFingerprint("device");
        int[][] capabilities = {{1, 0}};
        CharacteristicsReader reader = new CharacteristicsReader(null) {
            @Override
            public <T> T get(CameraCharacteristics.Key<T> key) {
                return (T) capabilities[0];
            }
        };
        // Capabilities {1, 0} must pass, while {1} alone must fail.
        assertTrue(CameraCapabilities.hasBackwardCompatibleCamera("0", id -> reader));
        capabilities[0] = new int[]{1};
        assertFalse(CameraCapabilities.hasBackwardCompatibleCamera("0", id -> reader));
        CameraAccessFailure failure = new CameraAccessFailure("busy");
        // A lookup that throws must surface as CameraInitException wrapping
        // CameraUnavailableError, which keeps the original failure as its own cause.
        CameraInitException e = assertThrows(CameraInitException.class,
                () -> CameraCapabilities.hasBackwardCompatibleCamera("0", id -> {
                    throw failure;
                }));
        assertTrue(e.getCause() instanceof CameraUnavailableError);
        assertSame(failure, e.getCause().getCause());
    }

    @Test
    public void captureFlagsNamesBitsInFixedOrder() {
        assertEquals("IMAGE_CAPTURE|PREVIEW|VIDEO_CAPTURE", CaptureFlags.describeFlags(7));
        // 6 | 8 = 14 yields two names, while 7 = 1 | 2 | 4 adds PREVIEW, so bit 1 gives PREVIEW
        // and bit 8 adds no name here.
        assertEquals("IMAGE_CAPTURE|VIDEO_CAPTURE", CaptureFlags.describeFlags(6 | 8));
        assertEquals("", CaptureFlags.describeFlags(0));
    }

    @Test
    public void cmacDoublingShiftsAndReduces() {
        // The top bit of byte 0 shifts out, leaving zeros, and that carry XORs 0x87 into the last
        // byte.
        byte[] top = new byte[16];
        top[0] = (byte) 0x80;
        byte[] expected = new byte[16];
        expected[15] = (byte) 0x87;
        assertArrayEquals(expected, CmacSubkeys.doubleBlock(top));
        byte[] carry = new byte[16];
        // Shifting 0x81 left gives 0x02 and carries 1 into byte 0; nothing leaves byte 0, so no
        // 0x87 is applied.
        carry[1] = (byte) 0x81;
        byte[] shifted = new byte[16];
        shifted[0] = 1;
        shifted[1] = 2;
        assertArrayEquals(shifted, CmacSubkeys.doubleBlock(carry));
        // Only 16-byte blocks are accepted.
        assertThrows(IllegalArgumentException.class, () -> CmacSubkeys.doubleBlock(new byte[15]));
    }

    @Test
    public void listIteratorWalksBothWaysAndRefusesChanges() {
        // Starting at 1, next returns 1 and moves the cursor to 2; previous then steps back and
        // returns 1 again.
        ListIterator it = numbers(3).listIterator(1);
        assertTrue(it instanceof ImmutableListIterator);
        assertEquals(1, it.next());
        assertEquals(1, it.previous());
        assertThrows(UnsupportedOperationException.class, () -> it.set(5));
        assertThrows(UnsupportedOperationException.class, it::remove);
        // A start index may equal the size but not exceed it.
        IndexOutOfBoundsException e = assertThrows(IndexOutOfBoundsException.class,
                () -> new ImmutableListIterator(numbers(3), 4));
        assertEquals("index (4) must not be greater than size (3)", e.getMessage());
    }

    @Test
    public void subListIsABoundCheckedViewOfTheSource() {
        ImmutableList base = numbers(10);
        // Offset 3 and length 4 cover source indices 3..6, so the end offset is 3 + 4 = 7.
        ImmutableSubList view = new ImmutableSubList(base, 3, 4);
        assertEquals(List.of(3, 4, 5, 6), view);
        assertEquals(3, view.getStartOffset());
        assertEquals(7, view.getEndOffset());
        // A sub-list of the view maps back through the offset: view 1..4 is source 4..7.
        assertEquals(base.subList(4, 7), view.subList(1, 4));
        assertThrows(IndexOutOfBoundsException.class, () -> view.get(4));
        assertThrows(IndexOutOfBoundsException.class, () -> view.subList(2, 5));
    }

    @Test
    public void languageSelectorPicksTheMostConfidentTag() {
        // de and fr tie at 0.9; the earlier one, de, must win. No candidates gives und.
        assertEquals("de", LanguageSelector.pickLanguage(new H5(new l_2("en", .4f), new l_2("de", .9f), new l_2("fr", .9f))));
        assertEquals("und", LanguageSelector.pickLanguage(new H5()));
    }

    @Test
    public void dispatcherLogsThroughTheTransportOfItsMode() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", "scan");
        new MessageDispatcher(null, new TransportConfig("x", 1)).send(new Payload(0, fields));
        new MessageDispatcher(null, new TransportConfig("x", 0)).send(new Payload(3, fields));
        // The logger is a shared singleton, so only the newest event under each tag is checked.
        List<LogEvent> proto = LoggingService.getInstance().events(new LogTag("proto"));
        List<LogEvent> json = LoggingService.getInstance().events(new LogTag("json"));
        assertEquals(Priority.VERY_LOW, proto.get(proto.size() - 1).priority);
        assertEquals(Priority.DEFAULT, json.get(json.size() - 1).priority);
        // The json payload is the fields map serialized as UTF-8 JSON.
        assertEquals("{\"name\":\"scan\"}", new String(json.get(json.size() - 1).payload, StandardCharsets.UTF_8));
    }

    @Test
    public void recordParcelRoundTrips() {
        NfcRecordParcel record = new NfcRecordParcel();
        record.title = "t";
        record.url = "https://x";
        record.tagId = "04A1";
        record.second = new NestedParcel();
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The first int is read, then the position is rewound so CREATOR reads the record from its
        // start.
        assertEquals(0xFFFF4F45, parcel.readInt());
        parcel.setDataPosition(0);
        NfcRecordParcel back = NfcRecordParcel.CREATOR.createFromParcel(parcel);
        assertEquals("t", back.title);
        assertEquals("https://x", back.url);
        assertEquals("04A1", back.tagId);
        // Unset fields come back null, and second keeps its NestedParcel type.
        assertNull(back.description);
        assertNull(back.first);
        assertTrue(back.second instanceof NestedParcel);
        parcel.recycle();
    }

    @Test
    public void stringArrayParcelRoundTrips() {
        StringArrayParcel value = new StringArrayParcel();
        value.code = 42;
        value.names = new String[]{"a", "b"};
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Offset 8 skips two 4-byte ints; the int there must be (4 << 16) | 2 = 262146.
        parcel.setDataPosition(8);
        assertEquals((4 << 16) | 2, parcel.readInt());
        parcel.setDataPosition(0);
        StringArrayParcel back = StringArrayParcel.CREATOR.createFromParcel(parcel);
        assertEquals(42, back.code);
        assertArrayEquals(new String[]{"a", "b"}, back.names);
        parcel.recycle();
    }

    @Test
    public void predictedAreaMeasuresValidBoxesOnly() {
        PredictedArea box = new PredictedArea(.1f, .2f, .5f, .6f);
        // (0.5 - 0.1) * (0.6 - 0.2) is 0.16 in float arithmetic, which is 0.16000001; delta 0 pins
        // that exact float.
        assertEquals(0.16000001f, box.area(), 0f);
        // Zero width gives zero area.
        assertEquals(0f, new PredictedArea(.5f, .2f, .5f, .6f).area(), 0f);
        assertFalse(new PredictedArea(.1f, .2f, 1.5f, .6f).isValid());
        assertEquals(new PredictedArea(.1f, .2f, .5f, .6f), box);
        assertEquals(new PredictedArea(.1f, .2f, .5f, .6f).hashCode(), box.hashCode());
        assertEquals("PredictedArea{xMin=0.1, yMin=0.2, xMax=0.5, yMax=0.6, confidenceScore=0.0}", box.toString());
    }

    @Test
    public void registrarsBindTheirFieldsOnceAndRefuseToEncode() {
        // Schema.registered is shared static state, so only the growth caused by touching these
        // INSTANCE fields is counted: 61 entries in all.
        int before = Schema.registered.size();
        Object[] touch = {RegistryEntries1.INSTANCE, RegistryEntries2.INSTANCE, RegistryEntries2b.INSTANCE,
                RegistryEntries3.INSTANCE, RegistryEntries3b.INSTANCE, RegistryEntries8.INSTANCE,
                SchemaRegistrarA.INSTANCE, SchemaRegistrarB.INSTANCE, SchemaRegistrarC.INSTANCE,
                SchemaRegistrarD.INSTANCE, SchemaRegistrarE.INSTANCE, SchemaRegistrarF.INSTANCE,
                SchemaRegistrarG.INSTANCE};
        assertEquals(4 + 2 + 2 + 3 + 3 + 8 + 3 + 7 + 3 + 1 + 15 + 7 + 3, Schema.registered.size() - before);
        // These registrars refuse handle with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> SchemaRegistrarE.INSTANCE.handle("m", null));
        assertThrows(UnsupportedOperationException.class, () -> RegistryEntries8.INSTANCE.handle("m", null));
    }

    @Test
    public void sampleFactoryScalesTimeAndMapsRotation() {
        byte[] bytes = new byte[4];
        Y3 meta = new Y3();
        meta.Q = 2;
        meta.R = 3;
        meta.S = 1;
        meta.T = 5;
        MediaSample sample = SampleFactory.createSample(ByteBuffer.wrap(bytes), meta);
        // The sample keeps the buffer's own array, not a copy.
        assertSame(bytes, sample.data);
        // T = 5 becomes 5000 microseconds, and Q and R become width and height.
        assertEquals(5000L, sample.timestampMicros);
        assertEquals(2, sample.size.width);
        assertEquals(3, sample.size.height);
        // S = 1 maps to orientation 4, and S = 7 maps to 1.
        assertEquals(4, sample.orientation);
        meta.S = 7;
        assertEquals(1, SampleFactory.createSample(ByteBuffer.wrap(bytes), meta).orientation);
    }

    @Test
    public void transportProviderSharesOneClientPerId() {
        // Asking twice for id a returns the same client, and a different id gets a different one.
        FirelogClient a = TransportProvider.get("a");
        assertSame(a, TransportProvider.get("a"));
        assertNotEquals(a, TransportProvider.get("b"));
        // The shared client's config carries mode 1 for its id.
        assertEquals(new TransportConfig("a", 1), a.config);
    }

    @Test
    public void valueIteratorYieldsValuesAndRemovesEntries() {
        Map<Integer, String> map = new HashMap<>(Map.of(1, "x"));
        ValueIterator it = new ValueIterator(map.entrySet().iterator());
        assertTrue(it.hasNext());
        assertEquals("x", it.next());
        // remove goes through to the entry iterator, so the entry leaves the map.
        it.remove();
        assertTrue(map.isEmpty());
        // A null source is rejected at construction, not on first use.
        assertThrows(NullPointerException.class, () -> new ValueIterator(null));
    }
}
