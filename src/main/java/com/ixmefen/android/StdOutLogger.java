/*
 * Logger that prints each message to standard output as a timestamped line, with level letters I,
 * V, W and E matching the Android log levels. Each override builds its message text and passes it
 * through a level helper to the synchronized logStdOut, which formats the current time with the
 * single shared Date and SimpleDateFormat. Calls that carry an exception print its stack trace
 * after the line.
 */
package com.ixmefen.android;

import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StdOutLogger extends Logger {

    private static final String TEST_STRING = "StdOutLogger";

    public static String getTestString() {
        return TEST_STRING;
    }

    /**
     * Tag name used in logging messages
     */
    public static final String TAG_NAME = "CelebrusForAndroid";

    /**
     * SimpleDateFormat and Date are mutable and shared across calls, so they are only touched
     * inside the synchronized logStdOut.
     */
    private final SimpleDateFormat format;
    private final Date date;

    public StdOutLogger() {
        this.date = new Date();
        // Pattern gives year-month-day, 24-hour time with milliseconds, then the zone offset such
        // as +0000.
        this.format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    }

    @Override
    public void logException(Exception e) {
        // getMessage may be null, in which case logStdOut omits the message text and only the
        // timestamp, tag, level and stack trace appear.
        logError(TAG_NAME, e.getMessage(), e);
    }

    /**
     * Log there is no license information for this app - given via Name of app
     * @param appName the name of this app
     */
    @Override
    public void logUnlicensedApp(final String appName) {
        logError(TAG_NAME, "logUnlicensedApp/" + appName);
    }

    @Override
    public void logNotInitialized(final String methodName) {
        logWarning(TAG_NAME, "logNotInitialized/" + methodName);
    }

    @Override
    public void logQueueAtCapacityEventDropped() {
        logError(TAG_NAME, "logQueueAtCapacityEventDropped");
    }

    @Override
    public void logDataSent(final String data) {
        // as the payload might be huge, log only the length
        int len = data == null ? 0 : data.getBytes().length;
        // Counts bytes in the platform default charset, not characters, and a null payload reports
        // 0.
        logVerbose(TAG_NAME, "logDataSent/" + len + " bytes");
    }

    @Override
    public void logEventQueued() {
        logVerbose(TAG_NAME, "logEventQueued");
    }

    @Override
    public void logApiCall(final String methodName) {
        logInfo(TAG_NAME, "logApiCall/" + methodName);
    }

    @Override
    public void logInstrumenting(final View view) {
        // String.valueOf lets a null view log as null rather than throwing.
        logVerbose(TAG_NAME, "logInstrumenting/" + String.valueOf(view));
    }

    @Override
    public void logInstrumentationWarning(String warning) {
        logWarning(TAG_NAME, "logInstrumentationWarning/" + warning);
    }

    @Override
    public void logUnlicensedEventDropped() {
        logInfo(TAG_NAME, "logUnlicensedEventDropped");
    }

    private void logInfo(String tag, String message) {
        logStdOut("I", tag, message);
    }

    private void logVerbose(String tag, String message) {
        logStdOut("V", tag, message);
    }

    private void logWarning(String tag, String message) {
        logStdOut("W", tag, message);
    }

    private void logError(String tag, String message) {
        logStdOut("E", tag, message);
    }

    private void logError(String tag, String message, Exception e) {
        logStdOut("E", tag, message, e);
    }

    private synchronized void logStdOut(String level, String tag, String message) {
        logStdOut(level, tag, message, null);
    }

    private synchronized void logStdOut(String level, String tag, String message, Exception e) {
        StringBuilder line = new StringBuilder();
        long now = System.currentTimeMillis();
        date.setTime(now);
        String dateStr = format.format(date);
        // Line shape: timestamp, space, tag, space, level letter, then a space and the message
        // when it is not null.
        line.append(dateStr).append(" " + tag + " " + level);
        if (message != null) {
            line.append(" " + message);
        }
        System.out.println(line.toString());
        if (e != null) {
            // printStackTrace writes to standard error, so the trace can interleave differently
            // with the stdout line.
            e.printStackTrace();
        }
    }

    @Override
    public void logCollectionDisabled(final String url) {
        logError(TAG_NAME, "logCollectionDisabled/" + url);
    }
}
