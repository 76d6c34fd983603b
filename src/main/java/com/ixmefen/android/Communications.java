package com.ixmefen.android;

/**
 * Determines when communications from the client to server will be sent.
 *
 */
public enum Communications {
    /**
     * isLive and isPeriodic each match one constant. BATCHED_MANUALLY makes both return false.
     */
    REAL_TIME, BATCHED_PERIODICALLY, BATCHED_MANUALLY;

    /**
     * Returns true if the enum has value {@link #REAL_TIME}.
     *
     * @return true if the enum has value {@link #REAL_TIME}.
     */
    public boolean isLive() {
        return this == REAL_TIME;
    }

    /**
     * Returns true if the enum has value {@link #BATCHED_PERIODICALLY}.
     *
     * @return true if the enum has value {@link #BATCHED_PERIODICALLY}.
     */
    public boolean isPeriodic() {
        return this == BATCHED_PERIODICALLY;
    }

}
