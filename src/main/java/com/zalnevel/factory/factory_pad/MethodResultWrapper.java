package com.zalnevel.factory.factory_pad;

import io.flutter.plugin.common.MethodChannel;

/**
 * Holds the Flutter result that the default kind of {@link ExportTask} answers with an error.
 */
public final class MethodResultWrapper {
    public final MethodChannel.Result methodResult;

    public MethodResultWrapper(MethodChannel.Result methodResult) {
        this.methodResult = methodResult;
    }
}
