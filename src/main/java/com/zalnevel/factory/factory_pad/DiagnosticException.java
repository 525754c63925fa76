/*
 * Checked exception that carries a short string code next to its message, both kept as public
 * final fields for callers to read.
 */
package com.zalnevel.factory.factory_pad;

public final class DiagnosticException extends Exception {
   public final String code;
   public final String message;

   public DiagnosticException(String code, String message) {
      super(message);
      this.code = code;
      this.message = message;
   }

   /**
    * Returns the stored field, which is the same text that was handed to the superclass
    * constructor.
    */
   @Override
   public final String getMessage() {
      return this.message;
   }
}
