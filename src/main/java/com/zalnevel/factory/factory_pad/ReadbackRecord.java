/*
 * An immutable pair of a URI and an Android package name with value equality. Its toString also
 * prints a fixed format label that is not stored in any field.
 */
package com.zalnevel.factory.factory_pad;

public final class ReadbackRecord {
   public final String uri;
   public final String androidPackage;

   public ReadbackRecord(String uri, String androidPackage) {
      this.uri = uri;
      this.androidPackage = androidPackage;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ReadbackRecord)) {
         return false;
      } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.uri, ((ReadbackRecord)other).uri)) {
         return false;
      } else {
         return kotlin.jvm.internal.Intrinsics.areEqual(this.androidPackage, ((ReadbackRecord)other).androidPackage);
      }
   }

   // The middle term stands for the fixed format.
   @Override
   public final int hashCode() {
      // Both fields are dereferenced here, so hashing needs a non-null uri and androidPackage,
      // even though equals accepts nulls.
      return (this.uri.hashCode() * 31 + 1805228098) * 31 + this.androidPackage.hashCode();
   }

   @Override
   public final String toString() {
      // The format text is a constant, so every record prints the same label no matter what its
      // fields hold.
      return "Readback(uri=" + this.uri + ", format=httpsAarV1, androidPackage=" + this.androidPackage + ")";
   }
}
