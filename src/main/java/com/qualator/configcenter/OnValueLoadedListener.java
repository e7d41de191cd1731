package com.qualator.configcenter;

/**
 * Receives a config value once it is loaded, on the main thread. Never called with null.
 */
public interface OnValueLoadedListener<T> {

    void onValueLoaded(T value);
}
