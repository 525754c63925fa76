/*
 * A Comparator over Strings that compares them by length alone, ignoring their content.
 */
package com.zalnevel.factory.factory_pad;

import java.util.Comparator;

// Orders strings by descending length.
public final class LengthComparator implements Comparator {
   public final int mode;

   public LengthComparator(int mode) {
      this.mode = mode;
   }

   @Override
   public final int compare(Object first, Object second) {
      switch(this.mode) {
      case 0: {
         Integer secondLength = ((String)second).length();
         Integer firstLength = ((String)first).length();
         // second is compared with first to reverse the order. For "ab" and "abcd", 2.compareTo(4)
         // is negative, so "abcd" sorts first. Equal lengths give 0, and both branches are
         // identical.
         return secondLength == firstLength ? 0 : secondLength.compareTo(firstLength);
      }
      default: {
         Integer secondLength = ((String)second).length();
         Integer firstLength = ((String)first).length();
         return secondLength == firstLength ? 0 : secondLength.compareTo(firstLength);
      }
      }
   }
}
