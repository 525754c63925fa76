/*
 * Checked IOException that carries a short machine-readable code beside the message, which
 * getMessage returns exactly as stored.
 */
package com.zalnevel.factory.factory_pad;

import java.io.IOException;

public final class DeviceException extends IOException {
    public final String code;
    public final String message;

    public DeviceException(String str, String str2) {
        super(str2);
        this.code = str;
        this.message = str2;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
