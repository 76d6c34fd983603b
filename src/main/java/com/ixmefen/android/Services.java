/*
 * Abstract platform layer that the library calls for key-value persistence, app name and title,
 * connectivity state and type, referrer, location and connectivity callbacks, UI-thread
 * scheduling, shutdown and Base64 conversion; subclasses supply each operation.
 */
package com.ixmefen.android;

public abstract class Services {

    /**
     * Subclasses may return null for a missing key; callers of this final method get an empty
     * string instead.
     */
    final String getPersistedValue(String key) {
        String value = getPersistedValue0(key);
        return value == null ? "" : value;
    }

    abstract String getPersistedValue0(String key);

    abstract void putPersistedValue(String key, String value);

    abstract String getAppName();

    abstract boolean isOnline();

    abstract String getReferrer();

    abstract void setOneTimeLocationCallback(GpsLocationListener callback);

    abstract void setConnectivityChangeCallback(ConnectivityListener callback);

    abstract void shutdown();

    abstract void runOnUiThread(Runnable runnable);

    abstract String getAppTitle();

    abstract String getConnectionType();

    public abstract String base64Encode(String message);

    public abstract String base64Decode(String message);

    public abstract String base64EncodeUrlSafe(String message);

    public abstract String base64DecodeUrlSafe(String message);



}
