package com.zalnevel.factory.factory_pad;

import enums.EnumEntries;
import enums.EnumEntriesList;

/**
 * Declaration order fixes the ordinals that ToolKindMapping indexes by.
 */
public enum ToolKind {
    INSPECT,
    CLEAR,
    FORMAT,
    VERIFY_FORMAT;
    
    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
