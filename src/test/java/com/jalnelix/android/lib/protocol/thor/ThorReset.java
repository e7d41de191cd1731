package com.jalnelix.android.lib.protocol.thor;

/**
 * thor takes its first configuration only (one manager per process): a test that points it at
 * another server clears it first.
 */
public final class ThorReset {

    private ThorReset() {
    }

    public static void clear() {
        ThorManager manager = ThorManager.getInstance();
        if (manager.isInitialized()) {
            manager.reset();
        }
    }
}
