/*
 * Builds regular-expression matchers from rule text that may use a leading or trailing "*" as a
 * wildcard. A rule comes from a JSON object or from plain strings. matches() tests an element's
 * name and id against those patterns. It only succeeds for rules whose class part is a wildcard.
 */
package com.ixmefen.android;

import java.util.regex.Pattern;

import javax.annotation.concurrent.Immutable;

import org.json.JSONArray;
import org.json.JSONObject;

@Immutable
public class ExceptionRule {
    private static final Pattern WILDCARD = Pattern.compile(".*");

    private final long configFlags;
    private final String name;
    private final Pattern namePattern;
    private final String id;
    private final Pattern idPattern;
    private final String clss;
    private final Pattern clssPattern;

    ExceptionRule(final JSONObject json) {
        this(getJsonString(json, "name"),
             getJsonString(json, "id"),
             getJsonString(json, "class"),
             json.getLong("configFlags"));
    }
    
    /**
     * An absent key and a JSON null both give null, which getPattern treats as a wildcard.
     */
    private static String getJsonString(final JSONObject json, final String key) {
        if (!json.has(key)) {
            return null;
        }
        if (json.isNull(key)) {
            return null;
        }
        return json.getString(key);
    }

    ExceptionRule(final String name, final String id, final String clss,
                  final long configFlags) {
        this.name = name;
        this.id = id;
        this.clss = clss;
        this.namePattern = getPattern(name);
        this.idPattern = getPattern(id);
        this.clssPattern = getPattern(clss);
        this.configFlags = configFlags;
    }
    
    /**
     * A null, blank or "*" match returns the shared WILDCARD instance, so callers can compare it
     * by identity.
     */
    static Pattern getPattern(final String match) {
        final String trimmed = match == null ? "*" : match.trim();
        if (trimmed.equals("*") || trimmed.length() == 0) {
            return WILDCARD;
        }
        
        // Quoting keeps every character literal. A "*" only becomes ".*" at the very start or end.
        // For example, "btn*" is quoted as \Qbtn*\E and rewritten to \Qbtn\E.*, which matches
        // "btnOk". A "*" in the middle stays literal.
        final String pattern0 = Pattern.quote(trimmed);
        final String pattern1 = pattern0.startsWith("\\Q*")
            ? ".*\\Q" + pattern0.substring(3)
            : pattern0;
        final String pattern2 = pattern1.endsWith("*\\E")
            ? pattern1.substring(0, pattern1.length() - 3) + "\\E.*"
            : pattern1;
        return Pattern.compile(pattern2);
    }

    //TODO: move to ExceptionsMatcher class
    boolean matches(final CharSequence name, final CharSequence id) {
        // Any rule with a non-wildcard class pattern never matches here.
        if (clssPattern != WILDCARD) {
            return false;
        }
        // A null name or id skips its check rather than failing it.
        if (name != null && !namePattern.matcher(name).matches()) {
            return false;
        }
        if (id != null && !idPattern.matcher(id).matches()) {
            return false;
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getExceptionClass() {
        return clss;
    }

    public long getConfigFlags() {
        return configFlags;
    }

    Pattern getNamePattern() {
        return namePattern;
    }

    Pattern getIdPattern() {
        return idPattern;
    }

    Pattern getClassPattern() {
        return clssPattern;
    }

    public static ExceptionRule[] fromJson(final JSONArray json) {
        final ExceptionRule[] result = new ExceptionRule[json.length()];
        // Each array element must be a JSON object with a numeric "configFlags", or construction
        // throws.
        for (int i = result.length - 1; i >= 0; i--) {
            result[i] = new ExceptionRule((JSONObject) json.get(i));
        }
        return result;
    }
}
