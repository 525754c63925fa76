/*
 * Table from a ToolKind ordinal to a branch number from 1 to 4; a constant missing at runtime
 * leaves its slot 0.
 */
package com.zalnevel.factory.factory_pad;

public abstract class ToolKindMapping {
    public static final int[] WhenMappings;
    static {
        int[] mappings = new int[ToolKind.values().length];
        try {
            mappings[ToolKind.INSPECT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mappings[ToolKind.CLEAR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            // Branch numbers do not follow declaration order: VERIFY_FORMAT gets 3, and FORMAT, at
            // ordinal 2, gets 4.
            mappings[ToolKind.VERIFY_FORMAT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            mappings[ToolKind.FORMAT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        WhenMappings = mappings;
    }
}
