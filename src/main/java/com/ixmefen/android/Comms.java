/*
 * HTTP client for a collector: it builds and sends the configuration GET request and posts event
 * data. Each instance is bound to an operational mode and to a protocol whose path segment goes
 * into the configuration URL. In dry-run mode the request is logged and a fixed payload or null is
 * returned without network access. Extra headers live in a static map shared by every instance and
 * are applied to the configuration request and the current event post. A static flag chooses
 * between the current raw-bytes post and a legacy length-prefixed one.
 */
package com.ixmefen.android;

import com.ixmefen.commons.content.ContentCompatibilityVersion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

class Comms {

    /**
     * Each constant carries the path segment placed between the licence key and
     * appConfigRequest.xml.
     */
    enum Protocol {
        VERSION1_COMMS("JUSZIPVD"),
        VERSION2_COMMS("JUTAJPVD"),
        VERSION3_COMMS("v3");

        private final String path;

        Protocol(String path) {
            this.path = path;
        }
    }

    /**
     * Static, so switching it changes the post format for all instances at once; it is read on
     * each postData call.
     */
    static final AtomicBoolean IS_USE_LEGACY_HTTP_URL_CONNECTION_REF = new AtomicBoolean(false);

    private final OperationalMode operationalMode;
    private final String configurationRequestPath;

    /**
     * Shared by all instances, and entries persist until clearAllAdditionalHeaders is called. As a
     * ConcurrentHashMap it rejects a null name or value on put with NullPointerException.
     */
    static private final ConcurrentHashMap<String, String> ADDITIONAL_HEADER_NAME_TO_VALUE_MAP = new ConcurrentHashMap<String, String>();

    static void clearAllAdditionalHeaders() {
        ADDITIONAL_HEADER_NAME_TO_VALUE_MAP.clear();
    }

    static void addAdditionalHeader(String headerName, String headerValue) {
        ADDITIONAL_HEADER_NAME_TO_VALUE_MAP.put(headerName, headerValue);
    }

    private static void addAdditionalHeaders(URLConnection urlConnection) {
        for(String headerName: ADDITIONAL_HEADER_NAME_TO_VALUE_MAP.keySet()) {
            String headerValue = ADDITIONAL_HEADER_NAME_TO_VALUE_MAP.get(headerName);
            // A header removed by a concurrent clear, between reading its key and reading its
            // value, reads as null and is skipped.
            if (headerValue == null) {
                continue;
            }
            // addRequestProperty appends, so a name already set on the connection gets an extra
            // value rather than a replacement.
            urlConnection.addRequestProperty(headerName, headerValue);
        }
    }

    Comms(OperationalMode operationalMode, Protocol protocol) {
        this.operationalMode = operationalMode;
        this.configurationRequestPath = protocol.path;
    }
    
    /**
     * Layout: collectorUrl/licenseKey/<protocol path>/appConfigRequest.xml?aE=L&ap=MM&au=... Only
     * appName, appTitle and referrer are escaped; other values go in as given, and null
     * strings appear as the text "null". uk is added only for a positive sessionNumber, and wl only
     * for a non-null session key.
     */
    private String createConfigurationRequest(String collectorUrl, String licenseKey, long sessionStartTimestampMillis, long sessionNumber, String sessionKey, String databaseAndRealTimeIds, String uvt, String appName, String appTitle, String referrer, String csaName, boolean isIdleTimeout, boolean isMaxSessionDurationTimeout) {

        StringBuilder builder = new StringBuilder(collectorUrl);
        builder.append("/");
        builder.append(licenseKey);
        builder.append("/" + configurationRequestPath + "/appConfigRequest.xml");
        builder.append("?aE=L");
        builder.append("&ap=MM");
        builder.append("&au=").append(EventEncodingUtils.doEscape(appName));
        builder.append("&sj=").append(csaName);
        builder.append("&aD=").append(sessionStartTimestampMillis);
        builder.append("&cf=").append(EventEncodingUtils.doEscape(appTitle));
        builder.append("&ar=").append(EventEncodingUtils.doEscape(referrer));
        builder.append("&di=").append(databaseAndRealTimeIds);
        // A session number of zero or less omits uk, so 0 adds nothing while 7 adds &uk=7.
        if (sessionNumber > 0) {
            builder.append("&uk=").append(sessionNumber);
        }

        if (sessionKey != null) {
            builder.append("&wl=").append(sessionKey);
        }

        builder.append("&ut=android");
        builder.append("&az=" + uvt);
        if(isIdleTimeout){
            builder.append("&wb=true");
        }
        if(isMaxSessionDurationTimeout){
            builder.append("&wc=true");
        }
        builder.append("&vb=" + ContentCompatibilityVersion.getLatest().getName());
        return builder.toString();
    }

    String sendConfigurationRequest(String collectorUrl, String licenseKey, long sessionStartTimestampMillis, long sessionNumber, String sessionKey, String databaseAndRealTimeIds, String uvt, String appName, String appTitle, String referrer, String csaName, boolean isIdleTimeout, boolean isMaxSessionDurationTimeout) throws IOException {
        
        String configurationRequest = createConfigurationRequest(collectorUrl, licenseKey, sessionStartTimestampMillis, sessionNumber, sessionKey, databaseAndRealTimeIds, uvt, appName, appTitle, referrer, csaName, isIdleTimeout, isMaxSessionDurationTimeout);

        // Logged before the dry-run check, so dry runs still record the full request URL.
        AndroidCSA.getLogger().logConfigurationSent(configurationRequest);

        if (operationalMode.isDryRun()) {
            // In a dry run, a fixed config payload embedding the CSA name is returned
            // without any network call.
            return "<config>1;1;1_1_111111111111111111111111111111;1;" + csaName
                    + "uvt=11111111111111111111111111111111_1427896390369_0_1427896390369_1</config>";
        } else {
            return sendGetRequestUsingHttpURLConnection(configurationRequest);
        }
    }
    
    private static boolean isUseLegacyHttpUrlConnection() {
        return IS_USE_LEGACY_HTTP_URL_CONNECTION_REF.get();
    }
    
    private String sendGetRequestUsingHttpURLConnection(String configurationRequest) throws IOException {
        // Guards direct calls; sendConfigurationRequest already returns before reaching here in
        // dry-run mode.
        if (operationalMode.isDryRun()) {
            throw new IllegalStateException("Cannot invoke communications when in dry run");
        }

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        
        try {
            URL csaConfigurationUrl = new URL(configurationRequest);
            urlConnection = (HttpURLConnection) csaConfigurationUrl.openConnection();
            addAdditionalHeaders(urlConnection);
            inputStream = urlConnection.getInputStream();

            // Only status 200 counts as success; any other code turns the error body into the
            // IOException message.
            if (urlConnection.getResponseCode() == 200) {
                // valid response
                return Utils.readString(inputStream);
            } else {
                // invalid response, thus exception
                InputStream errorStream = urlConnection.getErrorStream();
                String errorBody = Utils.readString(errorStream);
                throw new IOException(errorBody);
            }
        } finally {
            // Both are released in finally, whether the read succeeds or throws.
            Utils.closeQuietly(inputStream);
            Utils.closeQuietly(urlConnection);
        }
    }

    
    
    /**
     * Only one post runs at a time per instance; the private post methods re-enter the same lock.
     */
    synchronized String postData(String collectorUrl, String licenseKey, long csaNumber, final String data) throws IOException {
        AndroidCSA.getLogger().logDataSent(data);

        // Dry runs still log the data but return null instead of a response.
        if (operationalMode.isDryRun()) {
            return null;
        }

        // The static flag is read on every call, so a change takes effect at the next post.
        if (isUseLegacyHttpUrlConnection()) {
            return postDataHttpUrlConnectionLegacy(collectorUrl, licenseKey, csaNumber, data);
        } else {
            return postDataHttpUrlConnection(collectorUrl, licenseKey, csaNumber, data);
        }
    }

    
    /**
     * URL: collectorUrl/licenseKey/csaNumber/v3/postEvent/. The body is the raw UTF-8 bytes of data
     * with no length prefix, and the response body is returned as a string.
     */
    private synchronized String postDataHttpUrlConnection(String collectorUrl, String licenseKey, long csaNumber, final String data) throws IOException {
        if (operationalMode.isDryRun()) {
            throw new IllegalStateException("Cannot invoke communications when in dry run");
        }
        
        OutputStream outputStream = null;
        InputStream inputStream = null;
        
        StringBuilder constructedURL = new StringBuilder(collectorUrl);
        constructedURL.append("/");
        constructedURL.append(licenseKey);
        constructedURL.append("/");
        constructedURL.append(csaNumber);
        constructedURL.append("/v3/postEvent/");

        try {
            URL url = new URL(constructedURL.toString());
            URLConnection urlConnection = url.openConnection();

            // Content-Type is set before the shared headers are added.
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            addAdditionalHeaders(urlConnection);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setAllowUserInteraction(true);

            // Encoded as plain UTF-8, unlike the legacy path, which writes modified UTF-8 behind a
            // length prefix.
            byte[] byteArray = data.getBytes("UTF8");
            outputStream = urlConnection.getOutputStream();
            // The body must be written before getInputStream, because opening the input sends the
            // request and output can no longer be written after that.
            outputStream.write(byteArray);
            
            inputStream = urlConnection.getInputStream();
            return Utils.readString(inputStream);
        } finally {
            // Closes the stream
            Utils.closeQuietly(outputStream);
            Utils.closeQuietly(inputStream);
        }
    }
    
    
    /**
     * Older wire format: the body and the response are each framed by writeUTF/readUTF as a
     * two-byte length followed by modified UTF-8. Data longer than 65535 encoded bytes therefore
     * makes writeUTF throw UTFDataFormatException. This path adds no shared headers and uses its
     * own path segment.
     */
    private synchronized String postDataHttpUrlConnectionLegacy(String collectorUrl, String licenseKey, long csaNumber, final String data) throws IOException {
        URLConnection urlConnection = null;
        DataOutputStream dataOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        DataInputStream dataInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        String result = null;
        
        StringBuilder constructedURL = new StringBuilder(collectorUrl);
        constructedURL.append("/");
        constructedURL.append(licenseKey);
        constructedURL.append("/");
        constructedURL.append(csaNumber);
        constructedURL.append("/AHWFUEOQ/postEvent/");

        try {
            URL url = new URL(constructedURL.toString());
            urlConnection = url.openConnection();

            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setAllowUserInteraction(true);

            bufferedOutputStream = new BufferedOutputStream(urlConnection.getOutputStream());
            dataOutputStream = new DataOutputStream(bufferedOutputStream);
            dataOutputStream.writeUTF(data);
            // Flushing pushes the buffered bytes to the connection before the response is
            // requested.
            dataOutputStream.flush();

            bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
            dataInputStream = new DataInputStream(bufferedInputStream);
            // Expects the server to answer in the same length-prefixed framing; a body shorter
            // than its declared length throws EOFException.
            result = dataInputStream.readUTF();
        } finally {
            // Closes the stream
            Utils.closeQuietly(bufferedOutputStream, dataOutputStream);
            Utils.closeQuietly(bufferedInputStream, dataInputStream);
        }
        
        return result;
    }

}
