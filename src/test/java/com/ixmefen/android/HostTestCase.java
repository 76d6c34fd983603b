/*
 * Sets up and tears down a host for the library tests. Before each test it builds a plain activity
 * and installs a RecordingLogger. After each test it stops the library, restores its defaults and
 * clears the added headers. Between those steps a test usually calls startDryRun, then
 * setConnected, then awaitEvent or awaitEvents. Those calls rebuild ordered attribute maps from
 * the raw packets through sentEvents and decodePacket.
 */
package com.ixmefen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the library in a host app activity as a device would: connectivity is given by a
 * broadcast, and every packet handed to Logger.logDataSent is kept and decoded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh logger that sees none
     * of the packets from earlier tests.
     */
    protected final RecordingLogger logger = new RecordingLogger();
    protected Activity activity;

    @Before
    public void setUpHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidCSA.setLogger(logger);
    }

    @After
    public void tearDownHost() {
        // The library is driven through static calls, so it is shut down and reset after every
        // test. Otherwise its state would carry into the next test.
        AndroidCSA.stop(true);
        AndroidCSA.resetDefaults();
        Comms.clearAllAdditionalHeaders();
    }

    protected void startDryRun(Communications mode) {
        AndroidCSA.start(mode, OperationalMode.DRY_RUN, "csaTest", "http://collector.invalid/", activity, false, true, null);
    }

    /** Sets the network the device reports and sends the broadcast a device sends. */
    protected void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The broadcast is sent through the application context, and idling the main looper
        // delivers it before this method returns.
        activity.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the packets sent hold an event with the given aE; returns its attributes. */
    protected Map<String, String> awaitEvent(String type) throws InterruptedException {
        List<Map<String, String>> events = awaitEvents(type, 1);
        // Returns the last match, which is the newest one once at least one has arrived.
        return events.get(events.size() - 1);
    }

    protected List<Map<String, String>> awaitEvents(String type, int count) throws InterruptedException {
        return awaitEvents("aE", type, count);
    }

    /** Waits until the packets sent hold count events whose attribute key is value. */
    protected List<Map<String, String>> awaitEvents(String key, String value, int count) throws InterruptedException {
        // Every 20 ms pass rescans all packets from the start, for up to ten seconds. It returns
        // as soon as count or more events match, so the list can be longer than count.
        long end = System.currentTimeMillis() + 10000;
        List<Map<String, String>> found;
        do {
            found = new ArrayList<Map<String, String>>();
            for (Map<String, String> event : sentEvents()) {
                if (value.equals(event.get(key))) {
                    found.add(event);
                }
            }
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("fewer than " + count + " events " + key + "=" + value + " in " + sentEvents());
    }

    /** Every event of every packet sent so far, in order. */
    protected List<Map<String, String>> sentEvents() {
        List<Map<String, String>> events = new ArrayList<Map<String, String>>();
        for (String packet : logger.dataSent) {
            events.addAll(decodePacket(packet));
        }
        return events;
    }

    /** Undoes the wire encoding: the two reorders, then "q" and "+" back to "%" and "&". */
    static List<Map<String, String>> decodePacket(String packet) {
        // If &y= is missing, indexOf gives -1 and the data starts at index 2.
        String data = packet.substring(packet.indexOf("&y=") + 3);
        // Swaps blocks of 5 and 8 characters first, then blocks of 2 and 2. Only after that are q
        // turned into % and + into &, so the separators and escapes appear once the blocks are
        // back in place.
        data = reorder(reorder(data, 5, 8), 2, 2).replace('q', '%').replace('+', '&');
        List<Map<String, String>> events = new ArrayList<Map<String, String>>();
        // The limit of -1 keeps empty pieces, such as the one before a leading separator, and the
        // loop then skips them.
        for (String event : data.split("&a=1", -1)) {
            if (event.isEmpty()) {
                continue;
            }
            Map<String, String> attributes = new LinkedHashMap<String, String>();
            // The text before the last ! holds licence, session and index, separated by !. The
            // attribute pairs follow the last !.
            String[] leader = event.substring(0, event.lastIndexOf('!')).split("!");
            attributes.put("licence", leader[0]);
            attributes.put("session", leader[1]);
            attributes.put("index", leader[2]);
            for (String pair : event.substring(event.lastIndexOf('!') + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                try {
                    attributes.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    // Java guarantees UTF-8 support, so this branch only wraps the checked
                    // exception.
                    throw new IllegalStateException(e);
                }
            }
            events.add(attributes);
        }
        return events;
    }

    /**
     * Within each block of first plus second characters, the last second characters are moved
     * ahead of the first first characters, and a shorter tail is copied as it is. For example,
     * reorder of abcdefg with 2 and 3 gives cdeab followed by fg.
     */
    private static String reorder(String s, int first, int second) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (; i + first + second <= s.length(); i += first + second) {
            out.append(s, i + first, i + first + second).append(s, i, i + first);
        }
        return out.append(s.substring(i)).toString();
    }

    /** Keeps what the library reports. */
    protected static class RecordingLogger extends Logger {
        /**
         * Copy-on-write lists let the test thread iterate while packets are still being added from
         * the sending side.
         */
        final List<String> dataSent = new CopyOnWriteArrayList<String>();
        final List<String> calls = new CopyOnWriteArrayList<String>();

        @Override
        public void logDataSent(String data) {
            dataSent.add(data);
        }

        @Override
        public void logApiCall(String methodName) {
            calls.add(methodName);
        }

        @Override
        public void logNotInitialized(String url) {
            calls.add("notInitialized:" + url);
        }

        @Override
        public void logUnlicensedApp(String appName) {
            calls.add("unlicensed:" + appName);
        }

        @Override
        public void logUnlicensedEventDropped() {
            calls.add("unlicensedEventDropped");
        }

        @Override
        public void logQueueAtCapacityEventDropped() {
            calls.add("queueAtCapacity");
        }

        @Override
        public void logException(Exception e) {
            calls.add("exception:" + e);
        }
    }
}
