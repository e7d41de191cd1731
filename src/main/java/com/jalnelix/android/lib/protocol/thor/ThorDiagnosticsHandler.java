package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

/**
 * Description: receives the diagnostics of every request (set in {@link ThorConfiguration}).
 */
public interface ThorDiagnosticsHandler {

    void onDiagnostics(Context context, ThorDiagnosticsContext diagnosticsContext);
}
