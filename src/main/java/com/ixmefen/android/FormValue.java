/*
 * Holds one form control's name, id, value and type as strings fixed at construction. The name and
 * id have semicolons percent-encoded and null turned into an empty string. The value is stored
 * without escaping.
 */
package com.ixmefen.android;

import com.ixmefen.util.ControlType;

import javax.annotation.concurrent.Immutable;

@Immutable
public class FormValue
{
    private final String name;
    private final String id;
    private final String value;
    private final ControlType type;

    public FormValue(final CharSequence name, final CharSequence id,
                     final CharSequence value, final ControlType type) {
        this.name = escapeSemiColons(Utils.toString(name));
        this.id = escapeSemiColons(Utils.toString(id));
        this.value = Utils.toString(value);
        this.type = type;
    }

    /**
     * For example, "a;b" becomes "a%3Bb".
     */
    private static String escapeSemiColons(final String str) {
        if (str == null) {
            return "";
        }
        // Percent-encode semicolons
        return str.replaceAll(";", "%3B");
    }

    public String getName() {
        return name;
    }

    public String getID() {
        return id;
    }

    public String getValue() {
        return value;
    }
    
    public ControlType getType() {
        return type;
    }
}
