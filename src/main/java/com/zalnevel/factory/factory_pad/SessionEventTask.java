/*
 * Runs one deferred SDK callback for a playback session on the thread that runs it, choosing the
 * Xp2pEventCallback dispatcher by kind.
 */
package com.zalnevel.factory.factory_pad;

public final class SessionEventTask implements Runnable {
    public final CameraDiagnostics manager;
    public final PlaybackSession2 session;
    public final int code;
    public final int kind;

    public SessionEventTask(CameraDiagnostics manager, PlaybackSession2 session, int code, int kind) {
        this.manager = manager;
        this.session = session;
        this.code = code;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kind is set by the posting callback: 0 for general events, 1 for connect failures, and
        // any other value goes to the stream-close path instead of being dropped.
        switch (kind) {
            case 0:
                Xp2pEventCallback.dispatchXp2pEvent(manager, session, code);
                break;
            case 1:
                Xp2pEventCallback.dispatchFail(manager, session, code);
                break;
            default:
                Xp2pEventCallback.dispatchAvDataClose(manager, session, code);
                break;
        }
    }
}
