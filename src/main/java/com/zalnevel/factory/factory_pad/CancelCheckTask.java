/*
 * Checks, when invoked, that a PCR session is still the one a request was made for, and aborts the
 * caller with a DeviceException coded PCR_CANCELLED if it is not. The session, request id and
 * capture are fixed at construction, and invoke only reads them, so it can be called repeatedly as
 * a cancellation check.
 */
package com.zalnevel.factory.factory_pad;

public final class CancelCheckTask implements kotlin.jvm.functions.Function0<Object> {
    public final Pcr532Session session;
    public final long requestId;
    public final CaptureId capture;

    public CancelCheckTask(Pcr532Session session, long requestId, CaptureId captureId) {
        this.session = session;
        this.requestId = requestId;
        this.capture = captureId;
    }

    @Override
    public final Object invoke() {
        Pcr532Session pcr532Session = this.session;
        long requestId = this.requestId;
        CaptureId captureId = this.capture;
        // Any one failure cancels: the session is out of the foreground, it is disposed, its
        // generation no longer equals requestId, or its captureState no longer treats this capture
        // as current.
        if (!pcr532Session.foreground || pcr532Session.disposed || pcr532Session.generation != requestId || !pcr532Session.captureState.isCurrentCapture(captureId)) {
            throw sneakyThrow(new DeviceException("PCR_CANCELLED", "连接已取消，请重新打开外设发卡"));
        }
        return kotlin.Unit.INSTANCE;
    }

    // Throws the checked DeviceException without declaring it, as the Kotlin caller expects.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
