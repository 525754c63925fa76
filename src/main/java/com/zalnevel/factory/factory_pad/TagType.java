/*
 * An immutable pair of a name and a userMemory count, with equality based on both values.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.jvm.internal.Intrinsics;

public final class TagType {
   public final String name;
   public final int userMemory;

   public TagType(String name, int userMemory) {
      this.name = name;
      this.userMemory = userMemory;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TagType)) {
         return false;
      } else if (!Intrinsics.areEqual(this.name, ((TagType)other).name)) {
         return false;
      } else {
         return this.userMemory == ((TagType)other).userMemory;
      }
   }

   @Override
   public final int hashCode() {
      // name must be non-null to hash. Two types with the same name but different userMemory are
      // unequal and normally hash differently.
      return this.name.hashCode() * 31 + Integer.hashCode(this.userMemory);
   }

   @Override
   public final String toString() {
      return "TagType(name=" + this.name + ", userMemory=" + this.userMemory + ")";
   }
}
