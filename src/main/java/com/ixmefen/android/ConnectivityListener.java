/*
 * Declares the single callback through which a watcher passes on the new connected state.
 */
package com.ixmefen.android;

/**
 * Told each time the device's connectivity changes.
 */
public interface ConnectivityListener {
    void connectivityStatus(boolean isConnected);
}
