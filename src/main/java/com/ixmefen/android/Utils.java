/*
 * Static helpers shared across the library: reading URLs and streams into strings, UTF-8
 * conversion, quiet closing, null-tolerant equality, splitting a domain list and building a
 * content-loading JSON payload. A process-wide AtomicReference holds the integration service,
 * starting with a DefaultIntegrationService; the view helpers such as getName or getValue delegate
 * to whichever service is current and turn its CharSequence results into Strings, so
 * setIntegrationService changes the behaviour of every later call.
 */
package com.ixmefen.android;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.ixmefen.android.personalization.ContentPlacement;
import com.ixmefen.util.ControlType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * try-with-resources closes the stream even when reading throws.
     */
    public static String getString(final URL url) throws IOException {
        try (InputStream is = url.openStream()) {
            return getString(is);
        }
    }

    public static String getString(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads in 1024-byte chunks until read returns -1, then decodes all bytes at once, so a
        // multi-byte UTF-8 character split across two chunks still decodes correctly.
        byte[] chunk = new byte[1024];
        int num;
        while ((num = is.read(chunk)) != -1) {
            baos.write(chunk, 0, num);
        }
        return getStringFromUtf8Bytes(baos.toByteArray());
    }

    public static AbstractIntegrationService getIntegrationService() {
        // Every view helper below goes through here, so each of them logs an API call to the
        // current logger.
        AndroidCSA.getLogger().logApiCall("getIntegrationService");
        return integrationServiceRef.get();
    }

    public static void setIntegrationService(final AbstractIntegrationService integrationService) {
        // Rejecting null keeps integrationServiceRef non-null, since it also starts with a default
        // service.
        if (integrationService == null) {
            throw new IllegalArgumentException("Cannot set null " + AbstractIntegrationService.class.getName());
        }
        integrationServiceRef.set(integrationService);
    }

    public static boolean isEquals(final Object value1, final Object value2) {
        if (value1 == value2) {
            return true;
        }
        if (value1 == null || value2 == null) {
            return false;
        }
        return value1.equals(value2);
    }

    public static String getFormName(final View view) {
        return toString(getIntegrationService().getFormName(view));
    }

    public static String getFormIdentifier(final View view) {
        return toString(getIntegrationService().getFormIdentifier(view));
    }

    public static String getIdentifier(final View view) {
        return toString(getIntegrationService().getIdentifier(view));
    }

    public static String getName(final View view) {
        return toString(getIntegrationService().getName(view));
    }

    public static String getValue(final View view) {
        return toString(getIntegrationService().getValue(view));
    }

    public static String getValueForAdapterView(final AdapterView parent, final View view, final int position, final long id) {
        return toString(getIntegrationService().getValueForAdapterView(parent, view, position, id));
    }

    public static ControlType getControlType(final View view) {
        return getIntegrationService().getControlType(view);
    }

    public static InstrumentationType getInstrumentationPermitted(final View view) {
        return getIntegrationService().getInstrumentationPermitted(view);
    }

    static String toString(CharSequence value) {
        // Keeps null as null instead of producing the text null that String.valueOf would give.
        return value == null ? null : String.valueOf(value);
    }

    static String toString(boolean value) {
        return String.valueOf(value);
    }

    /**
     * Same result as isEquals: true for the same reference or both null, false if only one is
     * null, otherwise equals decides.
     */
    static boolean safeEquals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

    static void closeQuietly(final OutputStream ...outputStreams) {
        // Each stream is closed on its own; a null entry or one that throws IOException does not
        // stop the rest from being closed.
        for (OutputStream outputStream : outputStreams) {
            closeQuietly(outputStream);
        }
    }

    static void closeQuietly(final OutputStream outputStream) {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
        } catch (IOException e) {
        }
    }

    static void closeQuietly(final HttpURLConnection httpURLConnection) {
        if (httpURLConnection == null) {
            return;
        }
        httpURLConnection.disconnect();
    }

    static void closeQuietly(final InputStream ...inputStreams) {
        for (InputStream inputStream : inputStreams) {
            closeQuietly(inputStream);
        }
    }

    static void closeQuietly(final InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
        }
    }

    static void delay(final long timeMillis) {
        try {
            // An interrupt ends the delay early and is caught here.
            Thread.sleep(timeMillis);
        } catch (InterruptedException e) {
        }
    }

    private Utils() {}


    /**
     * Starts with the default service and setIntegrationService refuses null, so
     * getIntegrationService never returns null.
     */
    private static final AtomicReference<AbstractIntegrationService> integrationServiceRef = new AtomicReference(new DefaultIntegrationService());

    /**
     * Returns null for null or empty input; otherwise splits on commas and trims each part, so
     * "a.com, b.com " gives ["a.com", "b.com"], "a,,b" keeps an empty middle entry, and
     * String.split drops trailing empty entries, so "a," gives ["a"].
     */
    static String[] getDomains(final String domainsStr) {
        String[] ret = null;
        if (domainsStr != null) {
            if (!domainsStr.isEmpty()) {
                String[] domains = domainsStr.split(",");
                for (int i = 0; i < domains.length; i++) {
                    domains[i] = domains[i].trim();
                }
                ret = domains;
            }
        }
        return ret;
    }

    static void shareDeviceIdWithWebViewDomains(final String domains, final String deviceId) throws Exception {
        getIntegrationService().shareDeviceIdWithWebViewDomains(domains, deviceId);
    }

    static void showSessionIdentificationAlert(Activity activity, String sessionNumber, String sessionKey) throws Exception {
        getIntegrationService().showSessionIdentificationAlert(activity, sessionNumber, sessionKey);
    }

    /**
     * Builds {"events": [event]} with one Scenario/ContentLoading event; null strings become
     * JSONObject.NULL so their keys stay present, and ContentPlacement holds the placements as
     * JSON array text rather than a nested array.
     */
    static JSONObject createContentLoadingJsonEvent(String contentName, final boolean enabled, String contentHint, String interactionPoint, ContentPlacement... contentPlacements) {
        JSONObject scenarioEvent = new JSONObject();
        scenarioEvent.put("eventGroup", "Scenario");
        scenarioEvent.put("eventType", "ContentLoading");
        scenarioEvent.put("ContentName", getNullSafeJsonValue(contentName));
        scenarioEvent.put("ContentEnabled", enabled);
        scenarioEvent.put("ContentHints", getNullSafeJsonValue(contentHint));
        scenarioEvent.put("ContentInteractionPoint", getNullSafeJsonValue(interactionPoint));
        scenarioEvent.put("ContentPlacement", toJsonString(contentPlacements));
        return getPayload(scenarioEvent);
    }

    public static String toJsonString(final ContentPlacement... contentPlacement) {
        JSONArray placementEvents = new JSONArray();

        // A null varargs array yields "[]".
        if (contentPlacement != null) {
            for (ContentPlacement thisPlacement : contentPlacement) {
                placementEvents.put(thisPlacement.toJson());
            }
        }

        return placementEvents.toString();
    }

    public static Object getNullSafeJsonValue(String str) {
        if (str == null) {
            return JSONObject.NULL;
        }
        return str;
    }

    private static JSONObject getPayload(JSONObject... events) {
        JSONObject payload = new JSONObject();
        JSONArray eventsArr = new JSONArray();
        payload.put("events", eventsArr);
        for (JSONObject event : events) {
            eventsArr.put(event);
        }
        return payload;
    }

    /**
     * Returns null for null input; UTF-8 is a charset every Java platform must support, so the
     * empty catch is not expected to run.
     */
    static String getStringFromUtf8Bytes(final byte[] value) {
        if (value == null) {
            return null;
        }
        String ret = null;
        try {
            ret = new String(value, "UTF8");
        } catch (UnsupportedEncodingException e) {
        }
        return ret;
    }

    /**
     * Same null and charset handling as getStringFromUtf8Bytes.
     */
    static byte[] getUtf8Bytes(String value) {
        if (value == null) {
            return null;
        }
        byte[] ret = null;
        try {
            ret = value.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
        }
        return ret;
    }

    /**
     * Unlike getString, each byte becomes one char valued 0 to 255, so a multi-byte UTF-8 sequence
     * comes out as several chars; reads one byte per call until -1.
     */
    static String readString(final InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        int nextByte;
        while ((nextByte = is.read()) != -1) {
            sb.append((char) nextByte);
        }
        return sb.toString();
    }

    /**
     * JSONObject whose keys() iterates names in sorted order, so keys b, a, c come back as a, b,
     * c.
     */
    public static class OrderedJSONObject extends JSONObject {

        @Override
        public Iterator<String> keys() {
            // Copies the keys into a snapshot list, so later puts are not reflected in an iterator
            // already returned.
            List<String> keyList = new ArrayList<>();
            for (Iterator<String> it = super.keys(); it.hasNext(); ) {
                keyList.add(it.next());
            }
            Collections.sort(keyList);
            return keyList.iterator();
        }

    }
}
