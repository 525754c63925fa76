/*
 * A factory that Flutter calls to build each camera preview platform view. It uses the standard
 * message codec and ignores viewId and args, passing only the shared diagnostics and the context
 * to PlatformSurface.
 */
package com.zalnevel.factory.factory_pad;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public final class SessionHolder extends PlatformViewFactory {
    public final CameraDiagnostics diagnostics;

    public SessionHolder(CameraDiagnostics diagnostics) {
        super(StandardMessageCodec.INSTANCE);
        this.diagnostics = diagnostics;
    }

    /** Each view created becomes the diagnostics' current surface. */
    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        return new PlatformSurface(diagnostics, context);
    }
}
