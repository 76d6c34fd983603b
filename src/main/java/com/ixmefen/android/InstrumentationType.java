/*
 * Has two values that either allow or forbid instrumentation of a view or its subtree.
 */
package com.ixmefen.android;

/**
 * Whether a view, or a view group's subtree, may be auto-instrumented.
 */
public enum InstrumentationType {
    ALL,
    NONE
}
