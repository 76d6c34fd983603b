/*
 * Chooses whether event values pass through unchanged or may be masked.
 */
package com.ixmefen.android;

public enum EventFiltering {
    NONE,
    SERVER_SIDE_RULES;

    public boolean isNone() {
        return this == NONE;
    }

    public boolean isServerSideRules() {
        return this == SERVER_SIDE_RULES;
    }
}
