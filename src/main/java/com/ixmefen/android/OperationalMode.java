/*
 * Has two run modes. isDryRun compares by identity, so it is true only for DRY_RUN.
 */
package com.ixmefen.android;

/**
 * LIVE talks to the collection server; DRY_RUN answers the configuration request locally and
 * logs each packet instead of posting it.
 */
public enum OperationalMode {
    LIVE,
    DRY_RUN;

    public boolean isDryRun() {
        return this == DRY_RUN;
    }
}
