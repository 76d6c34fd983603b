/*
 * Lists the ways a page location can be identified, such as by name, id, class or tag. Each
 * constant carries an external name, and from matches it exactly against ALL_VALUES, returning
 * null when nothing matches.
 */
package com.ixmefen.commons.content;

import com.ixmefen.util.ExternalName;
import com.ixmefen.util.ExternalNameUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Describes how an ObjectIdentification finds a location of the DOM
 *
 */
public enum ObjectIdentificationType implements ExternalName {
    NAME("Name"),
    ID("ID"),
    IMAGE("Image"),
    CLASS("Class"),
    ANCHOR("Anchor"),
    TAGNAME("TagName"),
    FORM_NAME("FormName"),
    FORM_ID("FormID"),
    TYPE("Type");

    private final String name;

    private ObjectIdentificationType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Built once so that each lookup avoids the array copy made by values().
     */
    private static final List<ObjectIdentificationType> ALL_VALUES = Arrays.asList(values());

    public static ObjectIdentificationType from(final String value) {
        return ExternalNameUtils.from(ALL_VALUES, value);
    }
}
