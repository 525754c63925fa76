package com.zalnevel.factory.factory_pad;

/**
 * Keeps only the CameraDiagnostics passed in.
 */
public final class SessionHolder {
    public final CameraDiagnostics diagnostics;

    public SessionHolder(CameraDiagnostics diagnostics) {
        L2.s_2 singleton = L2.s_2.a;
        this.diagnostics = diagnostics;
    }
}
