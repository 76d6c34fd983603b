package com.ixmefen.android.automatic;

/**
 * Marks the listeners that the library puts in place of an app's own, so that a view is not
 * wrapped twice and unwrapping can find the original listener.
 */
public interface WrappedListener {
}
