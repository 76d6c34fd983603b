/*
 * Has two content origins, which are distinguished by constant alone and carry no behaviour.
 */
package com.ixmefen.realtime.commons.rules.content;

/**
 * Where a content value comes from: held by the server (INTERNAL) or an outside URL (EXTERNAL).
 */
public enum ContentSource {
    INTERNAL,
    EXTERNAL
}
