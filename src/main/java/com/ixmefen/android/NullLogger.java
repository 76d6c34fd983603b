/*
 * Overrides only isLoggingEnabled, which answers false. Every other Logger method keeps its
 * inherited behaviour.
 */
package com.ixmefen.android;

/**
 * The default {@link Logger}: logs nothing, and reports logging as disabled so that no message
 * is built for it.
 */
public class NullLogger extends Logger {

    @Override
    public boolean isLoggingEnabled() {
        return false;
    }
}
