/*
 * Base logger whose every log method does nothing, so an instance can stand in wherever output
 * should be silent; subclasses override only the callbacks they want to report, and
 * isLoggingEnabled still returns true here.
 */
package com.ixmefen.android;

import android.view.View;

/**
 * Do nothing implementation of logger interface used for Celebrus
 */

public class Logger {
    public boolean isLoggingEnabled() {
        return true;
    }

    public void logUnlicensedEventDropped() {}

    public void logApiCall(final String methodName) {}

    public void logEventQueued() {}

    public void logQueueAtCapacityEventDropped() {}

    public void logNotInitialized(String methodName) {}

    public void logException(Exception e) {}

    public void logDataSent(final String data) {}

    public void logConfigurationSent(final String data) {}

    public void logInstrumenting(View view) {}

    public void logInstrumentationWarning(String warning) {}

    public void logUnlicensedApp(String appName) {}

    public void logCollectionDisabled(String url) {}
}
