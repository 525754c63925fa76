/*
 * An immutable description of one NDEF record: its TNF, type, ID length, URI and Android package.
 * It supports value equality and can be turned into a map for export, with the record's position
 * supplied by the caller.
 */
package com.zalnevel.factory.factory_pad;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

public final class NdefRecordInfo {
   public final int tnf;
   /**
    * Must be non-null because hashCode dereferences it. uri and androidPackage may be null.
    */
   public final String type;
   public final int idLength;
   public final String uri;
   public final String androidPackage;

   public NdefRecordInfo(int tnf, String type, int idLength, String uri, String androidPackage) {
      this.tnf = tnf;
      this.type = type;
      this.idLength = idLength;
      this.uri = uri;
      this.androidPackage = androidPackage;
   }

   /**
    * index is not stored in the record; the caller passes it in, so the same record can appear at
    * different positions. Kotlin's mapOf keeps the six keys in the order written.
    */
   public final Map toMap(int index) {
      Pair[] entries = new Pair[6];
      entries[0] = new Pair("index", index);
      entries[1] = new Pair("tnf", this.tnf);
      entries[2] = new Pair("type", this.type);
      entries[3] = new Pair("idLength", this.idLength);
      entries[4] = new Pair("uri", this.uri);
      entries[5] = new Pair("androidPackage", this.androidPackage);
      return MapsKt.mapOf(entries);
   }

   /**
    * Leaves out the index, since it is not part of the record.
    */
   @Override
   public final String toString() {
      StringBuilder builder = (new StringBuilder()).append("Record(tnf=");
      builder = builder.append(this.tnf).append(", type=");
      builder = builder.append(this.type).append(", idLength=");
      builder = builder.append(this.idLength).append(", uri=");
      builder = builder.append(this.uri).append(", androidPackage=");
      builder = builder.append(this.androidPackage).append(')');
      return builder.toString();
   }

   @Override
   public final int hashCode() {
      // A 31-multiplier hash over the same five fields that equals compares. A null uri or
      // androidPackage contributes 0.
      return ((((Integer.hashCode(this.tnf)) * 31 + this.type.hashCode()) * 31 + Integer.hashCode(this.idLength)) * 31 + (this.uri == null ? 0 : this.uri.hashCode())) * 31 + (this.androidPackage != null ? this.androidPackage.hashCode() : 0);
   }

   @Override
   public final boolean equals(Object other) {
      // Compares all five fields, with null-tolerant checks for the string fields.
      if (this == other) {
         return true;
      } else if (!(other instanceof NdefRecordInfo)) {
         return false;
      } else {
         NdefRecordInfo that = (NdefRecordInfo)other;
         if (this.tnf != that.tnf) {
            return false;
         } else if (!Intrinsics.areEqual(this.type, that.type)) {
            return false;
         } else if (this.idLength != that.idLength) {
            return false;
         } else if (!Intrinsics.areEqual(this.uri, that.uri)) {
            return false;
         } else if (!Intrinsics.areEqual(this.androidPackage, that.androidPackage)) {
            return false;
         } else {
            return true;
         }
      }
   }
}
