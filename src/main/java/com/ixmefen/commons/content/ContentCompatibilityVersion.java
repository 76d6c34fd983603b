package com.ixmefen.commons.content;

import com.ixmefen.util.ExternalName;

/**
 * The constructor is private, so only the listed constants exist and identity comparison is
 * enough.
 */
public class ContentCompatibilityVersion implements ExternalName {
    public static final ContentCompatibilityVersion NOT_SUPPORTED = new ContentCompatibilityVersion("");
    public static final ContentCompatibilityVersion V1_CELEBRUS = new ContentCompatibilityVersion("1");
    @Deprecated
    public static final ContentCompatibilityVersion V2_MAGIQ = new ContentCompatibilityVersion("2");
    public static final ContentCompatibilityVersion V3_CELEBRUS = new ContentCompatibilityVersion("3");

    /**
     * fromName searches this array, so a version left out of it cannot be looked up by name.
     */
    public static final ContentCompatibilityVersion[] ALL_VALUES = { NOT_SUPPORTED, V1_CELEBRUS, V2_MAGIQ, V3_CELEBRUS };

    private final String name;

    private ContentCompatibilityVersion(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the element of ALL_VALUES with the given name.
     * @return the version with the given name, or {@link #NOT_SUPPORTED} if name is null.
     * @throws IllegalArgumentException if no version has the given name
     */
    public static ContentCompatibilityVersion fromName(String name) {
        if (name == null) {
            return NOT_SUPPORTED;
        }
        for (ContentCompatibilityVersion sp : ALL_VALUES) {
            if (sp.getName().equals(name)) {
                return sp;
            }
        }

        throw new IllegalArgumentException("Unknown content compatibility [" + name + "]");
    }

    /**
     * Return the most advanced compatibility version available.
     * @return the latest value
     */
    public static ContentCompatibilityVersion getLatest() {
        // Must be changed whenever a newer version constant is added.
        return V3_CELEBRUS;
    }
}
