/*
 * Lists where content goes relative to a located page element. Each constant carries a numeric
 * action code, an external name and a format method that builds a readable sentence from an object
 * id and the content. isPageLocation is true for REPLACE and the two INSERT constants and false
 * for TOP_OF_PAGE and BOTTOM_OF_PAGE. Lookups go by code or by name, scan ALL_VALUES in
 * declaration order and return null when nothing matches.
 */
package com.ixmefen.commons.content;

import com.ixmefen.util.ExternalName;
import com.ixmefen.util.ExternalNameUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Describes what to do with the location specified by an ObjectIdentification
 *
 */
public enum ContentActionMethod implements ExternalName {
    REPLACE(0, true) {
        @Override
        public String getName() {
            return "Replace";
        }

        @Override
        public String format(String objectId, String content) {
            return "Replace " + objectId + " with " + content;
        }
    },
    INSERT_BEFORE(1, true) {
        @Override
        public String getName() {
            return "InsertBefore";
        }

        @Override
        public String format(String objectId, String content) {
            return "Insert " + content + " before " + objectId;
        }
    },
    INSERT_AFTER(2, true) {
        @Override
        public String getName() {
            return "InsertAfter";
        }

        @Override
        public String format(String objectId, String content) {
            return "Insert " + content + " after " + objectId;
        }
    },
    TOP_OF_PAGE(3, false) {
        @Override
        public String getName() {
            return "TopOfPage";
        }

        @Override
        public String format(String objectId, String content) {
            // The page-level constants ignore objectId, so a null id still gives a sentence here
            // and in BOTTOM_OF_PAGE.
            return "Insert " + content + " at the top of the page";
        }
    },
    BOTTOM_OF_PAGE(4, false) {
        @Override
        public String getName() {
            return "BottomOfPage";
        }

        @Override
        public String format(String objectId, String content) {
            return "Insert " + content + " at the bottom of the page";
        }
    };

    private final int csaAction;
    private final boolean isPageLocation;

    private ContentActionMethod(int csaAction, boolean isPageLocation) {
        this.csaAction = csaAction;
        this.isPageLocation = isPageLocation;
    }

    public int getCsaAction() {
        return csaAction;
    }

    public boolean isPageLocation() {
        return isPageLocation;
    }

    @Override
    public abstract String getName();

    public abstract String format(String objectId, String content);

    /**
     * Built once, because values() returns a new array on every call.
     */
    private static final List<ContentActionMethod> ALL_VALUES = Arrays.asList(values());

    /**
     * Returns the first constant whose code equals value, for example from(2) gives INSERT_AFTER
     * and from(5) gives null.
     */
    public static ContentActionMethod from(int value) {
        for (ContentActionMethod item : ALL_VALUES) {
            if (item.csaAction == value) {
                return item;
            }
        }

        return null;
    }

    /**
     * The name match is exact and case-sensitive, so "InsertBefore" matches, while "insertbefore"
     * or null gives null.
     */
    public static ContentActionMethod from(final String value) {
        return ExternalNameUtils.from(ALL_VALUES, value);
    }
}
