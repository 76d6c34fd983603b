/*
 * Immutable session configuration parsed from a collector response, which is either an XML-wrapped
 * semicolon list or a JSON object with a config member. Callers choose the parser with
 * isXmlResponse or isJsonResponse, which differ only in whether the text starts with {. Both
 * parsers take the current Session, so that when the response carries no config flags, a non-zero
 * flag value the session already holds is kept; otherwise flags default to -1. Exception rules
 * come only from JSON; the XML route leaves them empty.
 */
package com.ixmefen.android;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Config {    
    
    static boolean isXmlResponse(final String response) {
        return !response.startsWith("{");
    }
    
    ExceptionRule[] getExceptionRules() {
        // Returns a copy of the array so callers cannot change the held array; the rule objects
        // themselves are shared.
        return exceptionRules.clone();
    }

    static String getXmlResponsePayload(final String response) {
        final String openTag = "<config>";
        final String closeTag = "</config";
        final int open = response.indexOf(openTag);
        // Example: <config>1;2;a_b_c;L;u</config> gives open 0 and a close tag found at 21 by
        // searching from 8, so the payload is 1;2;a_b_c;L;u. A missing tag returns null.
        final int close = response.indexOf(closeTag, open + openTag.length());
        if (open == -1 || close == -1 || close <= open) {
            return null;
        } else {
            return response.substring(open + openTag.length(), close);
        }
    }

    static Config fromXml(final String xmlResponse, final Session session) {
        // Null input and JSON-looking input both return null before any parsing.
        if (xmlResponse == null) {
            return null;
        } else if (!isXmlResponse(xmlResponse)) {
            return null;
        } else {
            final String xmlResponsePayload = getXmlResponsePayload(xmlResponse);
            if (xmlResponsePayload == null) {
                return null;
            } else {
                // More than six tokens is rejected. The tokens are session number, CSA number,
                // underscore-joined ids, licence id, visitor tracking and optional flags. A
                // non-numeric session or CSA number throws NumberFormatException rather than
                // returning null.
                final String[] tokens = xmlResponsePayload.split(";");
                if (tokens.length > 6) { // 0:1:2:3:4:5
                    return null;
                } else {
                    // all fields mandatory except for configFlags
                    final long sessionNumber = Long.parseLong(tokens[0]);
                    final long csaNumber = Long.parseLong(tokens[1]);
                    final String[] idParts = tokens[2].split("_");
                    final String licenceId = tokens[3];
                    final String uniqueVisitorTracking = tokens[4];
                    final boolean hasConfigFlags = tokens.length >= 6;
                    long configFlags = hasConfigFlags ? Long.parseLong(tokens[5]) : -1;
                    
                    //if no flag sent, preserve previous config flag if available
                    if (!hasConfigFlags && session.getConfigFlags() != 0) {
                        configFlags = session.getConfigFlags();
                    }
                    
                    // a_b_c fills all three ids, while a alone leaves realTimeId and sessionKey
                    // null. split drops trailing empty parts, so a__ yields only a.
                    String databaseId = idParts.length > 0 ? idParts[0] : null;
                    String realTimeId = idParts.length > 1 ? idParts[1] : null;
                    String sessionKey = idParts.length > 2 ? idParts[2] : null;

                    return new Config(sessionNumber, csaNumber, databaseId, realTimeId, sessionKey, uniqueVisitorTracking, licenceId, configFlags);
                }
            }
        }
    }

    static boolean isJsonResponse(final String response) {
        return response.startsWith("{");
    }    
    
    static Config fromJson(final JSONObject response, final Session session) {
        // getLong and getString throw JSONException when a key is absent, so sessionNumber,
        // csaNumber, licenceId and sessionKey are required once config is present.
        if (!response.has("config")) {
            return null;
        } else {
            final JSONObject config = response.getJSONObject("config");
            
            final long sessionNumber = config.getLong("sessionNumber");
            final long csaNumber = config.getLong("csaNumber");
            final String licenceId = config.getString("licenceId");            
            // isNull is true both for a missing key and for an explicit JSON null.
            final String uniqueVisitorTracking = config.isNull("uvt") ? null : config.getString("uvt");
            final Long configFlags = config.has("configFlags") ? config.getLong("configFlags") : null;
            
            final String databaseId = config.has("databaseId") ? config.getString("databaseId") : null;                        
            final String realtimeId = config.has("realTimeId") ? config.getString("realTimeId") : null;            
            final String sessionKey = config.getString("sessionKey");            
            final JSONArray exceptionRulesArray = config.has("exceptionRules") ? config.getJSONArray("exceptionRules") : null;
            // Absent rules become an empty array, so the field is never null.
            final ExceptionRule[] exceptionRules = exceptionRulesArray == null ? new ExceptionRule[0] : ExceptionRule.fromJson(exceptionRulesArray);
            
            return new Config(sessionNumber, csaNumber, databaseId, realtimeId, sessionKey, uniqueVisitorTracking, licenceId, 
                    /*configFlags*/configFlags != null ? configFlags : session.getConfigFlags() != 0 ? session.getConfigFlags() : -1, exceptionRules);
        }
    }

    private final long sessionNumber;
    private final long csaNumber;
    private final String databaseId;
    private final String realTimeId;
    private final String sessionKey;
    private final String uniqueVisitorTracking;
    private final String licenceId;
    private final long configFlags;    
    private final ExceptionRule[] exceptionRules;

    long getConfigFlags() {
        return configFlags;
    }
    
    long getSessionNumber() {
        return sessionNumber;
    }
    
    String getUniqueVisitorTracking() {
        return uniqueVisitorTracking;
    }

    String getLicenceId() {
        return licenceId;
    }

    String getSessionKey() {
        return sessionKey;
    }
    
    String getDatabaseId() {
        return databaseId;
    }
    
    String getRealTimeId() {
        return realTimeId;
    }

    long getCsaNumber() {
        return csaNumber;
    }
    
    Config(long sessionNumber, long csaNumber, String databaseId, String realTimeId, String sessionKey, String uniqueVisitorTracking, String licenceId) {
        // Defaults to no exception rules and flags of -1.
        this(sessionNumber, csaNumber, databaseId, realTimeId, sessionKey, uniqueVisitorTracking, licenceId, -1L);
    }
    
    Config(long sessionNumber, long csaNumber, String databaseId, String realTimeId, String sessionKey, String uniqueVisitorTracking, String licenceId, long configFlags, ExceptionRule... exceptionRules) {
        this.sessionNumber = sessionNumber;
        this.csaNumber = csaNumber;
        this.databaseId = databaseId;
        this.realTimeId = realTimeId;
        this.sessionKey = sessionKey;
        this.uniqueVisitorTracking = uniqueVisitorTracking;
        this.licenceId = licenceId;
        this.configFlags = configFlags;
        // Copied so that later changes to a caller's array do not reach this config.
        this.exceptionRules = exceptionRules.clone();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("sessionNumber=" + sessionNumber + "\n");
        builder.append("csaNumber=" + csaNumber + "\n");
        builder.append("databaseId=" + databaseId + "\n");
        builder.append("realTimeId=" + realTimeId + "\n");        
        builder.append("sessionKey=" + sessionKey + "\n");
        builder.append("uniqueVisitorTracking=" + uniqueVisitorTracking + "\n");
        builder.append("licenceId=" + licenceId + "\n");
        builder.append("configFlags=" + configFlags + "\n");
        return builder.toString();
    }
    
}
