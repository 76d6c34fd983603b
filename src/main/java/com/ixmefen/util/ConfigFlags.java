/*
 * Defines bit flags for the collection settings, which are combined with bitwise OR and tested
 * with AND. Each flag normally uses its own bit, but two pairs share one: IMAGE_DATA with
 * NAVIGATE_SCRIPT_LOAD, and IMAGE_DATA_SERVER with CSA_HEARTBEAT. Bits 5, 7 and 14 are not
 * assigned.
 */
package com.ixmefen.util;

public interface ConfigFlags {
    public static final long NOTHING = 0;

    public static final long NAVIGATES = 1 << 0; // 1
    public static final long CLICKS = 1 << 1; // 2
    public static final long KEY_PRESSES = 1 << 2; // 4
    public static final long KEY_RELEASES = 1 << 3; // 8
    public static final long KEY_VALUES = 1 << 4; // 16

    @Deprecated
    public static final long HTML_SOURCE = 1 << 6; // 64

    public static final long MOUSE_OVERS = 1 << 8; // 256
    public static final long MOUSE_PRESSES = 1 << 9; // 512
    public static final long MOUSE_RELEASES = 1 << 10; // 1024
    public static final long ITEM_SELECTS = 1 << 11; // 2048
    public static final long SELECTS = 1 << 12; // 4096
    public static final long HTML_ELEMENT_TEXT = 1 << 13; // 8192

    public static final long SUBMITS = 1 << 15; // 32768
    public static final long TEXT_CHANGES = 1 << 16; // 65536
    @Deprecated
    public static final long MARKED_EVENTS = 1 << 17; // 131072
    @Deprecated
    public static final long IMAGE_LOADS = 1 << 18; // 262144
    public static final long COMPLETE_EVENTS = 1 << 19; // 524288
    @Deprecated
    public static final long IMAGE_DATA = 1 << 20; // 1048576
    /**
     * Shares bit 20 with IMAGE_DATA, so any mask that has NAVIGATE_SCRIPT_LOAD set also tests true
     * for IMAGE_DATA.
     */
    public static final long NAVIGATE_SCRIPT_LOAD = 1 << 20; // 1048576
    public static final long NETWORK = 1 << 21; // 2097152
    public static final long NAVIGATOR_INFO = 1 << 22; // 4194304
    @Deprecated
    public static final long IMAGE_DATA_SERVER = 1 << 23; // 8388608
    /**
     * Shares bit 23 with IMAGE_DATA_SERVER, so the two cannot be told apart in a mask.
     */
    public static final long CSA_HEARTBEAT = 1 << 23; // 8388608
    public static final long ERRORS = 1 << 24; // 16777216
    public static final long DEFAULT_SELECTS = 1 << 25; // 33554432
    public static final long FORM_SUBMITS = 1 << 26; // 67108864
    public static final long COLLECT_MIXED_MODE_PAGE_EVENTS = 1 << 27; // 134217728
    public static final long STATE_CHANGE_EVENTS = 1 << 28; // 268435456

    public static final long TIMELINE_NAVIGATE_EVENTS = 1 << 29; // 536870912
    /**
     * 1 << 30 still fits in a positive int, so widening it to long keeps the value 1073741824.
     */
    public static final long EXCLUDED_FROM_SAMPLE = 1 << 30; // 1073741824

    /**
     * The long shift is required from here on: the int expression 1 << 31 is negative and would
     * sign-extend to set every upper bit, and 1 << 32 would wrap back to 1.
     */
    public static final long AGGRESSIVE_COLLECTION = 1L << 31; // 2147483648
    public static final long USE_SESSION_STORAGE = 1L << 32; // 4294967296
    public static final long GEOLOCATION = 1L << 33; // 8589934592
    public static final long SOCIAL_MEDIA_EVENTS = 1L << 34; // 17179869184
    public static final long COLLECT_HTML_DATA_ATTRIBUTES = 1L << 35; // 34359738368
    /**
     * Equals the highest assigned bit, COLLECT_HTML_DATA_ATTRIBUTES.
     */
    public static final long MAX_FLAG = 1L << 35;

    /**
     * Leaves out HTML_SOURCE, MARKED_EVENTS, IMAGE_LOADS and EXCLUDED_FROM_SAMPLE. The IMAGE_DATA
     * and IMAGE_DATA_SERVER bits are still set through the flags that share them.
     */
    public static final long EVERYTHING = NAVIGATES | CLICKS | KEY_PRESSES | KEY_RELEASES | KEY_VALUES | MOUSE_OVERS
            | MOUSE_PRESSES | MOUSE_RELEASES | ITEM_SELECTS | SELECTS | HTML_ELEMENT_TEXT | SUBMITS | TEXT_CHANGES
            | COMPLETE_EVENTS | NAVIGATE_SCRIPT_LOAD | NETWORK | NAVIGATOR_INFO | CSA_HEARTBEAT
            | ERRORS | DEFAULT_SELECTS | FORM_SUBMITS | COLLECT_MIXED_MODE_PAGE_EVENTS | STATE_CHANGE_EVENTS
            | TIMELINE_NAVIGATE_EVENTS | AGGRESSIVE_COLLECTION | USE_SESSION_STORAGE | GEOLOCATION
            | SOCIAL_MEDIA_EVENTS | COLLECT_HTML_DATA_ATTRIBUTES;

    /**
     * Includes HTML_SOURCE and MARKED_EVENTS, which EVERYTHING does not contain.
     */
    public static final long EXCLUDED_FROM_ANONYMOUS_CONFIG_BITMASK = KEY_RELEASES | KEY_VALUES | HTML_SOURCE
            | MOUSE_OVERS | MOUSE_PRESSES | MOUSE_RELEASES | ITEM_SELECTS | SELECTS | HTML_ELEMENT_TEXT
            | TEXT_CHANGES | MARKED_EVENTS | DEFAULT_SELECTS | FORM_SUBMITS;
}
