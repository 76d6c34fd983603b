/*
 * Reads and writes two strings, the database and real-time id value and the UVT, under fixed keys
 * through the Services persistence methods; Services.getPersistedValue maps null to an empty
 * string, so both getters never return null.
 */
package com.ixmefen.android;

class PersistedStorage {

    private static final String DB_ID_PREFS_KEY = "CelebrusDBID";

    private static final String UVT_PREFS_KEY = "CelebrusUVT";

    private final Services services;

    PersistedStorage(Services services) {
        this.services = services;
    }

    void setDatabaseAndRealTimeIds(String ids) {
        services.putPersistedValue(DB_ID_PREFS_KEY, ids);
    }

    String getDatabaseAndRealTimeIds() {
        return services.getPersistedValue(DB_ID_PREFS_KEY);
    }

    void setUvt(String uvt) {
        services.putPersistedValue(UVT_PREFS_KEY, uvt);
    }

    String getUvt() {
        return services.getPersistedValue(UVT_PREFS_KEY);
    }
}
