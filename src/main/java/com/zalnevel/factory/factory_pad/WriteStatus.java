/*
 * An enum with two constants and no state or behaviour of its own.
 */
package com.zalnevel.factory.factory_pad;

public enum WriteStatus {
   WRITE,
   ALREADY_WRITTEN;

   WriteStatus() {
   }
}
