/*
 * Accepts only TabLayout instances, hands them to OnTabSelectedWrapper.wrap, and returns true to
 * signal the object was handled.
 */
package com.ixmefen.android.automatic;

import android.support.design.widget.TabLayout;

/**
 * Instruments the design support library TabLayout class.
 */
public class TabSelectedAutoinstrumentationImpl implements RefelectedAutoinstrumentationImpl {

    @Override
    public boolean instrument(final Object obj) {
        // Null and any non-TabLayout object return false without side effects.
        if (!(obj instanceof TabLayout))
        	return false;
        
        OnTabSelectedWrapper.wrap((TabLayout) obj);
        // Returns true even when wrapping fails, because wrap catches and logs its own exceptions.
        return true;
    }
}
