/*
 * Immutable value describing one scanned NFC tag, with equality, hashing and a text form over all
 * ten fields. toMap turns it into an ordered string-keyed map for a given session id. It expands
 * the optional readback record into three entries and each NDEF record into its own map.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class TagSnapshot {
    public final String tagId;
    public final String type;
    public final int maxSize;
    public final boolean writable;
    public final ArrayList uris;
    public final boolean isEmpty;
    public final String fingerprint;
    public final ReadbackRecord readback;
    public final ArrayList records;
    public final boolean exactToolEmpty;

    public TagSnapshot(String tagId, String type, int maxSize, boolean writable, ArrayList uris, boolean isEmpty, String fingerprint, ReadbackRecord readback, ArrayList records, boolean exactToolEmpty) {
        // Only tagId and fingerprint are checked for null here; readback may be null, and toMap
        // and hashCode allow for that.
        Intrinsics.checkNotNullParameter(tagId, "tagId");
        Intrinsics.checkNotNullParameter(fingerprint, "fingerprint");
        this.tagId = tagId;
        this.type = type;
        this.maxSize = maxSize;
        this.writable = writable;
        this.uris = uris;
        this.isEmpty = isEmpty;
        this.fingerprint = fingerprint;
        this.readback = readback;
        this.records = records;
        this.exactToolEmpty = exactToolEmpty;
    }

    /**
     * The map always has the same 12 keys in insertion order, with sessionId first and records
     * last; exactToolEmpty is not included.
     */
    public final LinkedHashMap toMap(String sessionId) {
        Pair sessionIdPair = new Pair("sessionId", sessionId);
        Pair tagIdPair = new Pair("tagId", this.tagId);
        Pair typePair = new Pair("type", this.type);
        Pair maxSizePair = new Pair("maxSize", Integer.valueOf(this.maxSize));
        Pair writablePair = new Pair("writable", Boolean.valueOf(this.writable));
        Pair urisPair = new Pair("uris", this.uris);
        Pair isEmptyPair = new Pair("isEmpty", Boolean.valueOf(this.isEmpty));
        Pair fingerprintPair = new Pair("fingerprint", this.fingerprint);
        ReadbackRecord readback = this.readback;
        // With no readback, readbackUri, readbackFormat and readbackAndroidPackage are all present
        // with null values; with a readback, the format is the fixed string httpsAarV1.
        Pair readbackUriPair = new Pair("readbackUri", readback != null ? readback.uri : null);
        Pair readbackFormatPair = new Pair("readbackFormat", readback != null ? "httpsAarV1" : null);
        Pair readbackPackagePair = new Pair("readbackAndroidPackage", readback != null ? readback.androidPackage : null);
        ArrayList records = this.records;
        // collectionSizeOrDefault returns the list's size for a collection, so the result list is
        // presized to the record count.
        ArrayList recordMaps = new ArrayList(CollectionsKt.collectionSizeOrDefault(records, 10));
        // Record maps are numbered from 1.
        int index = 0;
        for (Object record : records) {
            int next = index + 1;
            // index turns negative only after passing Integer.MAX_VALUE, and then
            // throwIndexOverflow throws; the throw null only ends the branch for the compiler.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            // Example: three records produce maps numbered 1, 2 and 3, in list order.
            recordMaps.add(((NdefRecordInfo) record).toMap(next));
            index = next;
        }
        Pair[] pairs = {sessionIdPair, tagIdPair, typePair, maxSizePair, writablePair, urisPair, isEmptyPair, fingerprintPair, readbackUriPair, readbackFormatPair, readbackPackagePair, new Pair("records", recordMaps)};
        // mapCapacity(12) sizes the table so the twelve entries fit without a resize.
        LinkedHashMap map = new LinkedHashMap(MapsKt.mapCapacity(12));
        MapsKt.putAll(map, pairs);
        return map;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TagSnapshot)) {
            return false;
        }
        TagSnapshot tagSnapshot = (TagSnapshot) obj;
        // tagId and fingerprint use areEqual, which also accepts two nulls; the lists compare
        // element by element.
        return Intrinsics.areEqual(this.tagId, tagSnapshot.tagId) && this.type.equals(tagSnapshot.type) && this.maxSize == tagSnapshot.maxSize && this.writable == tagSnapshot.writable && this.uris.equals(tagSnapshot.uris) && this.isEmpty == tagSnapshot.isEmpty && Intrinsics.areEqual(this.fingerprint, tagSnapshot.fingerprint) && Intrinsics.areEqual(this.readback, tagSnapshot.readback) && this.records.equals(tagSnapshot.records) && this.exactToolEmpty == tagSnapshot.exactToolEmpty;
    }

    public final int hashCode() {
        // A 31-multiplier fold over the same ten fields that equals compares, so equal snapshots
        // hash alike; a null readback adds 0.
        int result = this.tagId.hashCode() * 31;
        result = (this.type.hashCode() + result) * 31;
        result = (Integer.hashCode(this.maxSize) + result) * 31;
        result = (Boolean.hashCode(this.writable) + result) * 31;
        result = (this.uris.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.isEmpty) + result) * 31;
        result = (this.fingerprint.hashCode() + result) * 31;
        result = (result + (this.readback == null ? 0 : this.readback.hashCode())) * 31;
        result = (this.records.hashCode() + result) * 31;
        return Boolean.hashCode(this.exactToolEmpty) + result;
    }

    public final String toString() {
        return "Snapshot(tagId=" + this.tagId + ", type=" + this.type + ", maxSize=" + this.maxSize + ", writable=" + this.writable + ", uris=" + this.uris + ", isEmpty=" + this.isEmpty + ", fingerprint=" + this.fingerprint + ", readback=" + this.readback + ", records=" + this.records + ", exactToolEmpty=" + this.exactToolEmpty + ")";
    }
}
