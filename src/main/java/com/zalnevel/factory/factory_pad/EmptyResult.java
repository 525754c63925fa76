/*
 * Stateless L5 value, always used through its one shared instance.
 */
package com.zalnevel.factory.factory_pad;

import app.nfc.L5;

public final class EmptyResult extends L5 {
    public static final EmptyResult INSTANCE = new EmptyResult();
}
