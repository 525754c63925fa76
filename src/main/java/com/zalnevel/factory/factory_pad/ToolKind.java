/*
 * Four tool operations a ToolRequest can ask for; $ENTRIES exposes them as a Kotlin EnumEntries
 * list.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ToolKind {
    INSPECT,
    CLEAR,
    FORMAT,
    VERIFY_FORMAT;
    
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
