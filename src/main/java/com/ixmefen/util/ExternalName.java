/*
 * Exposes the single name string that ExternalNameUtils.from matches when looking values up.
 */
package com.ixmefen.util;

public interface ExternalName {
    public abstract String getName();
}
