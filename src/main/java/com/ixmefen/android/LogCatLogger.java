package com.ixmefen.android;

import android.util.Log;
import android.view.View;

/**
 * Implementation of {@link Logger} for logging to LogCat
 */
public class LogCatLogger extends Logger {

    /**
     * Tag name used in logging messages sent to the {@link Log} class
     */
    public static final String TAG_NAME = "CelebrusForAndroid";

    /**
     * Passing the exception as the third argument makes LogCat print its stack trace. The message
     * part may be null.
     */
    @Override
    public void logException(Exception e) {
        Log.e(TAG_NAME, e.getMessage(), e);
    }

    /**
     * Log there is no license information for this app - given via Name of app
     * @param appName the name of this app
     */
    @Override
    public void logUnlicensedApp(final String appName) {
        // Unlicensed app, dropped events at capacity and disabled collection log at error level,
        // while not-initialized logs at warn.
        Log.e(TAG_NAME, "logUnlicensedApp/" + appName);
    }

    @Override
    public void logNotInitialized(final String methodName) {
        Log.w(TAG_NAME, "logCsaNotInitialized/" + methodName);
    }

    @Override
    public void logQueueAtCapacityEventDropped() {
        Log.e(TAG_NAME, "logQueueAtCapacityEventDropped");
    }

    @Override
    public void logDataSent(final String data) {
        // as the payload might be huge, log only the length
        int len = data == null ? 0 : data.getBytes().length;
        // The length above counts bytes in the platform default charset, not characters. Null data
        // logs as 0 bytes.
        Log.v(TAG_NAME, "logDatatSent " + len + " bytes");
    }

    @Override
    public void logEventQueued() {
        Log.v(TAG_NAME, "logEventQueued");
    }

    @Override
    public void logApiCall(final String methodName) {
        Log.i(TAG_NAME, "logApiCall/" + methodName);
    }

    @Override
    public void logInstrumenting(final View view) {
        // view.toString() throws NullPointerException for a null view, whereas StdOutLogger logs
        // "null" instead.
        Log.v(TAG_NAME, "logInstrumenting/" + view.toString());
    }

    @Override
    public void logInstrumentationWarning(String warning) {
        Log.w(TAG_NAME, "logInstrumentationWarning/" + warning);
    }

    @Override
    public void logUnlicensedEventDropped() {
        Log.i(TAG_NAME, "logUnlicensedEventDropped");
    }

    @Override
    public void logCollectionDisabled(final String url) {
        Log.e(TAG_NAME, "logCollectionDisabled/" + url);
    }

}
