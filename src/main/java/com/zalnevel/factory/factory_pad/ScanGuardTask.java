package com.zalnevel.factory.factory_pad;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ScanGuardTask implements Function0<Object> {
    public final Pcr532Session channel;
    public final long generation;
    public final SessionTicket ticket;
    public final PcrWriteRequest request;

    public ScanGuardTask(
            Pcr532Session channel, long generation,
            SessionTicket ticket, PcrWriteRequest request
    ) {
        this.channel = channel;
        this.generation = generation;
        this.ticket = ticket;
        this.request = request;
    }

    /** 确认外设读写会话仍然有效，否则抛出 PCR_CANCELLED。 */
    @Override
    public final Object invoke() {
        try {
            Pcr532Session ch = channel;
            // The task passes only if the channel is foreground, not suspended, still on the same
            // generation, still accepts the ticket, and still has this request as its active
            // write.
            if (ch.foreground && !ch.disposed && ch.generation == generation
                    && ch.captureState.isValidTicket(ticket)) {
                boolean replaced;
                synchronized (ch.lock) {
                    replaced = ch.activeWrite != request;
                }
                if (!replaced) {
                    return Unit.INSTANCE;
                }
            }
            throw new DeviceException("PCR_CANCELLED", "外设读写已停止，当前预约已保留");
        } catch (Throwable thrown) {
            // The original throwable, including DeviceException, propagates unwrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    // 不经声明地重新抛出任意异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
