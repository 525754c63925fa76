/*
 * Gives the successor of a request-code counter value, for use with AtomicInteger.getAndUpdate.
 */
package com.zalnevel.factory.factory_pad;

import java.util.function.IntUnaryOperator;

public final class SequenceIncrementer implements IntUnaryOperator {
   // Wraps back to 4916 before the value reaches 65535.
   @Override
   public final int applyAsInt(int current) {
      int next;
      // 65533 gives 65534, while 65534 or anything higher gives 4916.
      if (current >= 65534) {
         next = 4916;
      } else {
         next = current + 1;
      }

      return next;
   }
}
